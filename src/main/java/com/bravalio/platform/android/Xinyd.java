/*
 * Serves as the game's public entry. init records the activity and its package in Constant, loads
 * or creates a per-install device id, and then starts the start-up task. getTpUserGameInfo passes
 * a server id and a listener to a task posted on the UI thread. init must come first, because that
 * task is posted through Constant.activity.
 */
package com.bravalio.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.UUID;

/**
 * The game's entry to the SDK. Set the fields of Constant first, then call init from the game's
 * Activity.
 */
public class Xinyd {
	public interface GetTpUserGameInfoListener {
		public void onSuccess(String info);
		public void onFailed(int errno, String error);
		public void onException(Exception e);
	}

	public static void init(Activity activity) {
		Constant.activity = activity;
		Constant.packageName = activity.getPackageName();
		if (TextUtils.isEmpty(Constant.resPackageName)) {
			Constant.resPackageName = Constant.packageName;
		}
		// The device id is made on the first run and kept from then on.
		SharedPreferences sp = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
		String deviceID = sp.getString("device_id", null);
		if (deviceID == null) {
			deviceID = UUID.randomUUID().toString();
			// commit writes synchronously, so later runs read this same id from the setting
			// preferences.
			sp.edit().putString("device_id", deviceID).commit();
		}
		Constant.deviceID = deviceID;
		XinydDebug.log("Xinyd", "init " + Constant.packageName, 1);
		// Start-up runs only after deviceID is set, because makeRequest adds it to every platform
		// call as device_id.
		XinydUtils.startInitTask();
	}

	//查询第三方账号的游戏信息
	public static void getTpUserGameInfo(String serverId, GetTpUserGameInfoListener listener) {
		XinydUtils.startCheckInfoTask(serverId, listener);
	}
}
