/*
 * Pairs the activity with the channel's parameter object; both fields are final and set once, and
 * the subclasses add only their type.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;

import org.json.JSONObject;

/**
 * A Chinese channel SDK chosen by the platform's channel_sdk answer: the activity and the
 * channel's parameters.
 */
public class CNChannel {
	public final Activity activity;
	public final JSONObject params;

	public CNChannel(Activity activity, JSONObject params) {
		this.activity = activity;
		this.params = params;
	}
}
