package com.elnoza.gui.actions;

/**
 * This listener is notified whenever a row is selected and act on this
 * information.
 */
public interface RowSelectionEventListener {

	/**
	 * Does something to the selected row id.
	 *
	 * @param rowId
	 */
	public void rowSelected(int rowId);
}
