// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.tools;

import javax.swing.AbstractAction;

/**
 * A Swing action named by an i18n key.
 */
public abstract class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public ResourceAction(String i18nKey, Object... args) {
		super(i18nKey);
	}
}
