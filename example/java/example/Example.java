/*
 * Drives the SDK end to end against the stub server in one test and prints what it finds instead
 * of asserting. The test copies fresh stub data, starts the server and runs Xinyd.init, then
 * exercises the like panel and the Google game-info call. Each stage relies on state the previous
 * stage left in Constant and in the window manager. Each stage also waits through Device.waitFor,
 * because SDK work runs on background threads and posted UI tasks. The server is stopped only at
 * the very end.
 */
package example;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.fb.MafiaLikesWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game's part, run under Robolectric: it starts the SDK against the stub server, opens the like
 * panel and asks for a Google account's game info. Run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A screen of the panel's design size, 1080 x 1920
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class Example {
	@Test
	public void run() throws Exception {
		File data = Device.copyData(new File("target/example-data"));
		// The old log is deleted so that the later count of image requests covers this run alone.
		new File(data, "requests.log").delete();
		// The game's settings, pointed at the stub server
		StubServer server = Device.start(data);
		Constant.mode = "hover_button";
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		Xinyd.init(activity);
		// Start-up and the tp_on request finish on their own threads, so the test waits until both
		// flags are set; waitFor returns false after its time limit and the test goes on
		// regardless.
		Device.waitFor(() -> Constant.isStartUpFinished && Constant.tp_on);
		System.out.println("== start-up");
		System.out.println("fbAppID " + Constant.fbAppID + ", ad link " + Constant.platformGameAdLinkUrl
				+ ", ad picture " + (Constant.platformGameAdPic == null ? "none" : Constant.platformGameAdPic.getWidth() + "x" + Constant.platformGameAdPic.getHeight()));
		System.out.println("payment methods " + Constant.paymentMethods + ", helper on " + Constant.gameHelperOn
				+ " every " + Constant.gameHelperInterval + " s, tp_on " + Constant.tp_on);

		System.out.println("== like panel");
		// The panel appears asynchronously, so it is looked up only after waitFor has seen it in
		// the window list.
		new MafiaLikesWindow(activity, "https://www.facebook.com/100200300", "100200300");
		Device.waitFor(() -> Device.panel() != null);
		View panel = Device.panel();
		List<View> views = new ArrayList<View>();
		// collect flattens the panel depth first, and that order is what the loops below rely on
		// to find the first and the last ImageButton.
		collect(panel, views);
		for (View view : views) {
			if (view instanceof ProgressBar) System.out.println("progress " + ((ProgressBar) view).getProgress());
			else if (view instanceof TextView) System.out.println("text: " + ((TextView) view).getText());
		}
		// The panel is drawn at its laid-out size into an offscreen bitmap; the NATIVE graphics
		// mode on the class makes the saved PNG hold rendered pixels.
		Bitmap bitmap = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
		panel.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/like-panel.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved target/like-panel.png");

		// The detail button is the last button of the panel; its dialog lists the rewards.
		ImageButton detail = null;
		for (View view : views) {
			// detail is overwritten on every match, so it ends as the last ImageButton in
			// depth-first order.
			if (view instanceof ImageButton) detail = (ImageButton) view;
		}
		detail.performClick();
		// A condition that is always true still idles the looper once, which runs the click's
		// posted work so the dialog exists.
		Device.waitFor(() -> true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The list is reached by position: the content frame, then its first child, then that
		// child's first child; a different dialog layout makes these casts fail.
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<View> row = new ArrayList<View>();
			collect(list.getAdapter().getView(i, null, list), row);
			// Row views are read by depth-first index: index 2 holds the icon as a BitmapDrawable
			// background, and 3 and 4 hold the texts printed. Masking pixel (0,0) with 0xffffff
			// drops alpha, so 0xffff0000 prints as ff0000 and 0x000000ff prints as just ff.
			Bitmap icon = ((android.graphics.drawable.BitmapDrawable) row.get(2).getBackground()).getBitmap();
			System.out.println("reward " + ((TextView) row.get(3)).getText() + " x" + ((TextView) row.get(4)).getText()
					+ ", icon colour #" + Integer.toHexString(icon.getPixel(0, 0) & 0xffffff));
		}
		dialog.dismiss();

		// The first button of the panel is back.
		for (View view : views) {
			// Only the first ImageButton is clicked, then the loop stops.
			if (view instanceof ImageButton) {
				view.performClick();
				break;
			}
		}
		Device.waitFor(() -> Device.panel() == null);
		System.out.println("after back, panel shown: " + (Device.panel() != null));
		// The result is handed to MafiaLikesWindow as an activity would pass it; the wait then
		// looks for any LikeView log line to show it was passed on.
		MafiaLikesWindow.onActivityResult(64206, Activity.RESULT_OK, null);
		Device.waitFor(() -> !ShadowLog.getLogsForTag("LikeView").isEmpty());
		System.out.println("LikeView got the activity result: " + !ShadowLog.getLogsForTag("LikeView").isEmpty());

		new MafiaLikesWindow(activity, "https://www.facebook.com/100200300", "100200300");
		Device.waitFor(() -> Device.panel() != null);
		int fetched = 0;
		// Counting skin image requests across both openings shows whether the second opening
		// fetched the images again or reused them.
		for (String line : Device.log(data)) {
			if (line.startsWith("GET assets/img/mobile_img")) fetched++;
		}
		System.out.println("skin images fetched from the stub over two openings: " + fetched);

		new MafiaLikesWindow(activity, "https://www.facebook.com/nobody", "nobody");
		// The wait watches for any toast text; the print shows what the SDK reported for a page
		// the stub does not know.
		Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		System.out.println("unknown page: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

		System.out.println("== game info");
		// The device's part: a Google account with a token.
		AccountManager am = AccountManager.get(activity);
		Account account = new Account("player@example.com", "com.google");
		// The account and token match the account type com.google and the scope oauth2:email that
		// GoogleLoginHelper asks the AccountManager for.
		shadowOf(am).addAccount(account);
		am.setAuthToken(account, "oauth2:email", "token-1001");
		// A one-element array lets the anonymous listener, which may run on another thread, hand
		// its outcome back; whichever callback fires sets it.
		final String[] heard = new String[1];
		Xinyd.getTpUserGameInfo("s1", new Xinyd.GetTpUserGameInfoListener() {
			public void onSuccess(String info) {
				heard[0] = "onSuccess " + info;
			}

			public void onFailed(int errno, String error) {
				heard[0] = "onFailed " + errno + " " + error;
			}

			public void onException(Exception e) {
				heard[0] = "onException " + e;
			}
		});
		Device.waitFor(() -> heard[0] != null);
		System.out.println("s1: " + heard[0]);
		server.stop();
	}

	/**
	 * Adds each view before its children and recurses into every ViewGroup, so views ends in
	 * depth-first pre-order, with the root at index 0.
	 */
	private static void collect(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}
}
