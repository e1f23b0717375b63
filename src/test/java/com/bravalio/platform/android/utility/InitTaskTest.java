/*
 * Tests Xinyd.init. It reports the device to the platform, fills static Constant fields from the
 * platform's answers, and records a first install in the "setting" preferences once the platform
 * accepts it. It also reports network failures to a backup server, chooses a CN channel and
 * resumes stored orders. The activity is launched with a notice_id extra of "n7", which init
 * reports as a push click. Constant is static, so values left by one init call carry into the next
 * within a test.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.android.vending.billing.PlayStoreBilling;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.cn.CNMiui;
import com.bravalio.platform.android.model.Order;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import example.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File data;
	private StubServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		data = Device.copyData(tmp.getRoot());
		server = Device.start(data);
		// Each test starts in hover_button mode with tp_on false, so a test can see init turn it
		// on.
		Constant.mode = "hover_button";
		Constant.tp_on = false;
		activity = Robolectric.buildActivity(Activity.class, new Intent().putExtra("notice_id", "n7")).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void init() throws Exception {
		// Cleared first, so the wait below cannot pass on the value left by an earlier init.
		Constant.isStartUpFinished = false;
		Xinyd.init(activity);
		assertTrue(Device.waitFor(() -> Constant.isStartUpFinished));
	}

	private String log() throws Exception {
		return String.join("\n", Device.log(data));
	}

	private SharedPreferences settings() {
		return activity.getSharedPreferences("setting", 0);
	}

	@Test
	public void startUpReportsTheDeviceAndFillsConstant() throws Exception {
		init();
		// tp_on is waited for on its own, not read as soon as start-up finishes.
		assertTrue(Device.waitFor(() -> Constant.tp_on));
		String log = log();
		assertTrue(log.contains("POST home_api/upload_sdk_log"));
		// (?s) lets . span the newlines between logged requests.
		assertTrue(log.matches("(?s).*remember_device_id \\{\"android_id.*\"lp_data\".*\"os_type\":\"android\",\"os_version\".*\"package_name\".*"));
		assertTrue(settings().getBoolean("install_referrer", false));
		assertEquals("100000000000001", Constant.fbAppID);
		assertEquals("100000000000001", settings().getString("fb_app_id", null));
		assertEquals(server.getURL() + "ad.html", Constant.platformGameAdLinkUrl);
		assertEquals(64, Constant.platformGameAdPic.getWidth());
		assertTrue(Constant.shouldOpenRechargeView);
		assertEquals("[google, amazon, onestore]", Constant.paymentMethods.toString());
		assertTrue(Constant.gameHelperOn);
		assertEquals(300, Constant.gameHelperInterval);
		assertTrue(log.contains("record_push_data {\"device_id\":\"" + Constant.deviceID + "\",\"game_id\":\"1001\",\"notice_id\":\"n7\",\"type\":\"click\"}"));
		assertFalse(log.contains("receive_sdk_error_info"));
		String amazon = ShadowLog.getLogsForTag("Kiwi").toString();
		assertTrue(amazon.contains("PurchasingListener registered") && amazon.contains("sendGetPurchaseUpdates"));
	}

	@Test
	public void firstInstallIsReportedUntilThePlatformAcceptsIt() throws Exception {
		// The platform does not accept game 1009's install, so no flag is stored; game 1001's
		// install is accepted.
		Constant.gameID = 1009;
		init();
		assertFalse(settings().contains("install_referrer"));
		Constant.gameID = 1001;
		init();
		assertTrue(settings().getBoolean("install_referrer", false));
		init();
		// Three inits give three reports, and splitting on the marker gives 4 parts, part 0 being
		// the text before the first. Part 2, the accepted first install, carries package_name.
		// Part 3, sent after the flag is set, carries lp_data without it.
		String[] reports = log().split("POST home_api/remember_device_id");
		assertEquals(4, reports.length);
		assertTrue(reports[2].split("\n")[0].contains("package_name"));
		String installed = reports[3].split("\n")[0];
		assertTrue(installed.contains("lp_data") && !installed.contains("package_name"));
		// One heartbeat task, however often the SDK starts
		int heartbeats = 0;
		// Counts live threads named "heartbeat" across the JVM; three inits must still leave one.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("heartbeat")) heartbeats++;
		}
		assertEquals(1, heartbeats);
	}

	@Test
	public void networkFailureIsReportedToTheBackupServer() throws Exception {
		// A freshly closed port refuses the connection, which init reports with delay and
		// loss_rate figures.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Constant.platformURL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		init();
		assertTrue(log().matches("(?s).*receive_sdk_error_info \\{\"delay\":\"\\d+\",.*\"loss_rate\":\"\\d+\",\"target_ip\":\"127.0.0.1\",\"type\":\"web_connect\"}.*"));

		// A host name that can't be resolved
		Constant.platformURL = "http://-/";
		init();
		assertTrue(log().contains("\"error\":\"net_work_error\",\"game_id\":\"1001\",\"target_ip\":\"http:\\/\\/-\\/\",\"type\":\"web_connect\""));
	}

	@Test
	public void cnChannelComesFromChannelSdkAndTurnsTpOn() throws Exception {
		// In cn_channel mode the channel and its app_id come from the channel SDK, and tp_on is
		// set without asking the platform.
		Constant.mode = "cn_channel";
		init();
		assertTrue(Constant.CURRENT_CNCHANNEL instanceof CNMiui);
		assertEquals("mi1001", Constant.CURRENT_CNCHANNEL.params.getString("app_id"));
		assertTrue(Constant.tp_on);
		assertFalse(log().contains("get_tp_on") || log().contains("get_payment_methods"));
	}

	@Test
	public void storedOrdersAreResumed() throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(gms);
		PlayStoreBilling billing = new PlayStoreBilling();
		// The developer payload ties this purchase to order ORD-1001.
		billing.addPurchase(activity.getPackageName(), "gold_pack", "ORD-1001");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "PlayStoreBilling"), billing);
		// ORD-1001 is paid on Google Play, ORD-1002 delivered by the platform, ORD-1003 neither.
		OrderDBManager db = new OrderDBManager(activity);
		// All three orders start with status 1. Afterwards ORD-1001 and ORD-1002 must reach 3,
		// while ORD-1003 stays at 1 and is never sent with purchase_data.
		for (String orderSn : new String[] { "ORD-1001", "ORD-1002", "ORD-1003" }) {
			ContentValues values = new ContentValues();
			values.put("order_sn", orderSn);
			values.put("tradeseq", "T" + orderSn);
			values.put("user_id", "u1001");
			values.put("status", 1);
			db.getWritableDatabase().insert("orders", null, values);
		}
		db.close();
		init();
		// ORD-1001 is waited for; the other two statuses are then read at once.
		assertTrue(Device.waitFor(() -> statuses().get("ORD-1001") == 3));
		assertEquals(3, (int) statuses().get("ORD-1002"));
		assertEquals(1, (int) statuses().get("ORD-1003"));
		assertTrue(log().contains("\"order_sn\":\"ORD-1001\",\"purchase_data\""));
		assertFalse(log().contains("\"order_sn\":\"ORD-1003\",\"purchase_data\""));
	}

	/**
	 * Maps each stored order's order_sn to its status, reading the database afresh on each call.
	 */
	private Map<String, Integer> statuses() {
		Map<String, Integer> statuses = new HashMap<String, Integer>();
		for (Order order : OrderDBManager.getAllOrders(activity)) {
			statuses.put(order.getOrderSn(), order.getOrderStatus());
		}
		return statuses;
	}
}
