/*
 * Wraps the SDK's Facebook calls behind one process-wide instance. The like count is fetched on a
 * new thread with a plain Graph API request built from Constant.fbGraphURL. logout clears the
 * active Facebook session. cacheFbAppId stores an app id in the same setting preferences that
 * Xinyd uses for the device id. The first activity passed to getInstance is the one kept, and
 * later arguments are ignored.
 */
package com.bravalio.platform.android.fb;

import android.app.Activity;
import android.content.Context;

import com.facebook.Session;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The SDK's Facebook calls: a page's like count from the Graph API, logout and the app id cache.
 */
public class FacebookFunction {
	private static FacebookFunction instance;
	private Activity activity;

	private FacebookFunction(Activity activity) {
		this.activity = activity;
	}

	public static synchronized FacebookFunction getInstance(Activity activity) {
		if (instance == null) instance = new FacebookFunction(activity);
		return instance;
	}

	// The listener gets the like count as text in extras, or the Graph API's error message.
	// It runs on a background thread.
	public void getFacebookLikedAmount(final String pageId, final FacebookInterface.OnPublicCompleteListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				XinydResponse res;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(Constant.fbGraphURL + pageId + "?fields=fan_count").openConnection();
					// A status of 400 or above reads the error stream, whose JSON carries
					// error.message; below 400 the body must contain fan_count.
					boolean ok = conn.getResponseCode() < 400;
					// The \A delimiter makes Scanner return the whole stream as one token.
					JSONObject json = new JSONObject(new Scanner(ok ? conn.getInputStream() : conn.getErrorStream(), "UTF-8").useDelimiter("\\A").next());
					if (ok) {
						res = new XinydResponse(true, "", String.valueOf(json.getInt("fan_count")));
					} else {
						res = new XinydResponse(false, json.getJSONObject("error").optString("message"), null);
					}
				} catch (Exception e) {
					// Any failure, such as a missing field, bad JSON or an empty body, becomes a
					// failed response that carries the exception's message.
					res = new XinydResponse(false, e.getMessage(), null);
				}
				// The listener runs exactly once on every path, on this background thread.
				listener.onComplete(res);
			}
		}).start();
	}

	public void logout(FacebookInterface.OnPublicCompleteListener listener) {
		Session session = Session.getActiveSession();
		if (session != null) session.closeAndClearTokenInformation();
		// Success is reported whether or not a session was open.
		if (listener != null) listener.onComplete(new XinydResponse(true, "logout", null));
	}

	public static void cacheFbAppId(Context context, String fbAppId) {
		context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("fb_app_id", fbAppId).commit();
	}
}
