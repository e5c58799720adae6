// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.config;

import com.rapidminer.tools.config.actions.ActionResult;

/**
 * Tests a configurable, e.g. whether its server can be reached.
 */
public abstract class TestConfigurableAction {

	public abstract ActionResult doWork();
}
