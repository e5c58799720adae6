// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.tools;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane in the host's look.
 */
public class ExtendedJScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	public ExtendedJScrollPane(Component view) {
		super(view);
	}
}
