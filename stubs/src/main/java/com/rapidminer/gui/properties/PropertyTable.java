// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.rapidminer.gui.properties.celleditors.value.ConfigurationWizardValueCellEditor;
import com.rapidminer.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.rapidminer.operator.Operator;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeConfiguration;

/**
 * The parameters of one operator, a row each. A value is edited with the cell editor registered
 * for its parameter type (or a supertype), else as text, and set on the operator.
 */
public class PropertyTable extends JTable {

	private static final long serialVersionUID = 1L;

	private static final Map<Class<?>, Class<? extends PropertyValueCellEditor>> EDITORS = new LinkedHashMap<>();

	static {
		registerPropertyValueCellEditor(ParameterTypeConfiguration.class, ConfigurationWizardValueCellEditor.class);
	}

	private Operator operator;
	private List<ParameterType> types = new ArrayList<>();
	private final List<TableCellEditor> editors = new ArrayList<>();

	/**
	 * Registers the editor for the parameter type; the editor class needs a constructor that takes
	 * that type.
	 */
	public static void registerPropertyValueCellEditor(Class<? extends ParameterType> typeClass, Class<? extends PropertyValueCellEditor> editorClass) {
		EDITORS.put(typeClass, editorClass);
	}

	public PropertyTable() {
		super(new DefaultTableModel(new Object[] { "Parameter", "Value" }, 0) {

			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 1;
			}
		});
		setRowHeight(24);
	}

	/** Shows the parameters of the operator, or none for null. */
	public void setOperator(Operator operator) {
		if (isEditing()) {
			getCellEditor().cancelCellEditing();
		}
		this.operator = operator;
		types = new ArrayList<>();
		editors.clear();
		DefaultTableModel model = (DefaultTableModel) getModel();
		model.setRowCount(0);
		if (operator != null) {
			for (ParameterType type : operator.getParameterTypes()) {
				if (!type.isHidden()) {
					types.add(type);
					editors.add(createEditor(type));
					model.addRow(new Object[] { type.getKey(), operator.getParameters().getParameter(type.getKey()) });
				}
			}
		}
	}

	private TableCellEditor createEditor(ParameterType type) {
		for (Class<?> typeClass = type.getClass(); typeClass != null; typeClass = typeClass.getSuperclass()) {
			if (EDITORS.containsKey(typeClass)) {
				try {
					PropertyValueCellEditor editor = EDITORS.get(typeClass).getConstructor(typeClass).newInstance(type);
					editor.setOperator(operator);
					return editor;
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create the editor of " + type.getKey() + ": " + e, e);
				}
			}
		}
		return new DefaultCellEditor(new JTextField());
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		return column == 1 ? editors.get(row) : super.getCellEditor(row, column);
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		return column == 1 && editors.get(row) instanceof PropertyValueCellEditor ? (PropertyValueCellEditor) editors.get(row) : super.getCellRenderer(row, column);
	}

	/** Sets an edited value on the operator and tells listeners of the property "parameter". */
	@Override
	public void setValueAt(Object value, int row, int column) {
		super.setValueAt(value, row, column);
		if (column == 1 && operator != null && !(types.get(row) instanceof ParameterTypeConfiguration)) {
			operator.setParameter(types.get(row).getKey(), value == null ? null : value.toString());
			firePropertyChange("parameter", null, types.get(row).getKey());
		}
	}
}
