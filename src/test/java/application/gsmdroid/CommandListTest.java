/*
 * Opens CommandListActivity on the command set Gate in update mode and checks how commands and
 * groups are created, edited, reordered and deleted through EditActivity. Each form is filled by
 * typing and saved with save; back then brings the list to the front again so it shows the change.
 * names reads the set straight from the database in its stored order.
 */
package application.gsmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 3: the commands of a set, opened for editing. */
public class CommandListTest extends AppTest {
	private ActivityController<CommandListActivity> c;
	private CommandListActivity list;

	@Before
	public void openSet() {
		db.createCmdSet("Gate");
		Message set = new Message();
		set.command_set = "Gate";
		c = controller(CommandListActivity.class, new Intent(main, CommandListActivity.class)
				.putExtra("msgInfo", set).putExtra("UPDATE_COMMAND", true));
		list = c.get();
	}

	private void back() {
		// The lifecycle round trip of leaving the list and coming back, as when EditActivity
		// closes, so that later taps see the rows saved meanwhile.
		c.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
	}

	private String names() {
		StringBuilder s = new StringBuilder();
		Cursor all = db.getAllCommands("Gate");
		while (all.moveToNext()) s.append(all.getString(all.getColumnIndex("name"))).append(all.getInt(all.getColumnIndex("cmd_type"))).append(' ');
		return s.toString().trim();
	}

	private EditActivity save(EditActivity edit) {
		// Save asks for confirmation, which confirm answers.
		edit.findViewById(R.id.save).performClick();
		confirm();
		return edit;
	}

	@Test
	public void newGroupEditMoveAndDelete() {
		menu(R.string.button_new);
		EditActivity edit = follow(list, EditActivity.class);
		type(edit, R.id.EditText1, "Open");
		type(edit, R.id.EditText2, "#OPEN");
		save(edit);
		menu(R.string.button_group);
		edit = follow(list, EditActivity.class);
		// A group has no command type to choose.
		assertEquals(View.GONE, edit.findViewById(R.id.CommandType).getVisibility());
		type(edit, R.id.EditText1, "Lights");
		save(edit);
		assertEquals("Open0 Lights3", names());
		back();

		tapRow(list, 1);
		// button1 moves the selected row up: Lights, at row 1, comes first.
		list.findViewById(R.id.button1).performClick();
		assertEquals("Lights3 Open0", names());
		menu(R.string.button_edit);
		// Editing a group starts the form flagged with UPDATE_COMMAND_GROUP.
		assertTrue(nextStarted(list).getBooleanExtra("UPDATE_COMMAND_GROUP", false));

		tapRow(list, 1);
		menu(R.string.button_edit);
		edit = follow(list, EditActivity.class);
		assertEquals("#OPEN", text(edit, R.id.EditText2));
		type(edit, R.id.EditText1, "Opened");
		save(edit);
		assertEquals("Lights3 Opened0", names());
		back();

		tapRow(list, 0);
		// button2 moves the selected row down.
		list.findViewById(R.id.button2).performClick();
		assertEquals("Opened0 Lights3", names());
		tapRow(list, 1);
		menu(R.string.button_delete);
		confirm();
		assertEquals("Opened0", names());
	}

	@Test
	public void dtmfKeepsItsCharactersAndCallHasNoText() {
		menu(R.string.button_new);
		EditActivity edit = follow(list, EditActivity.class);
		type(edit, R.id.EditText1, "Tone");
		edit.findViewById(R.id.RadioButton2).performClick();
		EditText text = edit.findViewById(R.id.EditText2);
		// While the second type is chosen only DTMF characters pass, so x and the lower-case e are
		// dropped.
		for (String key : new String[] {"1", "x", "#", "A", "e"}) text.append(key);
		assertEquals("1#A", text.getText().toString());
		save(edit);

		menu(R.string.button_new);
		edit = follow(list, EditActivity.class);
		type(edit, R.id.EditText1, "Ring");
		type(edit, R.id.EditText2, "left over");
		edit.findViewById(R.id.RadioButton3).performClick();
		// The third type hides the text field, and the text typed earlier is stored empty.
		assertEquals(View.GONE, edit.findViewById(R.id.EditText2).getVisibility());
		save(edit);
		Cursor all = db.getAllCommands("Gate");
		all.moveToPosition(1);
		assertEquals("", all.getString(all.getColumnIndex("cmd_text")));
		assertEquals("Tone1 Ring2", names());

		menu(R.string.button_new);
		edit = follow(list, EditActivity.class);
		edit.findViewById(R.id.RadioButton2).performClick();
		edit.findViewById(R.id.RadioButton1).performClick();
		type(edit, R.id.EditText2, "open");
		// Going back to the first type lifts the DTMF filter, so lower-case text is kept.
		assertEquals("open", text(edit, R.id.EditText2));
	}

	@Test
	public void deleteModeAsksThenDeletes() {
		db.insertCommand("Gate", "Open", "#OPEN", Message.SMS);
		Message open = new Message();
		open.command_set = "Gate";
		open.command_name = "Open";
		// With DELETE_COMMAND the form opens straight into the delete confirmation; confirming
		// deletes the command and finishes the form.
		EditActivity delete = start(EditActivity.class, new Intent(main, EditActivity.class).putExtra("msgInfo", open).putExtra("DELETE_COMMAND", true));
		assertEquals(main.getString(R.string.message_confirm_delete), dialogText(R.id.Message));
		confirm();
		assertEquals("", names());
		assertTrue(delete.isFinishing());
	}

	@Test
	public void backWarnsWhenCommandsComeBeforeTheFirstGroup() {
		db.insertCommand("Gate", "Open", "#OPEN", Message.SMS);
		db.insertCommand("Gate", "Lights", "", Message.GROUP);
		// Open comes before the first group, so back shows a warning and the list stays open.
		list.onBackPressed();
		assertEquals(main.getString(R.string.title_hidden_commands), dialogText(R.id.Title));
		assertFalse(list.isFinishing());

		// With no command ahead of the group, back finishes the list.
		db.deleteCommand("Gate", "Open");
		list.onBackPressed();
		assertTrue(list.isFinishing());
	}
}
