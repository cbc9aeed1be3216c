/*
 * Tests that the settings form saves the server and that a later MainActivity reads it back.
 * Before each test, RemoteTest.startServer starts a server, and the tests use RemoteTest's static
 * port and helpers. All servers are stopped when the class ends. restart builds a second activity
 * within the same test, and that activity sees the files the first one saved.
 */
package fr.evrera.fcallboxandroidremote;

import static fr.evrera.fcallboxandroidremote.RemoteTest.port;
import static fr.evrera.fcallboxandroidremote.RemoteTest.remoteFor;
import static fr.evrera.fcallboxandroidremote.RemoteTest.serverPrinted;
import static fr.evrera.fcallboxandroidremote.RemoteTest.text;
import static fr.evrera.fcallboxandroidremote.RemoteTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings form and the server it saves, against stubs/MediaBoxServer.java. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		RemoteTest.startServer();
	}

	@AfterClass
	public static void stopServers() {
		RemoteTest.stopServers();
	}

	static MainActivity restart() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void savedServerIsUsedOnTheNextStart() throws Exception {
		MainActivity first = remoteFor("127.0.0.1", port);
		// After OK the form is hidden and the remote buttons are shown.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.OKbutton).getVisibility());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.PORTtext).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.TV_STATE).getVisibility());

		MainActivity next = restart();
		// The next start skips the form, and its CH- press reaches the saved server.
		assertEquals(View.INVISIBLE, next.findViewById(R.id.OKbutton).getVisibility());
		next.findViewById(R.id.CHM_bp).performClick();
		waitFor(() -> serverPrinted("SET_CH-"));
	}

	@Test
	public void settingsMenuOpensTheFormWithTheCurrentServer() {
		remoteFor("127.0.0.1", port);
		MainActivity next = restart();

		// The settings menu reopens the form, already filled with the saved IP and port.
		shadowOf(next).clickMenuItem(R.id.action_settings);

		assertEquals(View.VISIBLE, next.findViewById(R.id.OKbutton).getVisibility());
		assertEquals("127.0.0.1", text(next, R.id.IPtext));
		assertEquals(String.valueOf(port), text(next, R.id.PORTtext));
	}

	@Test
	public void portThatIsNotANumberLeavesTheSavedPort() throws Exception {
		MainActivity activity = remoteFor("127.0.0.1", port);
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		((EditText) activity.findViewById(R.id.PORTtext)).setText("not a port");
		activity.findViewById(R.id.OKbutton).performClick();

		MainActivity next = restart();
		assertEquals(View.INVISIBLE, next.findViewById(R.id.OKbutton).getVisibility());
		next.findViewById(R.id.CHP_bp).performClick();
		waitFor(() -> serverPrinted("SET_CH+"));
	}
}
