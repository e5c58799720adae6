package com.elnoza.webapp;

import com.rapidminer.Process;

import java.util.Map;

/**
 * A process that holds sessions by type, e.g. those of the web request it serves.
 */
public interface SessionProvider {

	void setSession(String sessionType, Object session);

	/**
	 * @return the session of the type, or null
	 */
	Object getSession(String sessionType);

	/**
	 * @return all sessions by type
	 */
	Map<String, Object> getSessionsMap();

	/**
	 * @return whether the process holds sessions
	 */
	static boolean isSessionProvider(Process process) {
		return process instanceof SessionProvider;
	}

	/**
	 * Sets each session of the first process in the second, where both hold sessions.
	 */
	static void copySessions(Process from, Process to) {
		if (isSessionProvider(from) && isSessionProvider(to)) {
			((SessionProvider) from).getSessionsMap().forEach(((SessionProvider) to)::setSession);
		}
	}
}
