/*
 * Toggle action that registers its own ProcessMonitor when selected and unregisters that same
 * monitor when deselected.
 */
package com.elnoza.gui.actions;

import com.elnoza.tools.monitor.ProcessMonitor;
import com.rapidminer.gui.actions.ToggleAction;

import java.awt.event.ActionEvent;

public class MeasureProcessExecutionPerformanceToggleAction extends ToggleAction {

	private static final long serialVersionUID = -8069590173020608333L;

	/**
	 * Created once per action instance, so register and unregister always act on the same monitor
	 * object.
	 */
	private ProcessMonitor monitor = new ProcessMonitor();

	public MeasureProcessExecutionPerformanceToggleAction() {
		super(true, "jackhammer.toggle_performance_measurement");

	}

	@Override
	public void actionToggled(ActionEvent e) {
		if (isSelected()) {
			monitor.register();
		} else {
			monitor.unregister();
		}
	}

}
