/*
 * Tests MafiaLikesWindow, which reads a Facebook page's like count, picks a reward tier from
 * platform.json, and shows a panel with a progress bar and a rewards dialog. setUp adds two pages
 * to platform.json, starts the stub server over the copied data and sets the Constant fields the
 * window reads. The helpers open a window and wait for its panel. They flatten the panel's views
 * depth first, render texts and the rewards dialog as strings, and count image downloads in the
 * server log.
 */
package com.bravalio.platform.android.fb;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import example.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MafiaLikesWindowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Rebuilt for every test; tearDown stops the server, and a test that restarts it must reassign
	 * this field so the new one is stopped.
	 */
	private File data;
	private StubServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		data = Device.copyData(tmp.getRoot());
		// Pages beside the shipped one at 1500 likes: on a tier and above every tier
		File json = new File(data, "platform.json");
		String text = new String(Files.readAllBytes(json.toPath()), "UTF-8");
		// The replace matches this exact text; if the shipped entry is formatted differently,
		// nothing is added and the p1000 and p6000 tests fail.
		Files.write(json.toPath(), text.replace("\"100200300\": 1500", "\"100200300\": 1500, \"p1000\": 1000, \"p6000\": 6000").getBytes("UTF-8"));
		server = Device.start(data);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before any window is built.
		Constant.activity = activity;
		Constant.resPackageName = activity.getPackageName();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The constructor shows the panel asynchronously, so the helper waits until Device.panel() is
	 * non-null before walking it.
	 */
	private List<View> open(String pageId) throws Exception {
		new MafiaLikesWindow(activity, "https://www.facebook.com/" + pageId, pageId);
		assertTrue(Device.waitFor(() -> Device.panel() != null));
		List<View> views = new ArrayList<View>();
		collect(Device.panel(), views);
		return views;
	}

	private static void collect(View view, List<View> views) {
		views.add(view);
		// The instanceof test in the loop condition stops recursion at leaf views, which only add
		// themselves.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), views);
		}
	}

	private static String texts(List<View> views) {
		StringBuilder sb = new StringBuilder();
		for (View view : views) {
			// Each entry ends with ';', giving strings such as "Like;Target: 3000;progress 50;".
			if (view instanceof ProgressBar) sb.append("progress ").append(((ProgressBar) view).getProgress()).append(';');
			else if (view instanceof TextView) sb.append(((TextView) view).getText()).append(';');
		}
		return sb.toString();
	}

	// The rewards that the detail button's dialog lists, each with its icon's colour.
	private static String rewards(List<View> views) throws Exception {
		// Pre-order puts the panel's last-drawn view last; the helper treats it as the detail
		// button.
		views.get(views.size() - 1).performClick();
		Device.waitFor(() -> true);
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		// The list sits two levels under the dialog's content view, as the first child of the
		// first child.
		ListView list = (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<View> row = new ArrayList<View>();
			collect(list.getAdapter().getView(i, null, list), row);
			// Row positions are fixed: 2 is the icon, 3 the name and 4 the count. The mask drops
			// alpha, so a pixel of 0xfff5c81e prints as #f5c81e.
			int colour = ((BitmapDrawable) row.get(2).getBackground()).getBitmap().getPixel(0, 0) & 0xffffff;
			sb.append(((TextView) row.get(3)).getText()).append(" x").append(((TextView) row.get(4)).getText())
					.append(String.format(" #%06x;", colour));
		}
		return sb.toString();
	}

	/**
	 * Counts every GET under mobile_img, so retries of the same image count again.
	 */
	private int imageFetches() throws Exception {
		int n = 0;
		for (String line : Device.log(data)) {
			if (line.startsWith("GET assets/img/mobile_img/")) n++;
		}
		return n;
	}

	@Test
	public void opensWithTheNextTierAndReadsImagesFromTheDeviceAfterwards() throws Exception {
		List<View> views = open("100200300");
		// The page has 1500 likes and the next tier is 3000, so progress is 1500 × 100 / 3000 =
		// 50.
		assertEquals("Like;Target: 3000;progress 50;", texts(views));
		// Each reward with the icon that its name's code names
		assertEquals("Gold x500 #f5c81e;Cash x300 #3cb43c;Material x200 #965f32;Invest Speedup x2 #aa50c8;"
				+ "Building Speedup x2 #969696;Team Speedup x1 #f07828;Time Speedup x3 #50a0f0;", rewards(views));
		// One window fetches 20 images; after reopening, the count must stay at 20, so the second
		// open reads the copies saved on the device.
		assertEquals(20, imageFetches());

		// The back button is the panel's first button.
		for (View view : views) {
			// The first ImageButton in pre-order is taken as the back button.
			if (view instanceof ImageButton) {
				view.performClick();
				break;
			}
		}
		assertTrue(Device.waitFor(() -> Device.panel() == null));
		open("100200300");
		assertEquals(20, imageFetches());
	}

	@Test
	public void tierIsTheFirstAtOrAboveTheCountElseTheLastWithNoRewards() throws Exception {
		List<View> views = open("p1000");
		// With 1000 likes, exactly on the 1000 tier, that tier is chosen and progress is full.
		assertEquals("Like;Target: 1000;progress 100;", texts(views));
		assertEquals("Gold x200 #f5c81e;Cash x100 #3cb43c;", rewards(views));
		ShadowDialog.getLatestDialog().dismiss();
		// Removing the panel here makes the next open() wait for a new panel rather than find this
		// one.
		activity.getWindowManager().removeViewImmediate(Device.panel());

		views = open("p6000");
		// 6000 lies above every tier, so the last tier, 5000, is shown with progress capped at 100
		// and no rewards.
		assertEquals("Like;Target: 5000;progress 100;", texts(views));
		assertEquals("", rewards(views));
	}

	@Test
	public void graphErrorShowsTheToastAndNoPanel() throws Exception {
		// The stub Graph answer for "nobody" is an error.
		new MafiaLikesWindow(activity, "https://www.facebook.com/nobody", "nobody");
		assertTrue(Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("Could not read the page's likes from Facebook.", ShadowToast.getTextOfLatestToast());
		// The loading dialog is closed on failure as well as on success.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(Device.panel());
	}

	@Test
	public void imageMissingFromTheServerIsRetriedThenReported() throws Exception {
		// With one of the 20 images gone, 19 downloads succeed.
		new File(data, "assets/img/mobile_img/1001/1001_mf_likes_task.png").delete();
		new MafiaLikesWindow(activity, "https://www.facebook.com/100200300", "100200300");
		// 19 images, then the missing one four times
		assertTrue(Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && imageFetches() == 23));
		assertEquals("Network error, please try again later.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(Device.panel());
	}

	@Test
	public void imageThatDoesNotDecodeIsNotCachedAndIsRetriedThenReported() throws Exception {
		// As on a device, data that is no image decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Files.write(new File(data, "assets/img/mobile_img/1001/1001_mf_likes_task.png").toPath(), "not an image".getBytes("UTF-8"));
		new MafiaLikesWindow(activity, "https://www.facebook.com/100200300", "100200300");
		assertTrue(Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && imageFetches() == 23));
		assertEquals("Network error, please try again later.", ShadowToast.getTextOfLatestToast());
		assertNull(Device.panel());
		// The bad data is not written to the image folder under Downloads, so a later open fetches
		// it again.
		assertFalse(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "image/1001_mf_likes_task.png").exists());
	}

	@Test
	public void unreadableRewardTiersCloseTheDialogAndAreReported() throws Exception {
		// The server is stopped before the edit and started after it, the same order setUp uses.
		server.stop();
		File json = new File(data, "platform.json");
		String text = new String(Files.readAllBytes(json.toPath()), "UTF-8");
		// Makes the first tier's threshold a string, so the tier list cannot be read as numbers.
		Files.write(json.toPath(), text.replace("[1000, 0,", "[\"many\", 0,").getBytes("UTF-8"));
		server = Device.start(data);
		new MafiaLikesWindow(activity, "https://www.facebook.com/100200300", "100200300");
		assertTrue(Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("Network error, please try again later.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(Device.panel());
	}
}
