// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.flow.processrendering.annotations.model;

import java.awt.geom.Rectangle2D;

/**
 * A note drawn in a subprocess at a location.
 */
public class WorkflowAnnotation {

	private final String comment;
	private Rectangle2D location;

	public WorkflowAnnotation(String comment, Rectangle2D location) {
		this.comment = comment;
		this.location = location;
	}

	public String getComment() {
		return comment;
	}

	public Rectangle2D getLocation() {
		return location;
	}

	public void setLocation(Rectangle2D location) {
		this.location = location;
	}
}
