/*
 * Builds a modal dialog with one check box per option of the parameter type, ticked at first when
 * the option is in the given selection; callers read isOk and then getSelectedOptions once it
 * closes.
 */
package com.elnoza.gui.dialog;

import com.elnoza.gui.parameter.ParameterTypeMultipleSelection;
import com.rapidminer.gui.tools.dialogs.ButtonDialog;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Offers the options of a {@link ParameterTypeMultipleSelection} to tick, the selected ones ticked
 * at first.
 */
public class MultipleSelectionPropertyDialog extends ButtonDialog {

	private static final long serialVersionUID = -4512698343512045512L;

	private final List<JCheckBox> boxes = new ArrayList<>();
	/**
	 * Stays false unless the OK action ran, so cancelling or closing the dialog reports no
	 * confirmation.
	 */
	private boolean ok = false;

	public MultipleSelectionPropertyDialog(ParameterTypeMultipleSelection type, List<String> selected) {
		super(null, "multiple_selection", Dialog.ModalityType.APPLICATION_MODAL, type.getKey());
		JPanel panel = new JPanel(new GridLayout(0, 1));
		for (String option : type.getOptions()) {
			// The match is exact, so a selected value that is not among the offered options gets
			// no box and drops out of the result.
			JCheckBox box = new JCheckBox(option, selected.contains(option));
			boxes.add(box);
			panel.add(box);
		}
		layoutDefault(new JScrollPane(panel), makeOkButton(), makeCancelButton());
	}

	@Override
	protected void ok() {
		ok = true;
		super.ok();
	}

	public boolean isOk() {
		return ok;
	}

	/** The ticked options, in the order offered. */
	public List<String> getSelectedOptions() {
		return boxes.stream().filter(JCheckBox::isSelected).map(JCheckBox::getText).collect(Collectors.toList());
	}
}
