/*
 * Maps a call name to its path, for example heartbeat becomes home_api/heartbeat.
 */
package com.bravalio.platform.android;

/**
 * API paths of the platform calls.
 */
public class XinydMid {
	public static String mid(String name) {
		return "home_api/" + name;
	}
}
