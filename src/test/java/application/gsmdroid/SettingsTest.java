/*
 * Drives the settings screen, password setup, database backup and import, the help dialog and the
 * demo limits. Most tests reach settings through the first header button of the device list and
 * then read results straight from the default shared preferences. The backup test writes to mocked
 * external storage, deletes a device and closes db, then imports the file and counts devices with
 * a fresh helper. The demo test sets the static trial flag, which the After method always resets
 * so it does not reach other tests.
 */
package application.gsmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 12, 14 and 15: settings, password, backup and import, help, demo limits. */
public class SettingsTest extends AppTest {

	@After
	public void fullVersion() {
		GSMDroidApplication.trial = false;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private DeviceListActivity deviceList() {
		return start(DeviceListActivity.class, new Intent(main, DeviceListActivity.class).putExtra("listDevice", true));
	}

	private Preferences openSettings() {
		DeviceListActivity devices = deviceList();
		// The first header button of the device list opens the settings screen.
		devices.findViewById(R.id.button1).performClick();
		return follow(devices, Preferences.class);
	}

	@Test
	public void settingsStoreTheirValuesAndBackStartsTheListener() {
		Preferences settings = openSettings();
		// Rows 0 and 1 are the storing and confirm boxes, and tapping each turns it on.
		tapRow(settings, 0);
		tapRow(settings, 1);
		assertTrue(prefs().getBoolean("enableStoring", false));
		assertTrue(prefs().getBoolean("enableConfirm", false));

		clickPreference(settings, "setKillCall");
		// With no stored value, the kill-call dialog opens with an empty field.
		assertEquals("", dialogText(R.id.EditText));
		((EditText) dialog().findViewById(R.id.EditText)).setText("5");
		confirm();
		assertEquals("5", prefs().getString("killcalltime", ""));

		// Leaving settings with Back starts the SMS listener service and finishes the screen.
		settings.onBackPressed();
		assertEquals(SmsListner.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void passwordIsStoredWithItsOptionsAndThenAskedFor() {
		Preferences settings = openSettings();
		clickPreference(settings, "securityPref");
		EditActivity edit = follow(settings, EditActivity.class);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.SecurityLevel).getVisibility());
		type(edit, R.id.EditText1, "1234");
		type(edit, R.id.EditText2, "4321");
		edit.findViewById(R.id.save).performClick();
		// Mismatched entries show the not-equal message, and no password is stored.
		assertEquals(main.getString(R.string.message_password_notequal), text(edit, R.id.TextView4));
		assertEquals("", prefs().getString("password", ""));

		type(edit, R.id.EditText2, "1234");
		((CheckBox) edit.findViewById(R.id.CheckBox2)).setChecked(true);
		edit.findViewById(R.id.save).performClick();
		confirm();
		assertTrue(edit.isFinishing());
		assertEquals("1234", prefs().getString("password", ""));
		assertTrue(prefs().getBoolean("security_opt2", false));

		DeviceListActivity devices = deviceList();
		devices.findViewById(R.id.button1).performClick();
		// Nothing starts until the password is entered and accepted.
		assertEquals(null, nextStarted(devices));
		((EditText) dialog().findViewById(R.id.EditText)).setText("1234");
		confirm();
		assertEquals(Preferences.class.getName(), nextStarted(devices).getComponent().getClassName());
	}

	@Test
	public void theLoginFieldStartsEmptyAfterAnotherDialog() {
		// The kill-call dialog is opened first with value 7, so the check below shows the login
		// dialog that follows does not carry that text.
		setPref("killcalltime", "7");
		clickPreference(start(Preferences.class, new Intent(main, Preferences.class)), "setKillCall");
		setPref("security_opt2", true);
		setPref("password", "1234");
		deviceList().findViewById(R.id.button1).performClick();
		assertEquals("", dialogText(R.id.EditText));
	}

	@Test
	public void backupThenImportRestoresTheDatabase() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String storage = Environment.getExternalStorageDirectory().getPath();
		db.createCmdSet("Gate");
		db.insertDevice("Home", "555", "Gate", "");
		Preferences settings = openSettings();

		clickPreference(settings, "backupDatabase");
		shadowOf((ListView) dialog().findViewById(android.R.id.list)).performItemClick(0);
		// Choosing the first backup target requests WRITE_EXTERNAL_STORAGE before anything is
		// written.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answerPermissions(android.content.pm.PackageManager.PERMISSION_GRANTED);
		assertEquals("Backup " + main.getString(R.string.message_backup_ok), ShadowToast.getTextOfLatestToast());
		// Granting the permission and answering the request lets the backup write GsmDroid.backup
		// at the storage root.
		assertTrue(new File(storage, "GsmDroid.backup").length() > 0);

		db.deleteDevice("Home");
		// The device is deleted and db closed so that only the imported file can bring it back.
		db.close();
		clickPreference(settings, "importDatabase");
		// The import choice list opens with its first entry already checked.
		assertEquals(0, ((ListView) dialog().findViewById(android.R.id.list)).getCheckedItemPosition());
		confirm();
		assertEquals("Import " + main.getString(R.string.message_backup_ok), ShadowToast.getTextOfLatestToast());
		// After import the app starts MainActivity again, and a fresh helper then sees the
		// restored device.
		assertEquals(MainActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
		assertEquals(1, new application.database.DatabaseHelper(main).getAllDevices().getCount());
	}

	@Test
	public void aFailedBackupSaysSo() {
		// A path that cannot be written to gives the failure toast.
		main.BackupDatabase(main, "/proc/no-such-place");
		assertEquals("Backup " + main.getString(R.string.message_backup_ko), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpShowsThePolicyLink() {
		DeviceListActivity devices = deviceList();
		devices.findViewById(R.id.button2).performClick();
		dialog().findViewById(R.id.policy).performClick();
		Intent browse = nextStarted(devices);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(main.getString(R.string.urlPolicy), browse.getDataString());
	}

	@Test
	public void theDemoBlocksAndShowsAds() {
		// In the full version the ad view is gone.
		assertEquals(View.GONE, deviceList().findViewById(R.id.ad).getVisibility());
		GSMDroidApplication.trial = true;
		db.createCmdSet("Gate");
		db.insertDevice("Home", "555", "Gate", "");
		DeviceListActivity devices = start(DeviceListActivity.class, new Intent(main, DeviceListActivity.class).putExtra("editDevice", true));
		assertEquals(View.VISIBLE, devices.findViewById(R.id.ad).getVisibility());
		menu(R.string.button_new);
		// In the demo, New shows the trial dialog instead of opening an editor.
		assertEquals(main.getString(R.string.title_trial), dialogText(R.id.Title));
		assertEquals(null, nextStarted(devices));

		CommandSetListActivity sets = start(CommandSetListActivity.class, new Intent(main, CommandSetListActivity.class).putExtra("command_set", true));
		menu(R.string.button_new);
		assertEquals(null, nextStarted(sets));

		// With eleven commands in the set, neither Group nor New starts an editor in the demo.
		for (int i = 0; i < 11; i++) db.insertCommand("Gate", "C" + i, "T", Message.SMS);
		Message set = new Message();
		set.command_set = "Gate";
		CommandListActivity commands = start(CommandListActivity.class, new Intent(main, CommandListActivity.class).putExtra("msgInfo", set).putExtra("UPDATE_COMMAND", true));
		menu(R.string.button_group);
		assertEquals(null, nextStarted(commands));
		menu(R.string.button_new);
		assertEquals(null, nextStarted(commands));

		Preferences settings = start(Preferences.class, new Intent(main, Preferences.class));
		tapRow(settings, 0);
		// In the demo, tapping the storing box leaves it off.
		assertFalse(prefs().getBoolean("enableStoring", false));
		clickPreference(settings, "schedulerPref");
		// In the demo, the scheduler entry opens nothing.
		assertEquals(null, nextStarted(settings));
	}
}
