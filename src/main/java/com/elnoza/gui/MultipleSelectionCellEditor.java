/*
 * Edits a multiple-selection parameter in a property table by using a single button as both the
 * cell editor and the cell renderer. Clicking the button, or calling activate, reads the
 * operator's stored value, splits it into options with the type's separator regex, and shows a
 * dialog preselected with those options. On OK the chosen options are joined with the separator
 * into the editor value and editing stops; on cancel editing is cancelled and the previous value
 * is kept.
 */
package com.elnoza.gui;

import com.elnoza.gui.dialog.MultipleSelectionPropertyDialog;
import com.elnoza.gui.parameter.ParameterTypeMultipleSelection;
import com.rapidminer.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.rapidminer.gui.tools.ResourceAction;
import com.rapidminer.operator.Operator;
import com.rapidminer.parameter.UndefinedParameterError;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;

public class MultipleSelectionCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = -2387495714767785022L;

	/**
	 * Returned by getCellEditorValue; it stays empty until a dialog has been confirmed with OK.
	 */
	protected String selectedOptionsString = "";
	protected Operator operator;
	protected JButton openEditorBtn;
	protected Insets openEditorBtnMargin = new Insets(0, 0, 0, 0);

	public MultipleSelectionCellEditor(final ParameterTypeMultipleSelection type) {

		openEditorBtn = new JButton(new ResourceAction(true, getOpenEditorButtonKey()) {

			private static final long serialVersionUID = -4890375754225485831L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				ArrayList<String> selectedOptions = new ArrayList<>();
				String combinedOptions = null;
				try {
					if (operator != null) {
						// A value that is not set raises UndefinedParameterError, which is caught
						// below, so the unset case, like having no operator, opens the dialog with
						// nothing selected.
						combinedOptions = operator.getParameters().getParameterAsSpecified(type.getKey());
						if (combinedOptions == null) {
							throw new UndefinedParameterError(type.getKey(), operator);
						}
					}
				} catch (UndefinedParameterError e1) {
					// ignore and assume defaults with no options selected
				}
				if (combinedOptions != null) {
					// A stored value holding two options joined by the separator yields two
					// preselected entries.
					selectedOptions.addAll(Arrays.asList(combinedOptions.split(type.getSeparatorRegex())));
				}
				MultipleSelectionPropertyDialog dialog = getDialog(type, selectedOptions);
				dialog.setVisible(true);
				if (dialog.isOk()) {
					// Joined with the plain separator instead of the regex; the table then reads
					// the new value through getCellEditorValue.
					selectedOptionsString = String.join(type.getSeparator(), dialog.getSelectedOptions());
					fireEditingStopped();
				} else {
					fireEditingCanceled();
				}
			}
		});
		openEditorBtn.setMargin(openEditorBtnMargin);
	}

	/**
	 * Overridable hook for subclasses that need a different dialog for the same type.
	 */
	protected MultipleSelectionPropertyDialog getDialog(final ParameterTypeMultipleSelection type,
			List<String> selectedOptions) {
		return new MultipleSelectionPropertyDialog(type, selectedOptions);
	}

	protected String getOpenEditorButtonKey() {
		return "options";
	}

	@Override
	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	@Override
	public boolean rendersLabel() {
		return false;
	}

	@Override
	public boolean useEditorAsRenderer() {
		return false;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Returns the same button instance that the renderer returns, so each cell shows the
		// button that opens the dialog.
		return openEditorBtn;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
												   int row, int column) {
		return openEditorBtn;
	}

	@Override
	public void activate() {
		// simulate a click such that the editor dialog appears as expected
		openEditorBtn.doClick();
	}

	@Override
	public Object getCellEditorValue() {
		return selectedOptionsString;
	}

}
