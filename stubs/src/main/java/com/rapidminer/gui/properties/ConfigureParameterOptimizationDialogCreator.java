// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.properties;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.rapidminer.gui.wizards.AbstractConfigurationWizardCreator;
import com.rapidminer.gui.wizards.ConfigurationListener;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.UndefinedParameterError;

/**
 * Edits the list parameter "parameters" of a parameter optimization (the listener): one row per
 * inner operator parameter, "operator.parameter", with its values, a list "a,b,c" or a range
 * "[min;max;steps;scale]".
 */
public class ConfigureParameterOptimizationDialogCreator extends AbstractConfigurationWizardCreator {

	private static final long serialVersionUID = 1L;

	@Override
	public String getI18NKey() {
		return "configure_parameter_optimization";
	}

	@Override
	public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {
		OperatorChain chain = (OperatorChain) listener;
		DefaultTableModel rows = new DefaultTableModel(new String[] { "Parameter", "Values" }, 0);
		try {
			chain.getParameterList("parameters").forEach(rows::addRow);
		} catch (UndefinedParameterError e) {
			// no rows yet
		}
		JComboBox<String> parameters = new JComboBox<>();
		for (Operator inner : chain.getAllInnerOperators()) {
			for (ParameterType innerType : inner.getParameterTypes()) {
				parameters.addItem(inner.getName() + "." + innerType.getKey());
			}
		}
		JTable table = new JTable(rows);
		table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(parameters));
		JButton add = new JButton("Add");
		add.addActionListener(e -> rows.addRow(new String[] { parameters.getItemAt(0), "" }));
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			if (table.getSelectedRow() >= 0) {
				rows.removeRow(table.getSelectedRow());
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(add);
		buttons.add(remove);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		// This stub edits the rows as plain text in a confirm dialog; RapidMiner's version opens
		// its own dialog for picking the inner operators' parameters and their values.
		if (JOptionPane.showConfirmDialog(null, panel, "Parameter optimization", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			List<String[]> list = new ArrayList<>();
			for (int i = 0; i < rows.getRowCount(); i++) {
				list.add(new String[] { (String) rows.getValueAt(i, 0), (String) rows.getValueAt(i, 1) });
			}
			chain.setListParameter("parameters", list);
		}
	}
}
