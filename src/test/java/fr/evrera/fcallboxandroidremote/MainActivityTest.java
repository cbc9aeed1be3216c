/*
 * Checks under Robolectric whether MainActivity opens the settings form or the remote, and whether
 * it ends its threads. The helper save writes a settings file into the app's private storage
 * before an activity is built, so that the activity's setup reads it. The thread test uses
 * RemoteTest.waitFor, which runs the main looper while it polls.
 */
package fr.evrera.fcallboxandroidremote;

import static fr.evrera.fcallboxandroidremote.RemoteTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static void save(String file, String text) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, so the write replaces any earlier content; the text goes
		// out in the platform's default charset.
		try (FileOutputStream fos = RuntimeEnvironment.getApplication().openFileOutput(file, 0)) {
			fos.write(text.getBytes());
		}
	}

	@Test
	public void firstStartOpensTheSettingsForm() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.IPtext).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.OKbutton).getVisibility());
		// On a first start the port field is already filled in with 1235.
		assertEquals("1235", ((EditText) activity.findViewById(R.id.PORTtext)).getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.TV_STATE).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.PLAY_bp).getVisibility());
	}

	@Test
	public void savedPortThatIsNotANumberOpensTheForm() throws Exception {
		save("IP_file", "127.0.0.1");
		// The IP is well formed, so only the port that fails to parse can send the activity back
		// to the form.
		save("PORT_file", "not a port");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.OKbutton).getVisibility());
	}

	@Test
	public void homeKeepsTheActivityAndDestroyEndsItsThreads() throws Exception {
		// Threads are found by comparing snapshots taken before and after setup.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		// Only Thread subclasses nested in MainActivity are kept, so threads that Robolectric or
		// JUnit start in the meantime don't change the count of 2.
		started.removeIf(t -> t.getClass().getEnclosingClass() != MainActivity.class);
		assertEquals(2, started.size());

		// Pause then stop is the path the home key takes, and it must leave the activity
		// unfinished.
		controller.pause().stop();
		assertFalse(controller.get().isFinishing());

		controller.destroy();
		// Fails after 30 s if either thread is still alive after destroy.
		waitFor(() -> started.stream().noneMatch(Thread::isAlive));
	}
}
