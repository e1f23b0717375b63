/*
 * Tests Xinyd.getTpUserGameInfo. It takes the device's Google account and its "oauth2:email"
 * token, posts a check_info google_login request for a server id, and passes the outcome to
 * exactly one listener callback. setUp fills only the Constant fields that Xinyd.init would set,
 * so init never runs here.
 */
package com.bravalio.platform.android.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.facebook.Session;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;

import java.io.File;
import java.net.ServerSocket;

import example.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckInfoTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File data;
	private StubServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		data = Device.copyData(tmp.getRoot());
		server = Device.start(data);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// What Xinyd.init sets
		Constant.activity = activity;
		Constant.deviceID = "device-1";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Registers a Google account on the shadow AccountManager and gives it a token for the
	 * "oauth2:email" scope.
	 */
	private void addAccount() {
		Account account = new Account("player@example.com", "com.google");
		shadowOf(AccountManager.get(activity)).addAccount(account);
		AccountManager.get(activity).setAuthToken(account, "oauth2:email", "token-1001");
	}

	// What the listener hears for serverId
	private String check(String serverId) throws Exception {
		// A one-element array, because the anonymous listener can only capture effectively final
		// locals.
		final String[] heard = new String[1];
		Xinyd.getTpUserGameInfo(serverId, new Xinyd.GetTpUserGameInfoListener() {
			public void onSuccess(String info) {
				heard[0] = "success " + info;
			}

			public void onFailed(int errno, String error) {
				heard[0] = "failed " + errno + " " + error;
			}

			public void onException(Exception e) {
				heard[0] = "exception " + e.getClass().getSimpleName();
			}
		});
		assertTrue(Device.waitFor(() -> heard[0] != null));
		return heard[0];
	}

	@Test
	public void gameInfoOfTheDevicesGoogleAccountForEachServer() throws Exception {
		addAccount();
		Session.setActiveSession(new Session());
		assertEquals("success {\"server_id\":\"s1\",\"role\":\"Vito\",\"level\":32}", check("s1"));
		// The Facebook session set before the call is no longer active afterwards.
		assertNull(Session.getActiveSession());
		assertEquals("success {\"server_id\":\"s2\",\"role\":\"Sonny\",\"level\":7}", check("s2"));
		// The first logged request is the one for s1. It carries the device id from setUp and the
		// account and token from addAccount.
		assertTrue(Device.log(data).get(0).endsWith("google_login {\"device_id\":\"device-1\",\"game_id\":\"1001\",\"google_account\":\"player@example.com\",\"google_token\":\"token-1001\",\"server_id\":\"s1\",\"type\":\"check_info\"}"));
	}

	@Test
	public void failuresReachTheListener() throws Exception {
		// No Google account: nothing is sent
		assertEquals("failed -2 no google account on this device", check("s1"));
		// Without an account the listener gets errno -2 and no request is made.
		assertEquals(0, Device.log(data).size());
		// The platform knows no info for s9
		addAccount();
		assertEquals("failed 1 unknown player@example.com|s9", check("s9"));
		// The platform can't be reached
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Constant.platformURL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		assertEquals("exception ConnectException", check("s1"));
	}
}
