/*
 * Holds the outcome of checking a window: whether it is valid, and whether its train or test part
 * was skipped.
 */
package com.elnoza.operator.validation.window.validation;

public class WindowValidationResult {

	public final boolean isValid;
	public final boolean isTrainSkipped;
	public final boolean isTestSkipped;


	public WindowValidationResult(boolean isValid, boolean isTrainSkipped, boolean isTestSkipped) {
		this.isValid = isValid;
		this.isTrainSkipped = isTrainSkipped;
		this.isTestSkipped = isTestSkipped;
	}

}
