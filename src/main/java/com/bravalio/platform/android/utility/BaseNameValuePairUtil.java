/*
 * Starts one heartbeat timer per process. The first call creates a daemon Timer under the class
 * lock and schedules heartbeat requests. Later calls return at once, so their interval is ignored.
 */
package com.bravalio.platform.android.utility;

import android.content.Context;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends the platform a heartbeat at a fixed interval, from one task per process.
 */
public class BaseNameValuePairUtil {
	private static Timer timer;
	private Context context;

	public BaseNameValuePairUtil(Context context) {
		this.context = context;
	}

	public void startOnlyOneTaskContinueing(int minutes) {
		synchronized (BaseNameValuePairUtil.class) {
			if (timer != null) return;
			timer = new Timer("heartbeat", true);
		}
		// The first heartbeat fires at once, then one every minutes × 60000 ms, so 5 gives 300000;
		// the long literal keeps the product from overflowing int.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				XinydUtils.request("heartbeat", new HashMap<String, String>());
			}
		}, 0, minutes * 60000L);
	}
}
