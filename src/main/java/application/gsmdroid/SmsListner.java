package application.gsmdroid;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SmsMessage;
import android.widget.Toast;

import application.database.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Service that stores incoming SMS from known contacts as received messages and keeps one
 * notification with a running count.
 */
@SuppressLint("InlinedApi")
public class SmsListner extends Service
{
	NotificationCompat.Builder mBuilder;
	Notification note;
	Intent notifyIntent;
	Intent deleteIntent;
	private NotificationManager notificationManager;
	SimpleDateFormat dateFormat;
	private Date timestamp;
	private int numMessages = 0;
	private DatabaseHelper databaseHelper;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * OnCreate Register broadcast receivers
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED"); //intercept received message
		filter.addAction("android.intent.action.PHONE_STATE"); //intercept phone state changes
		// The high priority places this receiver ahead of others for the ordered SMS_RECEIVED
		// broadcast, so abortBroadcast can withhold the message from them.
		filter.setPriority(1000);
		registerReceiver(receiver, filter);

		databaseHelper = new DatabaseHelper(this);
		
		// Messaging
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		notifyIntent = new Intent(this, SmsListActivity.class);
		// Dismissing the notification starts this service again, and onStartCommand then resets
		// the count, so the next notification shows (1).
		deleteIntent = new Intent(this, SmsListner.class);
		deleteIntent.setAction("DELETE_ACTION");

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = getResources().getString(R.string.message_sms_notification);
		long when = System.currentTimeMillis();
		note = new Notification(icon, tickerText, when);
		mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.sms)
		        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher))
		        .setContentTitle(getResources().getString(R.string.app_name));
	}

	/**
	 * OnDestroy Called by the system to notify a Service that it is no longer
	 * used and is being removed. Unregisters the receiver and closes the
	 * database.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(receiver);
		if (databaseHelper != null) 
			databaseHelper.close();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start resets the count and the earliest time. START_NOT_STICKY means the system
		// does not restart the service after killing it.
		numMessages = 0;
		timestamp = new Date();
		
		return START_NOT_STICKY;
	}

	/**
	 * Handles incoming sms from known contacts: stores them and shows a notification.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get event type
			String action = intent.getAction();
			if (action.equals("android.provider.Telephony.SMS_RECEIVED")) //incoming sms
			{
				Bundle bundle = intent.getExtras();
				if (bundle != null) 
				{
					// A long SMS arrives as several PDUs, and each one is stored and notified on
					// its own.
					Object[] pdus = (Object[])bundle.get("pdus");
					String messageBody = "";
					SmsMessage[] msgs = new SmsMessage[pdus.length];
					for (int i=0; i<msgs.length; i++) 
					{
						//Get message and store into database
						msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
						String senderNumber = msgs[i].getOriginatingAddress();
						String[] snameInfo = {"", senderNumber};
						
						// The row is stored under snameInfo[1] as locateContact leaves it.
						if(databaseHelper.locateContact(snameInfo)) //contact found
						{	
							// block the message broadcast
							abortBroadcast();  
							messageBody = msgs[i].getMessageBody().toString();
							Date Msgtimestamp = new Date(msgs[i].getTimestampMillis());
							databaseHelper.insertSms(snameInfo[1], messageBody, Msgtimestamp, true);
							// keep the oldest message time since the service was started
							if(Msgtimestamp.before(timestamp))
								timestamp = Msgtimestamp;
								
							// The date is formatted as yyyy-MM-dd HH:mm:ss and passed as "DATE",
							// so the list opened from the notification starts at the earliest
							// message since the service started.
							createNotification(dateFormat.format(timestamp));
						}
						else //contact not found
							return;
					}
					// Only the body of the last stored PDU is shown.
					Toast.makeText(context, messageBody, Toast.LENGTH_SHORT).show();
				}                     
			}
			else if(action.equals("android.intent.action.PHONE_STATE") == true) //phone state change
			{
			}
		}
	};

	public void createNotification(String timestamp) 
	{
		// The same intent object is reused for every notification, and FLAG_UPDATE_CURRENT hands
		// its new date to the existing pending intent, so the old date is replaced.
		notifyIntent.removeExtra("DATE");
		notifyIntent.putExtra("DATE", timestamp);
		
		// The stack builder object will contain an artificial back stack for the
		// started Activity.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(SmsListActivity.class);
				 
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(notifyIntent);
		
		// The counter is incremented before it is shown, so the first message reads (1).
		mBuilder.setContentText(getResources().getString(R.string.message_sms_notification) + " (" + ++numMessages + ")")
        .setTicker(getResources().getString(R.string.message_sms_notification))
		        .setContentIntent(PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT))
		        .setDeleteIntent(PendingIntent.getService(this, 0, deleteIntent, 0));
		mBuilder.setNumber(numMessages)
		        .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			
		// The fixed id 1 makes each new message replace the previous notification instead of
		// adding one.
		notificationManager.notify(1, mBuilder.build());
	}
}
