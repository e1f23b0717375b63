package com.facebook;

/**
 * Stand-in for the Facebook SDK's login session: the active session and its close.
 */
public class Session {
	private static Session activeSession;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Unlike the SDK, no cached token is cleared.
	 */
	public void closeAndClearTokenInformation() {
		if (activeSession == this) activeSession = null;
	}
}
