package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check: available when the package
 * com.google.android.gms is installed on the device.
 */
public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			// Presence only; the library also checks its version.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (Exception e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
