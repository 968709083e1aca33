/*
 * Drives devices from Settings. openDevices clicks the device preference, checks the editDevice
 * flag on the started intent and starts DeviceListActivity with it. The tests add, edit and delete
 * devices through the custom menu and EditActivity, and devices reads each row back as name, SIM,
 * command set and prefix.
 */
package application.gsmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 4: devices from Settings. */
public class DeviceTest extends AppTest {

	private ActivityController<DeviceListActivity> openDevices() {
		Intent devices = fromSettings("devicePref");
		assertTrue(devices.getBooleanExtra("editDevice", false));
		return controller(DeviceListActivity.class, devices);
	}

	private String devices() {
		StringBuilder s = new StringBuilder();
		Cursor all = db.getAllDevices();
		// Each device reads as "name sim set prefix;", so a device with an empty prefix ends in a
		// space before the semicolon.
		while (all.moveToNext()) {
			s.append(all.getString(all.getColumnIndex("name"))).append(' ').append(all.getString(all.getColumnIndex("sim")))
					.append(' ').append(all.getString(all.getColumnIndex("cmd_set"))).append(' ').append(all.getString(all.getColumnIndex("prefix"))).append(';');
		}
		return s.toString();
	}

	@Test
	public void newEditAndDelete() {
		db.createCmdSet("Gate");
		db.createCmdSet("Alarm");
		ActivityController<DeviceListActivity> c = openDevices();
		DeviceListActivity list = c.get();

		menu(R.string.button_new);
		EditActivity edit = follow(list, EditActivity.class);
		type(edit, R.id.EditText1, "Home");
		type(edit, R.id.EditText2, "555");
		// EditText3 holds the prefix; spinner position 1 is the set that gets saved as Gate.
		type(edit, R.id.EditText3, "PIN");
		((Spinner) edit.findViewById(R.id.CmdSetList)).setSelection(1);
		edit.findViewById(R.id.save).performClick();
		confirm();
		assertEquals("Home 555 Gate PIN;", devices());
		// The return from EditActivity, so the list shows the saved device.
		c.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();

		tapRow(list, 0);
		// In edit mode a tap only selects the row.
		assertNull(nextStarted(list));
		menu(R.string.button_edit);
		edit = follow(list, EditActivity.class);
		assertEquals("Home", text(edit, R.id.EditText1));
		assertEquals("555", text(edit, R.id.EditText2));
		assertEquals("PIN", text(edit, R.id.EditText3));
		// The edit form is filled from the stored device, including its set.
		assertEquals(1, ((Spinner) edit.findViewById(R.id.CmdSetList)).getSelectedItemPosition());

		tapRow(list, 0);
		menu(R.string.button_delete);
		confirm();
		assertEquals("", devices());
	}

	@Test
	public void noCommandSetIsAnError() {
		DeviceListActivity list = openDevices().get();
		menu(R.string.button_new);
		follow(list, EditActivity.class);
		// With no command set, the new-device form opens with an error message.
		assertEquals(main.getString(R.string.message_cmdset_list_empty), dialogText(R.id.Message));
	}

	@Test
	public void aSecondDeviceWithTheSameNameOrSimIsRefused() {
		db.createCmdSet("Gate");
		db.insertDevice("Home", "555", "Gate", "");
		EditActivity add = start(EditActivity.class, new Intent(main, EditActivity.class).putExtra("NEW_DEVICE", true));
		type(add, R.id.EditText1, "Home");
		type(add, R.id.EditText2, "666");
		add.findViewById(R.id.save).performClick();
		confirm();
		// A taken name is refused with the database's UNIQUE error, and the form stays open.
		assertTrue(dialogText(R.id.Message).contains("UNIQUE"));
		confirm();
		assertFalse(add.isFinishing());

		// insertDevice does not store a taken SIM either: only Home remains.
		db.insertDevice("Work", "555", "Gate", "");
		assertEquals("Home 555 Gate ;", devices());

		db.insertDevice("Work", "666", "Gate", "");
		Message work = new Message();
		work.device_name = "Work";
		work.device_sim = "666";
		work.command_set = "Gate";
		EditActivity edit = start(EditActivity.class, new Intent(main, EditActivity.class)
				.putExtra("msgInfo", work).putExtra("UPDATE_DEVICE", true));
		// Changing Work's SIM to a taken one is refused, and both rows stay as they were.
		type(edit, R.id.EditText2, "555");
		edit.findViewById(R.id.save).performClick();
		confirm();
		assertEquals("Error!", dialogText(R.id.Title));
		assertTrue(dialogText(R.id.Message).contains("UNIQUE"));
		assertEquals("Home 555 Gate ;Work 666 Gate ;", devices());
	}
}
