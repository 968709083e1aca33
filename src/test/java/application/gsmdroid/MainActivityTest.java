/*
 * Drives the launcher activity under Robolectric and checks what it starts and shows. The first
 * test turns on storing and builds the activity. It checks that nothing starts until the main
 * looper has been advanced three seconds, after which the device list intent and the SMS listener
 * service must appear. It then builds the list from that same intent and restarts the launcher to
 * reach the exit confirmation. The second test stores a password with the at-start option, then
 * shows that a wrong entry keeps the login dialog with a rejection message while the stored one
 * opens the device list.
 */
package application.gsmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the launcher activity shows the splash, then the device list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void splashThenDeviceListWithItsMenu() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enableStoring", true).commit();
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = start.get();
		assertNotNull(main.findViewById(R.id.childname));
		// While the splash shows, no activity has been started; the device list only appears once
		// the looper is advanced below.
		assertNull(shadowOf(main).getNextStartedActivity());

		// Advancing the main looper by three seconds runs the delayed splash step, which starts
		// both the device list and the listener service.
		ShadowLooper.idleMainLooper(3, SECONDS);
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
		assertTrue(list.getBooleanExtra("listDevice", false));
		assertEquals(SmsListner.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		// The list is built from the captured intent so it keeps the listDevice extra, the mode in
		// which both header buttons are shown.
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
		// Idling runs the work the list posts on start, including the popup window checked at the
		// end of this block.
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.header_device), ((TextView) devices.findViewById(R.id.header)).getText().toString());
		assertEquals(View.VISIBLE, devices.findViewById(R.id.button1).getVisibility());
		assertEquals(View.VISIBLE, devices.findViewById(R.id.button2).getVisibility());
		assertTrue(shadowOf(devices.getApplication()).getLatestPopupWindow().isShowing());

		// Taking the launcher through pause, stop and restart mimics returning to it, which is
		// when the exit confirmation dialog is expected.
		start.pause().stop().restart();
		assertEquals(main.getString(R.string.title_confirm_exit), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.Title)).getText().toString());
	}

	@Test
	public void passwordFirstWhenAskedAtStart() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("security_opt1", true).putString("password", "1234").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Even after the splash delay, nothing starts while the password is still unanswered.
		ShadowLooper.idleMainLooper(3, SECONDS);
		assertNull(shadowOf(main).getNextStartedActivity());

		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.EditText)).setText("0000");
		login.findViewById(R.id.ok).performClick();
		TextView alert = login.findViewById(R.id.AlertText);
		assertEquals(main.getString(R.string.message_password_rejected), alert.getText().toString());
		// A rejected password leaves the same dialog open and starts nothing, so it can be retried
		// in place.
		assertNull(shadowOf(main).getNextStartedActivity());

		((EditText) login.findViewById(R.id.EditText)).setText("1234");
		login.findViewById(R.id.ok).performClick();
		assertEquals(DeviceListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
