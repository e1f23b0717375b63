/*
 * Runs the get_tp_on request on its own thread and sets Constant.tp_on only when the answer
 * succeeds, so a failure keeps the previous value, which is false by default.
 */
package com.bravalio.platform.android.utility;

import com.bravalio.platform.android.Constant;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the platform whether third-party login is on for this package.
 */
public class TpOnThread extends Thread {
	@Override
	public void run() {
		Map<String, String> args = new HashMap<String, String>();
		args.put("package_name", Constant.packageName);
		JSONObject json = XinydUtils.request("get_tp_on", args);
		if (json != null) {
			Constant.tp_on = json.optInt("tp_on") == 1;
		}
	}
}
