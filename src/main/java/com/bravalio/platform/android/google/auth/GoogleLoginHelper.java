/*
 * Runs a platform login as an AsyncTask. doInBackground picks the device's first Google account,
 * gets its token from AccountManager, posts account, token, type and server id to google_login,
 * and stores the outcome in fields. onPostExecute reads those fields on the UI thread and calls
 * onComplete when a response was built, otherwise onFailed. setServerId must be called before
 * execute, or server_id is sent as an empty value. An AsyncTask executes only once, so
 * getNewInstance supplies a fresh helper for each attempt.
 */
package com.bravalio.platform.android.google.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.AsyncTask;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logs in to the platform with the device's Google account and its token. The listener hears the
 * outcome on the UI thread.
 */
public class GoogleLoginHelper extends AsyncTask<Void, Void, Void> {
	/**
	 * onFailed receives this code when the device has no Google account; other failures use -1 or
	 * the platform's own error_code.
	 */
	public static final int ERROR_NO_ACCOUNT = -2;

	public interface GoogleLoginListener {
		public void onFailed(int errno, String error, Exception e);
		public void onComplete(XinydResponse response, XinydUser user);
	}

	private Activity activity;
	private String type;
	private String serverId;
	private GoogleLoginListener listener;
	//登录结果
	private int errno;
	private String error;
	private Exception exception;
	private XinydResponse response;
	private XinydUser user;

	private GoogleLoginHelper(Activity activity, String type, GoogleLoginListener listener) {
		this.activity = activity;
		this.type = type;
		this.listener = listener;
	}

	public static GoogleLoginHelper getNewInstance(Activity activity, String type, GoogleLoginListener listener) {
		return new GoogleLoginHelper(activity, type, listener);
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			AccountManager am = AccountManager.get(activity);
			// Only the first account of type com.google is ever used.
			Account[] accounts = am.getAccountsByType("com.google");
			if (accounts.length == 0) {
				errno = ERROR_NO_ACCOUNT;
				error = "no google account on this device";
				return null;
			}
			Map<String, String> args = new HashMap<String, String>();
			args.put("type", type);
			args.put("server_id", serverId);
			args.put("google_account", accounts[0].name);
			// blockingGetAuthToken waits for the token, which is why this runs in doInBackground;
			// passing true asks for a notification if the user must approve access.
			args.put("google_token", am.blockingGetAuthToken(accounts[0], "oauth2:email", true));
			JSONObject json = new JSONObject(XinydUtils.makeRequest(Constant.platformURL, args, XinydMid.mid("google_login")));
			// A missing error_code reads as -1; any code other than 0 leaves response null, so
			// onPostExecute calls onFailed with that code and msg.
			errno = json.optInt("error_code", -1);
			error = json.optString("msg");
			if (errno == 0) {
				JSONObject u = json.getJSONObject("user");
				user = new XinydUser(u.optString("user_id"), u.optString("user_name"));
				response = new XinydResponse(true, error, json.optString("extras"));
			}
		} catch (Exception e) {
			// exception is set only here, so onFailed receives null for the no-account case and
			// for platform errors.
			errno = -1;
			error = e.getMessage();
			exception = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (listener == null) return;
		if (response != null) {
			listener.onComplete(response, user);
		} else {
			listener.onFailed(errno, error, exception);
		}
	}
}
