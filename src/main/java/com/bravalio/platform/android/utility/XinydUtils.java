/*
 * Collects the helpers that other SDK parts share. Platform calls go through makeRequest, which
 * adds game_id and device_id and sends a form POST to Constant.platformURL plus the call's path.
 * request parses the answer as JSON and returns it only when error_code is 0, logging and
 * returning null otherwise. On top of these sit the start-up queries that copy answers into
 * Constant, the order check, the log upload and the Google Play purchase flow, all of which block
 * on the network and must run off the UI thread. The UI and resource helpers read through
 * Constant.activity, so they need Xinyd.init first.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.fb.FacebookInterface;
import com.bravalio.platform.android.model.Order;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's shared helpers: words and images, dialogs, platform requests and the start-up calls.
 */
public class XinydUtils {
	public static final String TAG = "XinydSDK";

	public static void logE(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static int dip2px(Context context, float dp) {
		// Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, and adding 0.5 before
		// truncating gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	//读取resPackageName下的字符串资源
	public static String getWords(String key) {
		Resources res = Constant.activity.getResources();
		// getIdentifier returns 0 for an unknown key, and getString then throws
		// Resources.NotFoundException.
		return res.getString(res.getIdentifier(key, "string", Constant.resPackageName));
	}

	/**
	 * Builds a spinner with a message that the user cannot dismiss; the caller must show it and
	 * later dismiss it on the UI thread.
	 */
	public static Dialog createLoadingDialog(Activity activity, String msg) {
		int padding = dip2px(activity, 16);
		LinearLayout layout = new LinearLayout(activity);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(activity));
		TextView text = new TextView(activity);
		text.setPadding(padding, 0, 0, 0);
		text.setText(msg);
		layout.addView(text);
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(false);
		return dialog;
	}

	//读取MafiaLikesWindow保存的图片
	public static Drawable getDrawable(String name) {
		// Looks in the image folder under the app's external Downloads directory; a missing or
		// undecodable file yields null.
		File file = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "image/" + name);
		if (!file.exists()) return null;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		return bitmap == null ? null : new BitmapDrawable(Constant.activity.getResources(), bitmap);
	}

	// Form-encoded POST. A failed request, an HTTP error status included, throws IOException.
	public static String makePostRequest(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		// Keys and values are URL-encoded in UTF-8 and joined with &, so {a=1, b=x y} becomes
		// a=1&b=x+y in the map's iteration order; a null value is sent as an empty value.
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Ten-second connect and read timeouts bound how long a calling thread can block on one
		// request.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = conn.getOutputStream();
		os.write(body.toString().getBytes("UTF-8"));
		os.close();
		return readAll(conn.getInputStream());
	}

	private static String readAll(InputStream is) {
		Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
		// An empty body gives an empty string rather than the NoSuchElementException that next
		// would throw.
		return scanner.hasNext() ? scanner.next() : "";
	}

	public static String makeRequest(String url, Map<String, String> args, String mid) throws IOException {
		// Defaults are added only when absent, so a caller may override them; the caller's map is
		// changed in place.
		if (!args.containsKey("game_id")) args.put("game_id", String.valueOf(Constant.gameID));
		if (!args.containsKey("device_id")) args.put("device_id", Constant.deviceID);
		// No separator is added between base and path, so for example a base ending in / followed
		// by home_api/heartbeat forms the full address.
		return makePostRequest(url + mid, args);
	}

	// A platform call's answer, null when the request failed or error_code is not 0.
	static JSONObject request(String name, Map<String, String> args) {
		try {
			JSONObject json = new JSONObject(makeRequest(Constant.platformURL, args, XinydMid.mid(name)));
			// A missing error_code counts as -1 and is logged as -1.
			if (json.optInt("error_code", -1) == 0) return json;
			logE(name + " error_code:" + json.optInt("error_code", -1));
		} catch (Exception e) {
			logE(name + " failed:" + e.getMessage());
		}
		return null;
	}

	public static class SDKLog {
		public static int log_level = 1;

		public static void setLog_level(int level) {
			log_level = level;
		}

		//上传XinydDebug保存的日志，成功后删除
		public static void uploadLog(int level) throws IOException {
			StringBuilder log = new StringBuilder();
			int count;
			synchronized (XinydDebug.lines) {
				// count fixes the snapshot, so lines appended while the request is in flight are
				// neither sent nor removed.
				count = XinydDebug.lines.size();
				for (int i = 0; i < count; i++) {
					if (XinydDebug.levels.get(i) >= level) log.append(XinydDebug.lines.get(i)).append('\n');
				}
			}
			Map<String, String> args = new HashMap<String, String>();
			args.put("level", String.valueOf(level));
			args.put("log", log.toString());
			makeRequest(Constant.platformURL, args, XinydMid.mid("upload_sdk_log"));
			// Lines are only appended, so the first count lines are the ones sent.
			synchronized (XinydDebug.lines) {
				// Walking down from count - 1 keeps lower indexes valid while items shift, and the
				// same level test as in the send loop removes exactly the lines that were sent.
				for (int i = count - 1; i >= 0; i--) {
					if (XinydDebug.levels.get(i) >= level) {
						XinydDebug.lines.remove(i);
						XinydDebug.levels.remove(i);
					}
				}
			}
		}
	}

	//检测游戏服务器地址是否可用，不可用时上报
	public static void testTargetAddressAvailable(final String url, final String keyword) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = "";
				try {
					// Any read failure leaves body empty, so it is reported like a page without
					// the keyword.
					body = readAll(new URL(url).openStream());
				} catch (Exception e) {
					logE("game connect failed:" + e.getMessage());
				}
				if (body.contains(keyword)) return;
				Map<String, String> args = new HashMap<String, String>();
				args.put("type", "game_connect");
				args.put("target_url", url);
				// The report's own failure is only logged inside request.
				request("receive_sdk_error_info", args);
			}
		}).start();
	}

	/**
	 * Runs a blocking request, so it must be called from a background thread; an answer without a
	 * payment_methods array gives an empty list.
	 */
	public static void setPaymentMethods() {
		Map<String, String> args = new HashMap<String, String>();
		args.put("package_name", Constant.packageName);
		args.put("channel", Constant.channel);
		JSONObject json = request("get_payment_methods", args);
		if (json == null) return;
		ArrayList<String> methods = new ArrayList<String>();
		JSONArray array = json.optJSONArray("payment_methods");
		for (int i = 0; array != null && i < array.length(); i++) {
			methods.add(array.optString(i));
		}
		Constant.paymentMethods = methods;
	}

	//游戏辅助管理器开关及时间间隔
	public static void getGameHelperInformation(Activity activity) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("package_name", activity.getPackageName());
		JSONObject json = request("get_game_helper_info", args);
		if (json == null) return;
		// Values are set only on success; a missing helper_on reads as 0 and turns the helper off,
		// and a missing interval gives 0 seconds.
		Constant.gameHelperOn = json.optInt("helper_on") == 1;
		Constant.gameHelperInterval = json.optInt("interval");
	}

	//平台已发货的订单标记为完成(3)
	public static void checkOrders() {
		// Each order below 3 costs one check_order request, made one after another on the calling
		// thread; an order is marked only when the platform reports 3, and any other answer leaves
		// it for the next call.
		for (Order order : OrderDBManager.getAllOrders(Constant.activity)) {
			if (order.getOrderStatus() >= 3) continue;
			Map<String, String> args = new HashMap<String, String>();
			args.put("order_sn", order.getOrderSn());
			JSONObject json = request("check_order", args);
			if (json != null && json.optInt("order_status") == 3) {
				OrderDBManager.updateOrderStatus(Constant.activity, order.getOrderSn(), 3);
			}
		}
	}

	// Binds the Play Store's billing service, consumes the purchase whose developer payload is
	// orderSn and sends it to the platform. The listener may be null.
	public static void initGooglePlay(final Activity activity, final String tradeseq, final String orderSn,
			final FacebookInterface.OnPublicCompleteListener listener, final String userId) {
		// Binding answers on the main thread, so the purchase work moves to a new thread before
		// the blocking billing calls.
		final ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, final IBinder binder) {
				// Inside the Runnable, this would mean the Runnable itself, so the connection is
				// captured here for the unbind.
				final ServiceConnection self = this;
				new Thread(new Runnable() {
					@Override
					public void run() {
						XinydResponse res = consumeGooglePurchase(activity, IInAppBillingService.Stub.asInterface(binder),
								tradeseq, orderSn, userId);
						try {
							// Unbind errors are ignored so that the listener still hears the
							// result.
							activity.getApplicationContext().unbindService(self);
						} catch (Exception e) {
						}
						if (listener != null) listener.onComplete(res);
					}
				}).start();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// If binding cannot start, the listener hears a failure at once with orderSn in extras;
		// otherwise it hears later from the worker thread.
		if (!activity.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			if (listener != null) listener.onComplete(new XinydResponse(false, "billing unavailable", orderSn));
		}
	}

	private static XinydResponse consumeGooglePurchase(Context context, IInAppBillingService service,
			String tradeseq, String orderSn, String userId) {
		// A null binder gives the same failure as a bind that could not start.
		if (service == null) return new XinydResponse(false, "billing unavailable", orderSn);
		try {
			Bundle purchases = service.getPurchases(3, context.getPackageName(), "inapp", null);
			ArrayList<String> data = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Only a purchase whose developerPayload equals orderSn is handled, and the first
			// match ends the method.
			for (int i = 0; data != null && i < data.size(); i++) {
				JSONObject purchase = new JSONObject(data.get(i));
				if (!orderSn.equals(purchase.optString("developerPayload"))) continue;
				// A non-zero consume code returns here, before the platform is told about the
				// purchase.
				int code = service.consumePurchase(3, context.getPackageName(), purchase.optString("purchaseToken"));
				if (code != 0) return new XinydResponse(false, "consume failed:" + code, orderSn);
				Map<String, String> args = new HashMap<String, String>();
				args.put("order_sn", orderSn);
				args.put("tradeseq", tradeseq);
				args.put("user_id", userId);
				args.put("purchase_data", data.get(i));
				// The signature at the same index belongs to this purchase data; a missing list
				// sends an empty signature.
				args.put("signature", signatures == null ? "" : signatures.get(i));
				JSONObject json = request("google_pay_notify", args);
				if (json == null) return new XinydResponse(false, "google_pay_notify failed", orderSn);
				// Status 3 is stored only after google_pay_notify succeeds.
				OrderDBManager.updateOrderStatus(context, orderSn, 3);
				return new XinydResponse(true, json.optString("msg"), orderSn);
			}
			return new XinydResponse(false, "no purchase", orderSn);
		} catch (Exception e) {
			return new XinydResponse(false, e.getMessage(), orderSn);
		}
	}

	public static void startInitTask() {
		// Each call starts a new InitTask thread and returns at once.
		new InitTask().start();
	}

	public static void startCheckInfoTask(String serverId, Xinyd.GetTpUserGameInfoListener listener) {
		// The task is posted through Constant.activity, so Xinyd.init must have run; this call
		// returns before the listener hears anything.
		Constant.activity.runOnUiThread(new CheckInfoTask(serverId, listener));
	}
}
