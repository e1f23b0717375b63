/*
 * Holds the single callback through which the Facebook calls and the Google Play purchase flow
 * report a XinydResponse.
 */
package com.bravalio.platform.android.fb;

import com.bravalio.platform.android.XinydResponse;

/**
 * Callbacks of the SDK's Facebook calls.
 */
public class FacebookInterface {
	public interface OnPublicCompleteListener {
		public void onComplete(XinydResponse res);
	}
}
