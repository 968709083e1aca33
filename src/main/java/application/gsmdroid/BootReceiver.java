/*
 * Re-arms schedules after the device boots. It walks every stored schedule row and passes each
 * enabled one straight to GSMDroidApplication.MainContext.enableSchedule, instead of going through
 * an activity as AlarmReceiver does. It relies on MainContext already being set when the broadcast
 * arrives.
 */
package application.gsmdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import application.database.DatabaseHelper;

public class BootReceiver extends BroadcastReceiver {
	private Message message;
	private DatabaseHelper databaseHelper;
	private Cursor c;
	private static String last_error;

	@Override
	public void onReceive(Context context, Intent intent) {
		// BOOT_COMPLETED received, reload schedulers
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			databaseHelper = new DatabaseHelper(context);
			c = databaseHelper.getAllSchedule();
			// A single Message is reused for every row, and each field is overwritten before
			// enableSchedule is called.
			message = new Message();

			while (c.moveToNext()) {
				message.device_sim = c.getString(c.getColumnIndex("sim"));
				message.device_name = c.getString(c.getColumnIndex("device"));
				message.command_name = c.getString(c.getColumnIndex("cmdname"));
				message.command_set = c.getString(c.getColumnIndex("cmdset"));
				message.command_text = c.getString(c.getColumnIndex("cmdtext"));
				message.schedule_id = c.getInt(c.getColumnIndex("_id"));
				message.schedule_date = c.getString(c.getColumnIndex("date"));
				message.schedule_time = c.getString(c.getColumnIndex("time"));
				message.schedule_days = c.getString(c.getColumnIndex("days"));
				// Any nonzero enable value counts as enabled; rows with zero are skipped.
				message.schedule_enable = (c.getInt(c.getColumnIndex("enable")) != 0);

				if (message.schedule_enable)
				{
					// enable scheduler
					GSMDroidApplication.MainContext.enableSchedule(context, message, true);
				}
			}

			c.close();

			if (databaseHelper != null) {
				databaseHelper.close();
			}
		}
	}

}
