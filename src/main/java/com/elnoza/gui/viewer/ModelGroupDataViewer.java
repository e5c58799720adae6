/*
 * Data viewer table that turns off its popup menu and mouse-release handling and tells registered
 * listeners about each selection change before the table applies it.
 */
package com.elnoza.gui.viewer;

import com.elnoza.gui.actions.RowSelectionEventListener;
import com.rapidminer.gui.viewer.DataViewerTable;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPopupMenu;

public class ModelGroupDataViewer extends DataViewerTable {



	/**
	 * A LinkedList keeps duplicates, so a listener registered twice is notified twice per
	 * selection.
	 */
	private List<RowSelectionEventListener> listeners = new LinkedList<RowSelectionEventListener>();

	private static final long serialVersionUID = 1315390387813920359L;

	/**
	 * Empty override, so no popup menu is shown.
	 */
	protected void showPopupMenu(JPopupMenu menu, Point location) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	
	/**
	 * register a  {@link RowSelectionEventListener} at the data viewer.
	 * 
	 * @return
	 * 		<code> true</code> if the listener was added.
	 */
	public boolean registerRowSelectedListener(RowSelectionEventListener listener) {

		return listeners.add(listener);
	}

	@Override
	public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
		// Listeners run before super.changeSelection and receive only the row index, not the
		// column or the toggle and extend flags.
		for (RowSelectionEventListener listener : listeners) {
			listener.rowSelected(rowIndex);
		}
		super.changeSelection(rowIndex, columnIndex, toggle, extend);

	}
}
