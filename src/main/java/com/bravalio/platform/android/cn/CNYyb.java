/*
 * Adds nothing to CNChannel; this subclass type alone marks the channel.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The channel for sdk_type "tencent".
 */
public class CNYyb extends CNChannel {
	public CNYyb(Activity activity, JSONObject params) {
		super(activity, params);
	}
}
