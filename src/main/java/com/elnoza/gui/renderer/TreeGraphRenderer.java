/*
 * Shows a TreeGraphObject as a Swing JTree built from its root node inside a scroll pane, using a
 * cell renderer that supplies tooltips; the renderer returns itself as its Reportable.
 */
package com.elnoza.gui.renderer;

import com.elnoza.objects.TreeGraphObject;
import com.rapidminer.gui.renderer.AbstractRenderer;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.report.Reportable;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;

/**
 * Renderer for Tree. Uses JTree to represent a tree to the result panel.
 */
public class TreeGraphRenderer extends AbstractRenderer implements Reportable {

	public TreeGraphRenderer() {
	}

	@Override
	public String getName() {
		return "Visual Tree";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {

		// Unchecked cast: any object that is not a TreeGraphObject makes this throw
		// ClassCastException.
		final TreeGraphObject treeObject = (TreeGraphObject) renderable;
		final JTree treePanel = new JTree(treeObject.getRoot());
		treePanel.setCellRenderer(new ToolTipTreeCellRenderer());
		// A JTree shows cell tooltips only after it is registered with the shared ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(treePanel);

		treePanel.setCellRenderer(new ToolTipTreeCellRenderer());

		JScrollPane resultPanel = new JScrollPane();
		resultPanel.setViewportView(treePanel);

		return resultPanel;
	}


	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		// Returns this renderer itself, whatever the object and requested size.
		return this;
	}
}
