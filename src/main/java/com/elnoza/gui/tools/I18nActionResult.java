package com.elnoza.gui.tools;

import com.rapidminer.tools.I18N;
import com.rapidminer.tools.config.actions.ActionResult;

/**
 * The result of an action whose message is the GUI text of a key, with arguments.
 */
public class I18nActionResult implements ActionResult {

	private final Result result;
	private final String message;

	public I18nActionResult(String key, Result result, Object... args) {
		this.result = result;
		this.message = I18N.getGUIMessage(key, args);
	}

	@Override
	public Result getResult() {
		return result;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
