package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id: an id made once per device, when Google
 * Play services is installed.
 */
public class AdvertisingIdClient {
	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException("Google Play services not available");
		}
		// Kept per app install here, unlike the advertising id, which all apps on the device
		// share.
		SharedPreferences sp = context.getSharedPreferences("gms_ads", Context.MODE_PRIVATE);
		if (!sp.contains("id")) sp.edit().putString("id", UUID.randomUUID().toString()).commit();
		return new Info(sp.getString("id", null));
	}
}
