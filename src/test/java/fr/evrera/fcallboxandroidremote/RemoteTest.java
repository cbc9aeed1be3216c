/*
 * Each test starts a new MediaBoxServer process on a free loopback port and waits for it to report
 * that it is listening. remoteFor then points a fresh MainActivity at that port through the
 * settings form. The server prints every command line it reads, so the tests check what it logged,
 * or the views that the activity fills from its answers. The static port, server and serverLog
 * always hold the latest server, and SettingsTest uses them too.
 */
package fr.evrera.fcallboxandroidremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drives MainActivity against stubs/MediaBoxServer.java on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
	/**
	 * Every process started is listed here, so stopServers can end all of them and not only the
	 * last one.
	 */
	static final List<Process> servers = new ArrayList<>();
	static Process server;
	static File serverLog;
	static int port;

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	/**
	 * A server for each test, left running until the class ends, so that the endless threads of
	 * the activities that earlier tests started keep a server to talk to.
	 */
	static void startServer() throws Exception {
		port = freePort();
		serverLog = File.createTempFile("server", ".log");
		// Launches the server's source file with the JVM that runs the tests. The one song
		// argument is what SET_PLAY makes current. Its output and errors both go to the log that
		// serverPrinted reads.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/MediaBoxServer.java", String.valueOf(port), "First song")
				.redirectErrorStream(true).redirectOutput(serverLog).start();
		servers.add(server);
		// The server prints "listening on" only after it binds, so waiting for it keeps the first
		// command from being refused.
		waitFor(() -> serverPrinted("listening"));
	}

	@AfterClass
	public static void stopServers() {
		servers.forEach(Process::destroy);
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port. Closing the socket frees that port for the
		// server process to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static boolean serverPrinted(String text) {
		try {
			// Each server has its own log file, so text from earlier servers never matches. A read
			// error counts as not printed yet, and waitFor tries again.
			return Files.readString(serverLog.toPath()).contains(text);
		} catch (IOException e) {
			return false;
		}
	}

	/** Runs the main looper until the condition holds, failing after 30 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Without idling, the view updates that the activity posts to the main looper would
			// never run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A first start, with the server set through the settings form. */
	static MainActivity remoteFor(String ip, int port) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.IPtext)).setText(ip);
		((EditText) activity.findViewById(R.id.PORTtext)).setText(String.valueOf(port));
		activity.findViewById(R.id.OKbutton).performClick();
		return activity;
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int tvImage(MainActivity activity) {
		// Gives the drawable resource id the image was set from, to compare with R.drawable.tvon
		// or tvoff.
		return shadowOf(((ImageButton) activity.findViewById(R.id.TV_STATE)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void buttonPressReachesTheServerAsItsCommand() throws Exception {
		MainActivity activity = remoteFor("127.0.0.1", port);

		activity.findViewById(R.id.CHP_bp).performClick();

		waitFor(() -> serverPrinted("SET_CH+"));
	}

	@Test
	public void tvStateButtonFollowsTheReportedState() throws Exception {
		MainActivity activity = remoteFor("127.0.0.1", port);
		// Waiting for the activity's first state query means the first click toggles from the
		// server's starting TV_OFF to ON, and the second click back to OFF.
		waitFor(() -> serverPrinted("GET_TV_STATE"));

		activity.findViewById(R.id.TV_STATE).performClick();
		waitFor(() -> serverPrinted("SET_TV_STATEON"));
		waitFor(() -> tvImage(activity) == R.drawable.tvon);

		activity.findViewById(R.id.TV_STATE).performClick();
		waitFor(() -> serverPrinted("SET_TV_STATEOFF"));
		waitFor(() -> tvImage(activity) == R.drawable.tvoff);
	}

	@Test
	public void pollingShowsTheServersStateUntilItGoesAway() throws Exception {
		MainActivity activity = remoteFor("127.0.0.1", port);

		activity.findViewById(R.id.PLAY_bp).performClick();
		// After SET_PLAY the server answers GET_SONG with "First song", the song named on its
		// command line. Its starting volume of 50 shows as "50 %".
		waitFor(() -> text(activity, R.id.Song_text).equals("First song"));
		waitFor(() -> text(activity, R.id.textVolumeValue).equals("50 %"));
		assertEquals("CONNECTED", text(activity, R.id.Status_text));

		// Once the server is gone the polling connections fail, and the status changes to NOT
		// CONNECTED.
		server.destroy();
		waitFor(() -> text(activity, R.id.Status_text).equals("NOT CONNECTED"));
	}
}
