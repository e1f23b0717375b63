/*
 * Prepares and inspects the host side of the example run. copyData clones the stub data tree into
 * a working directory, and start runs a StubServer over that copy and points every address in
 * Constant at it. waitFor pumps the main looper until a condition holds, and panel and log read
 * back what the SDK showed and what was requested. copyData must run before start, because the
 * server is given the copied directory, and log reads the requests.log found in that same
 * directory.
 */
package example;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.LinearLayout;

import com.bravalio.platform.android.Constant;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;
import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the example and the tests: the stub server's data and waiting on the UI
 * thread.
 */
public class Device {
	// Copies the shipped stub data into dir, for a server of its own.
	public static File copyData(File dir) throws Exception {
		final Path from = new File("stubs/data").toPath();
		// Files.walk yields the root first and each directory before its contents, so every
		// directory exists before files are copied into it; an existing requests.log is skipped so
		// the copy starts without old request lines.
		for (Path path : (Iterable<Path>) Files.walk(from)::iterator) {
			if (path.endsWith("requests.log")) continue;
			Path to = dir.toPath().resolve(from.relativize(path).toString());
			if (Files.isDirectory(path)) Files.createDirectories(to);
			else Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
		}
		return dir;
	}

	// Starts the stub server on data and points the game's settings at it.
	public static StubServer start(File data) throws Exception {
		StubServer server = new StubServer(data, 0);
		Constant.gameID = 1001;
		// All three addresses name the same server, so platform, backup and Graph calls in the run
		// are all answered by the stub.
		Constant.platformURL = server.getURL();
		Constant.backupPlatformURL = server.getURL();
		Constant.fbGraphURL = server.getURL();
		Constant.channel = "google";
		// External storage is reported mounted for SDK code that works under external dirs, such
		// as the image folder read by XinydUtils.getDrawable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	// Runs the UI thread's work until the condition holds, for at most 20 seconds.
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			// Idling the main looper runs every queued UI task, such as posted toasts and
			// AsyncTask results, before the condition is checked; the sleep gives background
			// threads time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	// The like panel: the full-screen layout added to the activity's window manager.
	public static View panel() {
		for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
			// The class must match exactly, so subclasses of LinearLayout are not taken; null is
			// returned when no such window view exists.
			if (view.getClass() == LinearLayout.class) return view;
		}
		return null;
	}

	/**
	 * Returns the lines of requests.log in data, or an empty list when that file does not exist
	 * yet.
	 */
	public static List<String> log(File data) throws Exception {
		File log = new File(data, "requests.log");
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}
}
