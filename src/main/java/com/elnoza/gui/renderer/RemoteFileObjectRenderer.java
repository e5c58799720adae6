/*
 * Renders a RemoteFileObject in the results view as a two-column, headerless table of label and
 * value pairs: its file name, its source and the public URI of its underlying VFS file object. The
 * nested table model reads those three values once, when it is constructed, so the table shows the
 * object as it was at render time. The renderer also serves as its own Reportable.
 */
package com.elnoza.gui.renderer;

import com.elnoza.objects.files.RemoteFileObject;
import com.rapidminer.gui.look.Colors;
import com.rapidminer.gui.renderer.AbstractRenderer;
import com.rapidminer.gui.tools.ExtendedJScrollPane;
import com.rapidminer.gui.tools.ExtendedJTable;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.report.Reportable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

public class RemoteFileObjectRenderer extends AbstractRenderer implements Reportable {

	private static final class RemoteFileObjectTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 2154360751437450749L;

		RemoteFileObject remoteFile = null;
		private String fileNameAttribute = "Filename";
		private String fileRemoteUrlAttribute = "RemoteUrl";
		private String remoteFileLocationAttribute = "Remote Location";

		/**
		 * Filled by loadData in the constructor, so getRowCount and getValueAt never see null;
		 * each row holds a label and a value.
		 */
		private String[][] fileInfo = null;

		public RemoteFileObjectTableModel(RemoteFileObject remoteFile) {
			this.remoteFile = remoteFile;

			loadData();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			return fileInfo.length;
		}

		@Override
		public Object getValueAt(int row, int column) {
			return fileInfo[row][column];
		}

		private void loadData() {
			String publicUri = "";
			// Concatenating with an empty string turns a null URI into the text null instead of
			// failing.
			publicUri = "" + remoteFile.getVfsFileObject().getPublicURIString();
			fileInfo = new String[][] { { fileNameAttribute, remoteFile.getFilename() }, { remoteFileLocationAttribute, remoteFile.getSource() },
					{ fileRemoteUrlAttribute, publicUri } };

		}

	}

	@Override
	public String getName() {
		return "Remote File Object";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {

		// Any other object is rejected with an unchecked exception instead of being rendered.
		if (!(renderable instanceof RemoteFileObject)) {
			throw new RuntimeException("Only RemoteFileObjects can be displayed here!");
		}

		JPanel component = new JPanel(new BorderLayout());
		component.setBackground(Colors.WHITE);

		RemoteFileObject remoteFileObject = (RemoteFileObject) renderable;

		ExtendedJTable table = new ExtendedJTable(new RemoteFileObjectTableModel(remoteFileObject), false);
		table.setRowHeight(32);
		table.setRowHighlighting(true);
		// Sorting and column reordering are off, so each label stays left of its value in the
		// fixed row order.
		table.setSortable(false);
		table.getTableHeader().setReorderingAllowed(false);
		// doesn't show the column headers.
		table.getTableHeader().setVisible(false);

		JScrollPane scrollPane = new ExtendedJScrollPane(table);
		// The empty border adds 50 pixels on top, 20 left, 15 bottom and 20 right between the
		// table and the panel edges.
		scrollPane.setBorder(BorderFactory.createEmptyBorder(50, 20, 15, 20));

		scrollPane.setBackground(Colors.WHITE);
		scrollPane.getViewport().setBackground(Colors.WHITE);
		component.add(scrollPane, BorderLayout.CENTER);

		return component;
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		// Returns this renderer itself, whatever the object and requested size.
		return this;
	}

}
