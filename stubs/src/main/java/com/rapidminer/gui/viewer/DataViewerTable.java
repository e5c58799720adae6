// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.viewer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.ExampleSet;

/**
 * A table of an example set: one row per example, one column per attribute.
 */
public class DataViewerTable extends JTable {

	private static final long serialVersionUID = 1L;

	public void setExampleSet(ExampleSet exampleSet) {
		List<Attribute> attributes = new ArrayList<>();
		exampleSet.getAttributes().allAttributes().forEachRemaining(attributes::add);
		setModel(new AbstractTableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return exampleSet.size();
			}

			@Override
			public int getColumnCount() {
				return attributes.size();
			}

			@Override
			public String getColumnName(int column) {
				return attributes.get(column).getName();
			}

			@Override
			public Object getValueAt(int row, int column) {
				return exampleSet.getExample(row).getValueAsString(attributes.get(column));
			}
		});
	}
}
