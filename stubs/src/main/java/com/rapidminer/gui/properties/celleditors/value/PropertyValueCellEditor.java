// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.properties.celleditors.value;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.rapidminer.operator.Operator;

/**
 * Edits and draws the value of one parameter type in the parameter table.
 */
public interface PropertyValueCellEditor extends TableCellEditor, TableCellRenderer {

	/** The operator whose parameter is edited. */
	void setOperator(Operator operator);

	boolean rendersLabel();

	boolean useEditorAsRenderer();

	/** Starts editing at once, e.g. by opening the editor's dialog. */
	default void activate() {
	}
}
