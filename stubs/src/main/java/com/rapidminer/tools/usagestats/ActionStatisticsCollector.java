// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.tools.usagestats;

import java.util.logging.Level;

import com.rapidminer.connection.ConnectionInformation;
import com.rapidminer.operator.Operator;
import com.rapidminer.tools.LogService;

/**
 * Notes which kinds of connections operators use.
 */
public class ActionStatisticsCollector {

	public static final ActionStatisticsCollector INSTANCE = new ActionStatisticsCollector();

	public void logOldConnection(Operator operator, String typeId) {
		LogService.getRoot().log(Level.FINE, "old connection of type " + typeId + " used by " + operator.getName());
	}

	public void logNewConnection(Operator operator, ConnectionInformation connection) {
		LogService.getRoot().log(Level.FINE, "connection of type " + connection.getConfiguration().getType() + " used by " + operator.getName());
	}
}
