/*
 * Keeps lines and levels as parallel lists, appended together under the lines lock;
 * SDKLog.uploadLog relies on both that pairing and on appends only.
 */
package com.bravalio.platform.android.utility;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs a line and keeps it with its level until XinydUtils.SDKLog uploads it.
 */
public class XinydDebug {
	static final List<String> lines = new ArrayList<String>();
	static final List<Integer> levels = new ArrayList<Integer>();

	public static void log(String tag, String msg, int level) {
		Log.d(tag, msg);
		synchronized (lines) {
			lines.add(tag + ": " + msg);
			levels.add(level);
		}
	}
}
