/*
 * Drives command sets from Settings. openSets clicks the preference, checks that the started
 * intent asks for sets, and starts CommandSetListActivity with it. The tests then create, rename,
 * open and delete sets through the custom menu and EditActivity, reading the results back from the
 * DatabaseHelper, dialogs and toasts.
 */
package application.gsmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 2: command sets from Settings. */
public class CommandSetTest extends AppTest {

	private ActivityController<CommandSetListActivity> openSets() {
		Intent sets = fromSettings("commandSetPref");
		assertTrue(sets.getBooleanExtra("command_set", false));
		return controller(CommandSetListActivity.class, sets);
	}

	private void back(ActivityController<?> c) {
		// The return from EditActivity, so the list shows what was saved.
		c.pause().stop().restart().start().resume();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	@Test
	public void newRenameAndOpen() {
		// The device uses the name Gate before any set has it; the later rename carries over to
		// it.
		db.insertDevice("Home", "555", "Gate", "");
		ActivityController<CommandSetListActivity> c = openSets();
		CommandSetListActivity sets = c.get();

		menu(R.string.button_new);
		EditActivity edit = follow(sets, EditActivity.class);
		// The new-set form opens with an instruction dialog.
		assertEquals(main.getString(R.string.message_cmdset_instruction), dialogText(R.id.textView));
		type(edit, R.id.EditText1, "Gate");
		edit.findViewById(R.id.save).performClick();
		confirm();
		assertTrue(edit.isFinishing());
		back(c);

		tapRow(sets, 0);
		menu(R.string.button_edit);
		edit = follow(sets, EditActivity.class);
		assertEquals("Gate", text(edit, R.id.EditText1));
		type(edit, R.id.EditText1, "Garage");
		edit.findViewById(R.id.save).performClick();
		confirm();
		Cursor devices = db.getAllDevices();
		devices.moveToFirst();
		// Renaming the set also renames it in the device that uses it.
		assertEquals("Garage", devices.getString(devices.getColumnIndex("cmd_set")));
		back(c);

		tapRow(sets, 0);
		menu(R.string.button_open);
		Intent open = nextStarted(sets);
		assertEquals(CommandListActivity.class.getName(), open.getComponent().getClassName());
		// Open starts the command list in update mode, with the set passed inside a Message.
		assertTrue(open.getBooleanExtra("UPDATE_COMMAND", false));
		assertEquals("Garage", ((Message) open.getParcelableExtra("msgInfo")).command_set);
	}

	@Test
	public void deleteRefusedWhileUsedElseConfirmed() {
		db.createCmdSet("Gate");
		db.createCmdSet("Spare");
		db.insertDevice("Home", "555", "Gate", "");
		CommandSetListActivity sets = openSets().get();

		menu(R.string.button_delete);
		// Delete with no selected row only shows a toast.
		assertEquals(main.getString(R.string.message_no_selection), ShadowToast.getTextOfLatestToast());

		tapRow(sets, 0);
		menu(R.string.button_delete);
		// A set still used by a device is not deleted; the message names both the set and the
		// device.
		assertEquals("The command set Gate is used by the device Home and cannot be deleted.", dialogText(R.id.Message));
		confirm();

		tapRow(sets, 1);
		menu(R.string.button_delete);
		assertEquals(main.getString(R.string.message_confirm_delete), dialogText(R.id.Message));
		confirm();
		// The unused set Spare is gone and Gate stays.
		assertEquals(1, db.getAllSets().getCount());
		assertEquals(main.getString(R.string.message_item_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTakenNameIsRefusedAndTheNextSetStillSaves() {
		db.createCmdSet("Gate");
		EditActivity edit = start(EditActivity.class, new Intent(main, EditActivity.class).putExtra("NEW_CMDSET", true));
		type(edit, R.id.EditText1, "Gate");
		edit.findViewById(R.id.save).performClick();
		confirm();
		// A taken name gets an error dialog; confirming it leaves the form open for another name.
		assertEquals("Error!", dialogText(R.id.Title));
		confirm();
		type(edit, R.id.EditText1, "Alarm");
		edit.findViewById(R.id.save).performClick();
		confirm();
		assertTrue(edit.isFinishing());
		assertEquals(2, db.getAllSets().getCount());
	}

	@Test
	public void blankNameIsNotSaved() {
		EditActivity edit = start(EditActivity.class, new Intent(main, EditActivity.class).putExtra("NEW_CMDSET", true));
		// With a blank name, save shows a toast and asks for no confirmation.
		edit.findViewById(R.id.save).performClick();
		assertEquals(main.getString(R.string.message_blank_name), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getAllSets().getCount());
	}
}
