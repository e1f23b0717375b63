package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the AppsFlyer SDK: the four calls the SDK makes. The id is made once per install;
 * tracking is only logged.
 */
public class AppsFlyerLib {
	private static String key;

	public static String getAppsFlyerUID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
		if (!sp.contains("uid")) sp.edit().putString("uid", UUID.randomUUID().toString()).commit();
		return sp.getString("uid", null);
	}

	public static void setAppsFlyerKey(String appsFlyerKey) {
		key = appsFlyerKey;
	}

	public static void setUseHTTPFalback(boolean useHttp) {
	}

	/**
	 * Only logs; the AppsFlyer SDK sends the launch event to its servers.
	 */
	public static void sendTracking(Context context) {
		Log.d("AppsFlyer", "tracking " + context.getPackageName() + " with key " + key);
	}
}
