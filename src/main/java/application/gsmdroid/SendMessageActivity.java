/*
 * Sends one SMS command, taken from the Message parcel passed as "msgInfo", to a device's SIM
 * number. When the "enableConfirm" preference is off, onCreate sends at once; otherwise it shows a
 * dialog with the command text open for editing, and onClick sends it. sendSMS registers a
 * receiver for the "sent" broadcast that reports the result in a toast, stores the message if
 * "enableStoring" is on, and finishes the activity. onStop unregisters that receiver and onDestroy
 * closes the database.
 */
package application.gsmdroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.database.DatabaseHelper;

import java.util.Date;

public class SendMessageActivity extends Activity implements View.OnClickListener
{
	private Context context;
	private TextView DevName, CmdName, AlertText;
	private EditText CmdText;
	private Button button1, button2;
	private ImageView icon;
	private LinearLayout ButtonLayout;
	private Bundle extras;
	private Message message;
	private DatabaseHelper databaseHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this;
		
		databaseHelper = new DatabaseHelper(SendMessageActivity.this);
		extras = getIntent().getExtras();
		// The parcel supplies the device name, SIM number, command name and command text used in
		// both paths below.
		message = extras.getParcelable("msgInfo");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The preference defaults to false, so without the setting the SMS goes out immediately
		// and no layout is ever set.
		boolean doconfirm = settings.getBoolean("enableConfirm", false);
		if(doconfirm == false)
		{	
			// Both the SIM number and the command text must be non-empty; otherwise a toast is
			// shown, nothing is sent and the activity closes.
			if (message.device_sim.length() > 0 && message.command_text.length() > 0)
			{
				// In this path the activity stays open with no content view until the sent
				// broadcast arrives and its receiver calls finish.
				sendSMS(message.device_sim, message.command_text);
				Toast.makeText(getBaseContext(), getResources().getString(R.string.message_sms_sending)+ "... '" + message.command_name + "'", Toast.LENGTH_SHORT).show();
			}	
			else
			{
				Toast.makeText(getBaseContext(), R.string.message_missing_part, Toast.LENGTH_SHORT).show();
				// Nothing is sent and no layout is set, so the activity closes here.
				finish();
			}
		}
		else
		{
			setContentView(R.layout.custom_dialog);
			DevName = (TextView)findViewById(R.id.Title);
			CmdName = (TextView)findViewById(R.id.Message);
			AlertText = (TextView)findViewById(R.id.AlertText);
			CmdText = (EditText)findViewById(R.id.EditText);
			ButtonLayout = (LinearLayout)findViewById(R.id.ButtonLayout);
			DevName.setText(message.device_name);
			CmdName.setText(message.command_name);
			CmdText.setText(message.command_text);
			AlertText.setVisibility(View.GONE);
			icon = (ImageView)findViewById(R.id.Icon);
			icon.setImageResource(R.drawable.mail);
			button1 = (Button)findViewById(R.id.ok);
			button2 = (Button)findViewById(R.id.cancel);
			button1.setText(R.string.button_send);
			button2.setText(R.string.button_cancel);
			button1.setOnClickListener(this);
			button2.setOnClickListener(this);
		}
	}

	/**
	 * OnClick listener for the send confirmation dialog
	 */
	public void onClick(View v)
	{
		if (v.getId() == R.id.ok) 
		{
			// The text comes from the edit field rather than message.command_text, so any edits
			// the user made are what gets sent.
			String command = CmdText.getText().toString();
			if (message.device_sim.length() > 0 && command.length() > 0)
			{
				sendSMS(message.device_sim, command);
				// Hiding the buttons and field prevents a second send and leaves the dialog as a
				// status display until the sent receiver closes it.
				ButtonLayout.setVisibility(View.GONE);
				CmdText.setVisibility(View.GONE);
				CmdName.setText(getResources().getString(R.string.message_sms_sending)+ "... '" + message.command_name + "'");
			}
			else
			{
				Toast.makeText(getBaseContext(), R.string.message_missing_part, Toast.LENGTH_SHORT).show();
				this.finish();
			}
		}
		else if(v.getId() == R.id.cancel) 
			this.finish();
	}
	
	String SENT = "SMS_SENT";
	String DELIVERED = "SMS_DELIVERED";
	private BroadcastReceiver deliveryBroadcastReceiver = null;
	private BroadcastReceiver sendBroadcastReceiver = null;
	
	/**
	 * Sends sms 
	 * 
	 * @param sim Sim number
	 * @param msg Sms text
	 */
    public void sendSMS(final String sim, final String msg)
    {    	
        // The broadcast carries only the "SMS_SENT" action, so the receiver below matches it by
        // that action alone.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
        
        // The receiver is kept in a field so onStop can unregister it; each call to sendSMS
        // replaces the field with a new receiver.
        sendBroadcastReceiver = new BroadcastReceiver()
        {   
            @Override
            public void onReceive(Context arg0, Intent arg1)
            {      
        		// The result code is the one SmsManager sets when it fires sentPI; codes not
        		// listed show no toast but still reach finish.
        		switch (getResultCode()) 
                { 
                case Activity.RESULT_OK:
                	// Save messages to database
                	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            		// Storing is off by default. The final false passed to insertSms is the flag
            		// SmsListner passes as true for received texts.
            		boolean dostore = settings.getBoolean("enableStoring", false);            		
            		if(dostore == true)
            		{
            			//insert message into database
            			databaseHelper.insertSms(sim, msg, new Date(), false);
                	}
                    
                	Toast.makeText(getBaseContext(), R.string.message_sms_sent, Toast.LENGTH_SHORT).show();
                    break; 
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE: 
                	Toast.makeText(getBaseContext(), R.string.message_generic_failure, Toast.LENGTH_SHORT).show();
                    break; 
                case SmsManager.RESULT_ERROR_NO_SERVICE: 
                	Toast.makeText(getBaseContext(), R.string.message_no_service, Toast.LENGTH_SHORT).show();
                    break; 
                case SmsManager.RESULT_ERROR_NULL_PDU: 
                	Toast.makeText(getBaseContext(), R.string.message_null_pdu, Toast.LENGTH_SHORT).show();
                    break; 
                case SmsManager.RESULT_ERROR_RADIO_OFF: 
                	Toast.makeText(getBaseContext(), R.string.message_radio_off, Toast.LENGTH_SHORT).show();
                    break; 
                }
        		// This runs for every result code, so the activity closes when the first sent
        		// report arrives.
        		finish();
            } 
        }; 
        registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT));
        
        SmsManager sms = SmsManager.getDefault();
        // A null service-centre address uses the default one, and the null delivery intent means
        // no delivery report is requested.
        sms.sendTextMessage(sim, null, msg, sentPI, null);  
    }
    
	@Override 
	protected void onDestroy() 
	{ 	
		super.onDestroy();
		if (databaseHelper != null) 
			databaseHelper.close();
	} 
	
	@Override 
	protected void onStop() 
	{ 
		try 
		{
			// This throws IllegalArgumentException if sendSMS never ran, for example after the
			// missing-part path, so the exception is caught and ignored.
			unregisterReceiver(sendBroadcastReceiver);
		} 
		catch (IllegalArgumentException e) 
		{
			//receiver not registered
		} 
		super.onStop();
	} 
}
