package com.elnoza.gui.renderer;

import com.elnoza.objects.TreeGraphObject;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the nodes of a {@link TreeGraphObject} by their names and shows a node's description as
 * its tooltip.
 */
public class ToolTipTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		setToolTipText(value instanceof TreeGraphObject.Node ? ((TreeGraphObject.Node) value).description : null);
		return this;
	}
}
