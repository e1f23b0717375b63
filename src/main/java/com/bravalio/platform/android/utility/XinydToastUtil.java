/*
 * Posts the toast to the main looper, so it may be called from background threads such as the
 * SDK's request threads.
 */
package com.bravalio.platform.android.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast on the UI thread, from any thread.
 */
public class XinydToastUtil {
	public static void showMessage(final Context context, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
