/*
 * Exercises scheduling a stored command: the editor's pickers, the schedule list, alarms firing
 * and re-arming at boot. Each test starts with one command set holding an SMS command, a device
 * using it with prefix PIN, and granted call and SMS permissions. Schedules are then made through
 * the screens or inserted straight into db. Alarms are read back from the shadow alarm manager
 * through the Message each pending intent carries, and rows are read back by id from the schedule
 * cursor. Assertions can therefore compare both the stored row and the set of armed alarms.
 */
package application.gsmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import application.database.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 9: a command scheduled, listed, fired and re-armed at boot. */
public class ScheduleTest extends AppTest {
	/**
	 * The date one day ahead in the dd/MM/yyyy form the rows use, so a schedule on it is in the
	 * future whatever hour the tests run; it is computed once when the class loads.
	 */
	private static final String TOMORROW = new SimpleDateFormat("dd/MM/yyyy").format(System.currentTimeMillis() + 86400000L);

	@Before
	public void device() {
		db.createCmdSet("Gate");
		db.insertCommand("Gate", "Open", "#OPEN", Message.SMS);
		db.insertDevice("Home", "555", "Gate", "PIN");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
		// Cleared so that a null last-sent check later in a test means nothing was sent during
		// that test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
	}

	/** Each alarm's schedule id, and whether it repeats. */
	private List<String> armed() {
		List<String> ids = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			Message m = shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("msgInfo");
			// An alarm repeating at INTERVAL_DAY is labelled daily and any other is labelled once,
			// so schedule 1 with days marked reads "1 daily".
			ids.add(m.schedule_id + (alarm.interval == AlarmManager.INTERVAL_DAY ? " daily" : " once"));
		}
		// Sorting makes the joined string independent of the order in which the shadow lists its
		// alarms.
		java.util.Collections.sort(ids);
		return ids;
	}

	/** Taps the command, then Scheduler, on the device's command list. */
	private CommandListActivity scheduler() {
		Message home = new Message();
		// Only device, number and set are filled in; the command itself is chosen by tapping its
		// row.
		home.putcmd("Home", "555", "Gate", "", "", 0);
		CommandListActivity list = start(CommandListActivity.class, new Intent(main, CommandListActivity.class).putExtra("msgInfo", home));
		tapRow(list, 0);
		menu(R.string.button_scheduler);
		return list;
	}

	private SchedulerEditActivity newSchedule() {
		return follow(scheduler(), SchedulerEditActivity.class);
	}

	/** Arms the schedule's alarm as the app does, then lets it go off. */
	private void fire(int id) throws PendingIntent.CanceledException {
		// Arming goes through the activity's own enableSchedule, so the alarm holds the same
		// Message extra the app sets; sending the next alarm's pending intent then stands in for
		// it going off.
		main.enableSchedule(main, row(id), true);
		alarms().getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
	}

	private void press(AlertDialog picker) {
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void save(SchedulerEditActivity edit) {
		edit.findViewById(R.id.save).performClick();
		// Saving asks for confirmation, and the row is only written once that dialog is accepted.
		confirm();
	}

	private Message row(int id) {
		// Walks every schedule row and rebuilds a Message from the one with the given id,
		// returning null when none matches; enable is stored as an int, where any non-zero value
		// means enabled.
		Cursor c = db.getAllSchedule();
		while (c.moveToNext()) {
			if (c.getInt(c.getColumnIndex("_id")) == id) {
				return new Message(c.getString(c.getColumnIndex("device")), c.getString(c.getColumnIndex("sim")), c.getString(c.getColumnIndex("cmdset")),
						c.getString(c.getColumnIndex("cmdname")), c.getString(c.getColumnIndex("cmdtext")), 0, id, c.getString(c.getColumnIndex("date")),
						c.getString(c.getColumnIndex("time")), c.getString(c.getColumnIndex("days")), c.getInt(c.getColumnIndex("enable")) != 0);
			}
		}
		return null;
	}

	@Test
	public void pickersSetTheScheduleAndSavingArmsItsAlarm() {
		SchedulerEditActivity edit = newSchedule();
		// A new schedule starts with no days marked, shown as seven dots.
		assertEquals(".......", text(edit, R.id.daysText));
		edit.findViewById(R.id.dateText).performClick();
		DatePickerDialog date = (DatePickerDialog) dialog();
		// Months are zero-based here, so 2031, 0, 5 is shown as 05/01/2031.
		date.updateDate(2031, 0, 5);
		press(date);
		assertEquals("05/01/2031", text(edit, R.id.dateText));
		edit.findViewById(R.id.timeText).performClick();
		TimePickerDialog time = (TimePickerDialog) dialog();
		time.updateTime(7, 5);
		press(time);
		assertEquals("07:05", text(edit, R.id.timeText));
		edit.findViewById(R.id.daysText).performClick();
		AlertDialog days = (AlertDialog) dialog();
		// Items 1 and 3 mark the second and fourth letters, turning "......." into ".M.W...".
		shadowOf(days.getListView()).performItemClick(1);
		shadowOf(days.getListView()).performItemClick(3);
		press(days);
		assertEquals(".M.W...", text(edit, R.id.daysText));
		save(edit);

		Message saved = row(1);
		// The stored command text is the device prefix PIN followed by the command #OPEN.
		assertEquals("05/01/2031 07:05 .M.W... PIN#OPEN", saved.schedule_date + " " + saved.schedule_time + " " + saved.schedule_days + " " + saved.command_text);
		// Because days are marked, the single alarm repeats daily.
		assertEquals("[1 daily]", armed().toString());
	}

	@Test
	public void eachNewScheduleKeepsItsOwnAlarmAndAPastOneIsRefused() {
		SchedulerEditActivity edit = newSchedule();
		// A date in the past is refused with a toast, and no row is written.
		type(edit, R.id.dateText, "01/01/2020");
		edit.findViewById(R.id.save).performClick();
		assertEquals(main.getString(R.string.message_invalid_time), ShadowToast.getTextOfLatestToast());
		assertNull(row(1));

		type(edit, R.id.dateText, TOMORROW);
		save(edit);
		edit = newSchedule();
		type(edit, R.id.dateText, TOMORROW);
		save(edit);
		// Two saves give two rows, and each keeps its own one-shot alarm rather than the second
		// replacing the first.
		assertEquals("[1 once, 2 once]", armed().toString());
	}

	@Test
	public void theListEnablesEditsAndDeletes() {
		db.insertSchedule("Home", "555", "Gate", "Open", "PIN#OPEN", TOMORROW, "10:00", ".......");
		// Row 2 is dated in the past, to check below that it cannot be enabled.
		db.insertSchedule("Home", "555", "Gate", "Open", "PIN#OPEN", "01/01/2020", "10:00", ".......");
		Intent scheduler = fromSettings("schedulerPref");
		assertEquals(SchedulerListActivity.class.getName(), scheduler.getComponent().getClassName());
		SchedulerListActivity list = start(SchedulerListActivity.class, scheduler);
		ListView rows = list.findViewById(android.R.id.list);
		// populateItems lays out the rows so getChildAt can reach them; the past row is shown
		// first here, so child 1 is schedule 1.
		shadowOf(rows).populateItems();
		assertEquals(TOMORROW, ((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.date)).getText().toString());

		CheckBox tomorrow = rows.getChildAt(1).findViewById(R.id.enable);
		// Clearing the box disables the row and cancels its alarm; checking it again re-enables
		// the row and re-arms it.
		tomorrow.performClick();
		assertFalse(row(1).schedule_enable);
		assertEquals("[]", armed().toString());
		tomorrow.performClick();
		assertTrue(row(1).schedule_enable);
		assertEquals("[1 once]", armed().toString());
		CheckBox past = rows.getChildAt(0).findViewById(R.id.enable);
		// Row 2 is disabled and its box cleared so that the click below is an attempt to enable
		// it.
		db.enableSchedule(false, 2);
		past.setChecked(false);
		past.performClick();
		// Enabling a past schedule is refused with a toast, and the box is put back unchecked.
		assertEquals(main.getString(R.string.message_invalid_time), ShadowToast.getTextOfLatestToast());
		assertFalse(past.isChecked());

		// With no row tapped yet, Edit only shows the no-selection toast.
		menu(R.string.button_edit);
		assertEquals(main.getString(R.string.message_no_selection), ShadowToast.getTextOfLatestToast());
		tapRow(list, 1);
		menu(R.string.button_edit);
		SchedulerEditActivity edit = follow(list, SchedulerEditActivity.class);
		assertEquals("10:00", text(edit, R.id.timeText));
		type(edit, R.id.timeText, "11:30");
		save(edit);
		assertEquals("11:30", row(1).schedule_time);
		// Saving an edit of an enabled row still leaves exactly one alarm for it.
		assertEquals("[1 once]", armed().toString());

		tapRow(list, 1);
		menu(R.string.button_delete);
		confirm();
		assertNull(row(1));
		// Deleting the row also cancels its alarm.
		assertEquals("[]", armed().toString());
	}

	@Test
	public void theRightPasswordOpensTheScheduleEditor() {
		// With option 3 the scheduler is reached only after the password, and the checks below
		// show nothing is sent on the way.
		setPref("security_opt3", true);
		setPref("password", "1234");
		CommandListActivity list = scheduler();
		((EditText) dialog().findViewById(R.id.EditText)).setText("1234");
		confirm();
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		follow(list, SchedulerEditActivity.class);
	}

	@Test
	public void aSecondDeleteWithNoRowTappedAsksForOne() {
		db.insertSchedule("Home", "555", "Gate", "Open", "PIN#OPEN", TOMORROW, "10:00", ".......");
		SchedulerListActivity list = start(SchedulerListActivity.class, fromSettings("schedulerPref"));
		tapRow(list, 0);
		menu(R.string.button_delete);
		confirm();
		// The confirmed delete leaves no selected row, so the second delete has nothing to act on.
		menu(R.string.button_delete);
		assertEquals(main.getString(R.string.message_no_selection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editKeepsAClearedBoxCleared() {
		db.insertSchedule("Home", "555", "Gate", "Open", "PIN#OPEN", TOMORROW, "10:00", ".......");
		SchedulerListActivity list = start(SchedulerListActivity.class, fromSettings("schedulerPref"));
		ListView rows = list.findViewById(android.R.id.list);
		shadowOf(rows).populateItems();
		// The box is cleared before editing, and saving must keep the row disabled and unarmed.
		rows.getChildAt(0).findViewById(R.id.enable).performClick();
		tapRow(list, 0);
		menu(R.string.button_edit);
		save(follow(list, SchedulerEditActivity.class));
		assertFalse(row(1).schedule_enable);
		assertEquals("[]", armed().toString());
	}

	@Test
	public void aFiredOneOffSendsItsSmsAndIsDisabled() throws Exception {
		setPref("enableStoring", true);
		db.insertSchedule("Home", "555", "Gate", "Open", "PIN#OPEN", TOMORROW, "10:00", ".......");
		// A fired schedule with no days starts the activity with callmethod sendMessage and
		// disables its row.
		fire(1);
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("sendMessage", send.getStringExtra("callmethod"));
		assertFalse(row(1).schedule_enable);

		// Handling that intent sends the SMS, and reporting RESULT_OK on its sent intent archives
		// it because storing is on.
		start(MainActivity.class, send);
		assertEquals("555", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("PIN#OPEN", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		ShadowLooper.idleMainLooper();
		assertEquals(1, db.getAllSms(DatabaseHelper.FILTER_CONTACT, "555").getCount());
	}

	@Test
	public void aRepeatingScheduleFiresOnlyOnItsDays() throws Exception {
		char[] days = ".......".toCharArray();
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus one indexes the days
		// string; on a Tuesday today is 2 and tomorrow's index is (2 + 1) % 7 = 3, the W slot.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		days[(today + 1) % 7] = 'X';
		db.insertSchedule("Home", "555", "Gate", "Open", "PIN#OPEN", TOMORROW, "10:00", new String(days));
		// Only tomorrow is marked, so firing today starts nothing.
		fire(1);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		days[today] = 'X';
		// Marking today too and re-enabling makes the next firing send, and a repeating row stays
		// enabled afterwards.
		db.updateSchedule(TOMORROW, "10:00", new String(days), true, 1);
		fire(1);
		assertEquals("sendMessage", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("callmethod"));
		assertTrue(row(1).schedule_enable);
	}

	@Test
	public void bootRearmsTheEnabledSchedules() {
		db.insertSchedule("Home", "555", "Gate", "Open", "PIN#OPEN", TOMORROW, "10:00", ".......");
		db.insertSchedule("Home", "555", "Gate", "Open", "PIN#OPEN", TOMORROW, "11:00", ".......");
		db.enableSchedule(false, 2);
		// The boot broadcast leads to a single enableSchedule request, not one per row, as the
		// second null check confirms.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Intent rearm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("enableSchedule", rearm.getStringExtra("callmethod"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		start(MainActivity.class, rearm);
		// Handling that request arms only the enabled row 1.
		assertEquals("[1 once]", armed().toString());
	}
}
