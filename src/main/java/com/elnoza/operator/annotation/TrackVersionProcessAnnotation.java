package com.elnoza.operator.annotation;

/**
 * This annotation represents that the process has a version which is to be tracked by a version
 * control system.
 *
 *
 */
public class TrackVersionProcessAnnotation extends ProcessAnnotation {

	/**
	 * Must stay public and no-arg, because the lookups in ProcessAnnotation create instances
	 * reflectively.
	 */
	public TrackVersionProcessAnnotation() {
		super();
	}
}
