// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.look;

import java.awt.Color;

/**
 * The colors of the host's look.
 */
public final class Colors {

	public static final Color WHITE = Color.WHITE;

	private Colors() {
	}
}
