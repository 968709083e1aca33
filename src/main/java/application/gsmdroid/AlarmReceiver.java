/*
 * Handles two kinds of broadcast and hands the real work to the main activity, which it starts
 * with a "callmethod" extra naming the action and a "msgInfo" Message. On boot it reads every
 * stored schedule and asks the activity to re-enable each enabled one. On a timer broadcast
 * carrying "msgInfo" it asks the activity to send that command, unless a weekday mask leaves today
 * out. After firing, it disables a schedule that has no recurring days. A fresh DatabaseHelper is
 * opened per broadcast and closed before returning.
 */
package application.gsmdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import application.database.DatabaseHelper;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	private Message message;
	private DatabaseHelper databaseHelper;
	private Cursor c;
	private static String last_error;

	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, R.string.message_sms_sending, Toast.LENGTH_LONG).show();
		Bundle extras = intent.getExtras();

		databaseHelper = new DatabaseHelper(context);

		Intent activity = new Intent();

		// The build flavor picks which package's MainActivity is launched; with FLAVOR "full" the
		// second branch is taken.
		String flavor = BuildConfig.FLAVOR;
		if (flavor.equals("demo")) {
			activity.setClassName("application.gsmdroidtrial", "application.gsmdroidtrial.MainActivity");
		} else {
			activity.setClassName("application.gsmdroid", "application.gsmdroid.MainActivity");
		}

		// Required because the activity is started from a receiver's Context rather than from an
		// activity.
		activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// BOOT_COMPLETED received, reload schedulers
		if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			c = databaseHelper.getAllSchedule();
			// One Message object is reused and overwritten for every row in the loop below.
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
				// The enable column is an integer, and any nonzero value counts as enabled.
				message.schedule_enable = (c.getInt(c.getColumnIndex("enable")) != 0);

				if (message.schedule_enable)
				{
					// enable scheduler
					activity.putExtra("callmethod", "enableSchedule");
					activity.putExtra("msgInfo", message);
					context.startActivity(activity);
				}
			}
			c.close();
		}

		// timer event
		if(extras != null && extras.containsKey("msgInfo")){

			message = extras.getParcelable("msgInfo");
			c = databaseHelper.getAllSchedule();

			//get the current day
			Calendar calendar = Calendar.getInstance();
			// In the days string, '.' marks an unselected day, so stripping the dots leaves only
			// the selected days; an empty result means a one-off schedule.
			String rDays = message.schedule_days.replace(".", "");

			// if day of the week is selected -> is the current day active?
			if (!rDays.isEmpty() && message.schedule_days.charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1) == '.') {
				c.close();
				databaseHelper.close();
				return;
			}

			activity.putExtra("callmethod", "sendMessage");
			activity.putExtra("msgInfo", message);
			context.startActivity(activity);

			// if the schedulers contains no recurring days disable it
			if (rDays.isEmpty()) {
				// A one-off schedule is written back unchanged except that enable becomes false,
				// so it does not fire again.
				databaseHelper.updateSchedule(message.schedule_date, message.schedule_time, message.schedule_days, false,
						message.schedule_id);
			}

			Toast.makeText(context, R.string.message_sms_sending, Toast.LENGTH_SHORT).show();
			c.close();
		}

		if (databaseHelper != null) {
			databaseHelper.close();
		}
	}

}
