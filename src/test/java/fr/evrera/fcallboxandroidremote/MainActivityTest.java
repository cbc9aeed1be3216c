package fr.evrera.fcallboxandroidremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstStartOpensTheSettingsForm() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.IPtext).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.OKbutton).getVisibility());
		assertEquals("1235", ((EditText) activity.findViewById(R.id.PORTtext)).getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.TV_STATE).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.PLAY_bp).getVisibility());
	}

	@Test
	public void stopFinishesTheActivity() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

		controller.pause().stop();

		assertTrue(controller.get().isFinishing());
	}
}
