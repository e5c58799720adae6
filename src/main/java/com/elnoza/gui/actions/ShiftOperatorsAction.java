/*
 * Makes room to the right of the selected operators. It measures the horizontal span of the
 * selection in the process renderer model. It then moves every other operator and workflow
 * annotation of the same execution unit that starts at or right of the selection's left edge
 * further right by that span plus a gap of 45. Operators are moved through the model and announced
 * in one moved event, while annotations are repositioned directly.
 */
package com.elnoza.gui.actions;

import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotation;
import com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotations;
import com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel;
import com.rapidminer.gui.tools.ResourceAction;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;

import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;

/**
 * the action to shift the operators and annotations right of the selection further to the right
 */
public class ShiftOperatorsAction extends ResourceAction {

	private static final long serialVersionUID = -6393968843333727115L;

	public ShiftOperatorsAction() {
		super(false, "toolkit.shift_operators");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ProcessRendererModel model = RapidMinerGUI.getMainFrame().getProcessPanel().getProcessRenderer().getModel();
		List<Operator> selectedOperators = model.getSelectedOperators();
		// These start values let the first selected rectangle set both bounds; with nothing
		// selected, unit stays null and nothing moves.
		double minX = Integer.MAX_VALUE;
		double maxX = 0;
		ExecutionUnit unit = null;
		for (Operator operator : selectedOperators) {
			Rectangle2D operatorRect = model.getOperatorRect(operator);
			minX = Math.min(minX, operatorRect.getMinX());
			maxX = Math.max(maxX, operatorRect.getMaxX());
			// The unit of the last selected operator decides which operators and annotations get
			// shifted.
			unit = operator.getExecutionUnit();
		}
		// Example: a selection spanning x=100 to x=190 gives shift = 90 + 45 = 135, so an operator
		// at x=250 moves to x=385.
		double shift = maxX - minX + 45;
		if (unit != null) {
			List<Operator> operators = unit.getOperators();
			List<Operator> movedOperators = new LinkedList<>();
			for (Operator operator : operators) {
				// Selected operators are skipped so the selection itself stays in place.
				if (!selectedOperators.contains(operator)) {
					Rectangle2D operatorRect = model.getOperatorRect(operator);
					if (operatorRect.getMinX() >= minX) {
						model.setOperatorRect(operator, new Rectangle2D.Double(operatorRect.getMinX() + shift, operatorRect.getMinY(), operatorRect.getWidth(), operatorRect.getHeight()));
						movedOperators.add(operator);
					}
					
				}
			}
			// One event covers all moved operators and is fired even when the list is empty.
			model.fireOperatorsMoved(movedOperators);
			WorkflowAnnotations annotations = model.getProcessAnnotations(unit);
			if (annotations != null) {
				for (WorkflowAnnotation annotation : annotations.getAnnotationsDrawOrder()) {
					Rectangle2D location = annotation.getLocation();
					// Annotations use a strict comparison, so one starting exactly at minX stays
					// put, unlike an operator there.
					if (location.getMinX() > minX) {
						annotation.setLocation(new Rectangle2D.Double(location.getMinX() + shift, location.getMinY(), location.getWidth(), location.getHeight()));
					}
				}
			}
		}
	}
}
