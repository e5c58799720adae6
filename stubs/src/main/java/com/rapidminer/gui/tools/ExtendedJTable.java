// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.tools;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A table that can highlight every other row and be sorted by clicking its header.
 */
public class ExtendedJTable extends JTable {

	private static final long serialVersionUID = 1L;

	private boolean rowHighlighting;

	public ExtendedJTable(TableModel model, boolean sortable) {
		super(model);
		setSortable(sortable);
	}

	public void setSortable(boolean sortable) {
		setAutoCreateRowSorter(sortable);
		if (!sortable) {
			setRowSorter(null);
		}
	}

	public void setRowHighlighting(boolean rowHighlighting) {
		this.rowHighlighting = rowHighlighting;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component component = super.prepareRenderer(renderer, row, column);
		if (!isRowSelected(row)) {
			component.setBackground(rowHighlighting && row % 2 == 1 ? new Color(240, 240, 240) : getBackground());
		}
		return component;
	}
}
