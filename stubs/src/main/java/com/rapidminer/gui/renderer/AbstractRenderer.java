// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.renderer;

import java.awt.Component;

import com.rapidminer.operator.IOContainer;
import com.rapidminer.report.Reportable;

/**
 * Shows a result object as a Swing component.
 */
public abstract class AbstractRenderer {

	public abstract String getName();

	public abstract Component getVisualizationComponent(Object renderable, IOContainer ioContainer);

	/** What a report shows of the object: this renderer if it is reportable itself, else nothing. */
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return this instanceof Reportable ? (Reportable) this : null;
	}
}
