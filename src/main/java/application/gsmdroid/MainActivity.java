/*
 * Works as both the splash-screen entry point and a headless dispatcher. When started with a
 * callmethod extra, it runs that one action (phone-state handling, sending a command, or arming a
 * schedule) and finishes at once; otherwise it shows the splash layout and, after a delay, opens
 * the device list through the password gate. Other screens use its public helpers for password
 * checks, sending, scheduling, database backup and import, and menu building. A send runs from
 * checkPassword through the permission dispatcher to sendMessage, then to sendSMS or an
 * ACTION_CALL intent. Call commands can also enable PhoneStateReceiver, so checkPhoneState can end
 * the call after a set number of seconds.
 */
package application.gsmdroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import application.database.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class MainActivity extends Activity {

    // Splash screen timer
    private static final int SPLASH_DURATION = 3000;
    // Menu ID (bit flags)
    public final static int MENUITEM_NEW = 1;
    public final static int MENUITEM_EDIT = 2;
    public final static int MENUITEM_DELETE = 4;
    public final static int MENUITEM_OPEN = 8;
    public final static int MENUITEM_SETTINGS = 16;
    public final static int MENUITEM_HELP = 32;
    public final static int MENUITEM_GROUP = 64;
    public final static int MENUITEM_SCHEDULER = 128;
    /**
     * This is the largest flag. A new flag must take the next power of two (512) and get its own
     * block in loadMenuItems, or it will overlap an existing bit.
     */
    public final static int MENUITEM_SEND = 256;
    // Broadcast var
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";
    /**
     * True when a command must go out without the confirmation dialog. It is set for every start
     * that carries extras and for CALL commands, and sendMessage resets it to false at its end.
     */
    private boolean skipdialog;
    /**
     * Holds the number of the last outgoing call as checkPhoneState saw it. The OFFHOOK branch
     * only acts when this string holds a comma after at least one character.
     */
    private String outgoingNumber;
    private BroadcastReceiver deliveryBroadcastReceiver;
    private BroadcastReceiver sendBroadcastReceiver;
    private DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skipdialog = false;
        // open database; sendSMS stores through it in every start, callmethod ones included
        databaseHelper = new DatabaseHelper(this);
        // Any extras at all count as a headless start, even when callmethod is missing and the
        // splash path runs afterwards.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Check what we have to do
            Message msgInfo = extras.getParcelable("msgInfo");
            String callmethod = extras.getString("callmethod");
            // Set before the dispatch so that sendMessage, reached through the dispatcher, never
            // shows its confirmation dialog for these starts.
            skipdialog = true;
            if (callmethod != null) {
                switch (callmethod) {
                    case "checkPhoneState":
                        Intent intent = extras.getParcelable("intent");
                        // A fresh instance has seen no NEW_OUTGOING_CALL yet. Priming the field
                        // with "0," puts the comma at index 1, which is greater than 0, so the
                        // first OFFHOOK is treated as an outgoing call.
                        outgoingNumber = "0,";
                        // The generated dispatcher calls checkPhoneState only once the needed
                        // permission is granted. This activity is passed both as the target and as
                        // the context.
                        MainActivityPermissionsDispatcher.checkPhoneStateWithCheck(this, this, intent);
                        break;
                    case "sendMessage":
                        MainActivityPermissionsDispatcher.sendMessageWithCheck(this, this, msgInfo);
                        break;
                    case "enableSchedule":
                        // Arms the alarm directly, with no permission check or password. The
                        // alarm's intent targets AlarmReceiver with the same msgInfo.
                        enableSchedule(this, msgInfo, true);
                        break;
                    default:
                        break;
                }
                // A callmethod start shows no splash and finishes right after dispatch. Work
                // posted for later, such as the kill-call timer or the SMS result receiver, runs
                // after this activity has finished.
                finish();
                return;
            }
        }

        // Reached only for a normal launch or when the extras carry no callmethod.
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.splash);

        // Set the main activity context
        GSMDroidApplication.setMainActivityContext(this);

        // Set the device list main activity
        final Intent i = new Intent(getApplicationContext(), DeviceListActivity.class);
        // The same intent is handed to checkPassword later, which starts it either directly or
        // after a successful login.
        i.putExtra("listDevice", true);

        final Handler handler = new Handler();
        String EXPIRED_DATE = "23/02/2116";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        Date currentDate = new Date();
        Date strDate = new Date();
        try {
            // If parsing fails, strDate keeps the time it was created. That time is not earlier
            // than currentDate, so the demo is not treated as expired.
            strDate = sdf.parse(EXPIRED_DATE);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A launch after the fixed expiry date changes the splash text, and the delayed task then
        // ends the whole process.
        boolean demoExpired = false;
        if (currentDate.after(strDate)) {
            demoExpired = true;
            ((TextView) findViewById(R.id.childname)).setText("DEMO SCADUTA!");
        }
        final boolean finalDemoExpired = demoExpired;
        // Runs on the main thread SPLASH_DURATION (3000 ms) after onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finalDemoExpired) {
                    finish();
                    // finish alone would leave the process alive. System.exit stops it, so the
                    // branches below never run once the demo has expired.
                    System.exit(0);
                }
                // When started with EXIT set to true, the activity closes instead of opening the
                // device list.
                if (getIntent().getBooleanExtra("EXIT", false)) {
                    finish();
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // Ask for the password if required, then open the device list
                    checkPassword(MainActivity.this, i);
                    // The SMS listener service starts only when storing is enabled. The send
                    // receiver in sendSMS checks the same flag before it writes to the database.
                    if (prefs.getBoolean("enableStoring", false)) {
                        startService(new Intent(MainActivity.this, SmsListner.class));
                    }
                }
            }
        }, SPLASH_DURATION);


    }

    private void Exit() {
        finish();
    }

    /**
     * Each time the activity comes back after being stopped, it asks whether to quit. Yes finishes
     * it; Cancel reopens the device list in list mode.
     */
    protected void onRestart() {
        super.onRestart();

        new CustomDialog.Builder(this)
                .setIcon(R.drawable.alert)
                .setTitle(R.string.title_confirm_exit)
                .setMessage(R.string.message_confirm_exit)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Exit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Set the device list main activity
                        Intent i = new Intent(getApplicationContext(), DeviceListActivity.class);
                        i.putExtra("listDevice", true);
                        startActivity(i);
                        dialog.dismiss();
                    }
                })
                .show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            databaseHelper.close();
        }
    }

    /**
     * When the app runs as a trial, shows a non-cancelable notice and returns true. Otherwise it
     * shows nothing and returns false, leaving the caller to decide what to block.
     */
    public boolean checkDemo(Activity c) {
        boolean result = false;
        if (GSMDroidApplication.trial) {
            CustomDialog.Builder builder = new CustomDialog.Builder(c);
            builder.setTitle(R.string.title_trial)
                    .setIcon(R.drawable.alert)
                    .setMessage(R.string.message_trial)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            CustomDialog alert = builder.create();
            alert.setOwnerActivity(c);
            alert.show();
            result = true;
        }
        return result;
    }

    /**
     * Gates opening a screen or sending a command. Three preference switches decide whether a
     * login dialog is needed; afterwards it either sends the msgInfo found in the intent's extras
     * or starts the intent.
     */
    public void checkPassword(final Context activityContext, final Intent newIntent) {

        // Check if the password is enabled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        final boolean security_opt1 = prefs.getBoolean("security_opt1", false);
        final boolean security_opt2 = prefs.getBoolean("security_opt2", false);
        final boolean security_opt3 = prefs.getBoolean("security_opt3", false);
        final String truePassword = prefs.getString("password", "");
        final Message msg;
        Bundle extras = newIntent.getExtras();
        // newIntent must name an explicit component. An implicit intent has no component here, and
        // getClassName would then be called on null.
        String intentClass = newIntent.getComponent().getClassName();
        if (extras != null) {
            msg = extras.getParcelable("msgInfo");
        } else {
            msg = null;
        }
        // Both the caller's class and the target class are matched with contains. For example, a
        // caller named PagerCommandListActivity also matches the CommandListActivity test, which
        // gives the same result here.
        String activityName = activityContext.getClass().getName();
        // Starts as true, so any caller and target pair not matched below opens without a
        // password.
        boolean skip = true;
        if (activityName.contains("MainActivity"))
            if (security_opt1) skip = false;
        if (intentClass.contains("Preferences"))
            if (security_opt2) skip = false;
        if (activityName.contains("PagerCommandListActivity"))
            if (security_opt3) skip = false;
        if (activityName.contains("CommandListActivity"))
            if (security_opt3) skip = false;
        if (intentClass.contains("SchedulerEditActivity"))
            if (security_opt3) skip = false;
        // A schedule editor's intent carries msgInfo too, but it is opened, not sent.
        final boolean send = msg != null && !intentClass.contains("SchedulerEditActivity");
        if (skip) {
            if (send) {
                // Sends are dispatched on the instance held in GSMDroidApplication.MainContext
                // rather than on the caller, so that instance's skipdialog state applies to them.
                MainActivityPermissionsDispatcher.sendMessageWithCheck(GSMDroidApplication.MainContext, activityContext, msg);
            } else {
                activityContext.startActivity(newIntent);
            }
        } else {
            // inizializzo un CustomDialog.Builder chiamato login
            final CustomDialog.Builder login = new CustomDialog.Builder(activityContext);
            login.setEditText().setCancelable(false)
                    .setTitle("Login")
                    .setIcon(R.drawable.lucchetto)
                    .setMessage(R.string.label_psw_enter)
                    .setTextFlag(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String strPassword = login.getEditText();
                            // A plain string comparison with the stored password preference. On a
                            // mismatch only the rejection alert is set and dismiss is not called.
                            if (strPassword.equals(truePassword)) {
                                if (send) {
                                    MainActivityPermissionsDispatcher.sendMessageWithCheck(GSMDroidApplication.MainContext, activityContext, msg);
                                } else {
                                    activityContext.startActivity(newIntent);
                                }
                                dialog.dismiss();
                            } else {
                                login.setAlert(R.string.message_password_rejected);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            d.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns true only when the date and time, in the forms dd/MM/yyyy and HH:mm, name a moment
     * after now. A past moment shows a toast and returns false.
     */
    public boolean checkDate(String date, String time) {
        boolean result = false;
        String dateString = date + " " + time;
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm");
        java.util.Date convertedDate = new Date();
        try {
            convertedDate = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (convertedDate.before(new Date())) {
            Toast.makeText(getBaseContext(),
                    R.string.message_invalid_time, Toast.LENGTH_SHORT).show();

        } else {
            result = true;
        }
        return result;
    }

    /**
     * Arms or cancels the alarm for msg. The PendingIntent is keyed by schedule_id, so enabling
     * the same id again with FLAG_CANCEL_CURRENT replaces the earlier alarm.
     */
    public void enableSchedule(Context context, Message msg, boolean enable) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent;
        if (enable) {
            // Dots are removed first, so a days string made only of dots counts as no days. An
            // empty result means a one-shot schedule; anything else means a daily repeat.
            String rDays = msg.schedule_days.replace(".", "");
            // Only one-shot schedules must lie in the future. A repeating schedule is armed even
            // when its start is already past.
            if (rDays.isEmpty() && !checkDate(msg.schedule_date, msg.schedule_time)) {
                return;
            }

            // Put Device Object in an Intent
            intent.putExtra("msgInfo", msg);
            // Set the alarm here.
            pendingIntent = PendingIntent.getBroadcast(context, msg.schedule_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            // Fields are cut at fixed positions, so schedule_date must be dd/MM/yyyy and
            // schedule_time HH:mm with leading zeros. For example, "09:05" gives hour 9 and minute
            // 5, while "9:05" makes Integer.valueOf fail on "9:".
            cal.set(Calendar.YEAR, Integer.valueOf(msg.schedule_date.substring(6, 10)));
            // Calendar months count from 0, hence the minus one: "03" becomes 2, which is March.
            cal.set(Calendar.MONTH, Integer.valueOf(msg.schedule_date.substring(3, 5)) - 1);
            cal.set(Calendar.DATE, Integer.valueOf(msg.schedule_date.substring(0, 2)));
            cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(msg.schedule_time.substring(0, 2)));
            cal.set(Calendar.MINUTE, Integer.valueOf(msg.schedule_time.substring(3, 5)));
            cal.set(Calendar.SECOND, 0);

            Toast.makeText(context, cal.getTime().toString(), Toast.LENGTH_SHORT).show();

            if (rDays.isEmpty()) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else {
                // The days listed do not change the alarm, only whether it repeats. It fires every
                // 24 hours from the first trigger time.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        } else {
            // Built with the same component and request code (schedule_id) as when enabling, so
            // cancel matches the armed alarm. Extras are not part of that match, so no msgInfo is
            // needed.
            pendingIntent = PendingIntent.getBroadcast(context, msg.schedule_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Turns a stored command into an action. SMS goes to sendSMS through the permission
     * dispatcher, while CALL and DTMF become ACTION_CALL intents. With enableConfirm on and
     * skipdialog off, a dialog first lets the user edit the text.
     */
    public void sendMessage(Context ctx, final Message msg) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.getPrefix(msg.device_name);
        if (databaseHelper != null) {
            databaseHelper.close();
        }
        // Stored on GSMDroidApplication. This is separate from this instance's outgoingNumber
        // field, which checkPhoneState tests.
        GSMDroidApplication.outgoingNumber = msg.device_sim;
        String killcalltime = settings.getString("killcalltime", "");
        // A non-SMS command with a kill-call delay set turns PhoneStateReceiver on.
        // checkPhoneState turns it off again at the off-hook of an outgoing call.
        if (msg.command_type != Message.SMS && !killcalltime.isEmpty()) {
            // Enable the receiver
            ComponentName receiver = new ComponentName(ctx, PhoneStateReceiver.class);
            PackageManager pm = ctx.getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        Intent intent = null;
        if (msg.command_type == Message.CALL) {
            // The trailing comma is kept in the dialed string. For DTMF the command text follows
            // it: sim 12345 and text 1# become "12345,1#". Uri.encode escapes ',' and '#' before
            // they enter the tel: URI.
            String phoneID = msg.device_sim + ",";
            intent = new Intent(Intent.ACTION_CALL,
                    Uri.parse(String.format("tel:%s", Uri.encode(phoneID))));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A CALL has no text to confirm, so it always skips the dialog. The flag is cleared
            // again at the end of this method.
            skipdialog = true;
        } else if (msg.command_type == Message.DTMF) {
            String phoneID = msg.device_sim + "," + msg.command_text;
            intent = new Intent(Intent.ACTION_CALL,
                    Uri.parse(String.format("tel:%s", Uri.encode(phoneID))));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Check if user want to check message before send
        boolean enableConfirm = prefs.getBoolean("enableConfirm", false);
        // intent stays null for SMS. Only the CALL and DTMF paths below start it.
        if (enableConfirm && !skipdialog) {
            final Intent finalIntent = intent;
            new CustomDialog.Builder(ctx).setCancelable(false)
                    .setIcon(R.drawable.info)
                    .setTitle(msg.device_name)
                    .setMessage(msg.command_name)
                    .setEditText(msg.command_text)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Preleva l'oggetto che ha lanciato l'evento
                            Dialog d = Dialog.class.cast(dialog);
                            // Lo utilizza per cercare la finestra di dialogo
                            // nella quale ha luogo l'evento
                            EditText etUsr;
                            // The dialog's field was filled with msg.command_text and may have
                            // been edited. The edited text replaces the command before sending.
                            etUsr = (EditText) d.findViewById(R.id.EditText);
                            String command = etUsr.getText().toString();
                            // An empty entry sends nothing, shows a toast and closes the dialog.
                            if (command.length() > 0) {
                                msg.command_text = command;
                                if (msg.command_type == Message.SMS) {
                                    MainActivityPermissionsDispatcher.sendSMSWithCheck(MainActivity.this, msg.device_sim, msg.command_text);
                                } else if (msg.command_type == Message.DTMF) {
                                    String phoneID = msg.device_sim + "," + msg.command_text;
                                    Intent intent = new Intent(Intent.ACTION_CALL,
                                            Uri.parse(String.format("tel:%s", Uri.encode(phoneID))));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Without CALL_PHONE the click returns at once: nothing is
                                    // dialed and cancel is not called.
                                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    startActivity(intent);
                                } else {
                                    startActivity(finalIntent);
                                }
                                dialog.cancel();
                            } else {
                                Toast.makeText(getBaseContext(),
                                        R.string.message_missing_part, Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                            }
                        }
                    })
                    .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
        } else {
            // Without confirmation, SMS goes through the dispatcher, and every other type starts
            // the intent built above.
            if (msg.command_type == Message.SMS) {
                MainActivityPermissionsDispatcher.sendSMSWithCheck(this, msg.device_sim, msg.command_text);
            } else {
                startActivity(intent);
            }
        }
        // Reset so that the next send from another screen shows the confirmation again, if it is
        // enabled.
        skipdialog = false;
    }

    /**
     * Sends msg as one text message to sim and reports the outcome through a one-shot receiver. On
     * success, that receiver also stores the message when enableStoring is on.
     */
    public void sendSMS(final String sim, final String msg) {

        PendingIntent ppSent = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);

        sendBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {

                // getResultCode is the code the SMS stack attached to the SENT broadcast. Codes
                // not listed here fall through with no toast.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        boolean storing = prefs.getBoolean("enableStoring", false);
                        if (storing) {
                            // Stored only on RESULT_OK, so failed sends are never saved.
                            databaseHelper.insertSms(sim, msg, new Date(), false);
                        }
                        Toast.makeText(getBaseContext(), R.string.message_sms_sent, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(getBaseContext(), R.string.message_generic_failure, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(getBaseContext(), R.string.message_radio_off, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(getBaseContext(), R.string.message_null_pdu, Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(getBaseContext(), R.string.message_no_service, Toast.LENGTH_SHORT).show();
                        break;
                }
                try {
                    // Unregisters from the application context, where the receiver was registered.
                    // The catch covers a receiver that has already been removed.
                    getApplicationContext().unregisterReceiver(this);
                } catch (IllegalArgumentException ignored) {
                    // Do nothing
                }
            }
        };
        // ---when the SMS has been sent---
        // Registered on the application context, which outlives an activity finished right after
        // sending; each receiver unregisters itself when its result comes.
        getApplicationContext().registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT));
        android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();
        // Only the sent report is requested; the delivery PendingIntent argument is null.
        smsManager.sendTextMessage(sim, null, msg, ppSent, null);
    }

    /**
     * Follows the call state from a PHONE_STATE or NEW_OUTGOING_CALL broadcast. An outgoing call
     * records the number. At OFFHOOK with a comma in the recorded number, it disables
     * PhoneStateReceiver and, if killcalltime is set, ends the call that many seconds later.
     */
    public void checkPhoneState(final Context context, Intent intent) {

        String TAG = "PhoneStateReceiver";
        // extract the phone number from the intent
        final String action = intent.getAction();
        if (action.equals("android.intent.action.PHONE_STATE")) {
            String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Log.d(TAG, "PhoneStateReceiver**Call State=" + phone_state);

            if (phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                Log.d(TAG, "PhoneStateReceiver**Idle");
            } else if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                Log.d(TAG, "PhoneStateReceiver**Incoming call " + phoneNumber);
            } else if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                Log.d(TAG, "PhoneStateReceiver **Offhook");
                // Check if the call is outgoing
                int idx = outgoingNumber.indexOf(",");
                if (idx > 0) {
                    // Disable the receiver
                    ComponentName receiver = new ComponentName(context, PhoneStateReceiver.class);
                    PackageManager pm = context.getPackageManager();
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    String killcalltime = prefs.getString("killcalltime", "");
                    if (!killcalltime.isEmpty()) {
                        // Posted, so the UI thread is not held while the call goes on.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                killCall(context);
                            }
                        }, Integer.valueOf(killcalltime) * 1000);
                    }
                }
            }
        } else if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
            outgoingNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
            Log.d(TAG, "PhoneStateReceiver **Outgoing call " + outgoingNumber);
        } else {
            Log.d(TAG, "PhoneStateReceiver **unexpected intent.action=" + action);
        }
    }

    /**
     * Ends the current call by reflection: it reaches TelephonyManager's hidden getITelephony and
     * calls endCall on the object it returns. Returns false if any step throws, such as a method
     * that is missing on this platform.
     */
    public boolean killCall(Context context) {
        boolean result = true;
        try {
            // Get the boring old TelephonyManager
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            // Get the getITelephony() method
            Class classTelephony = Class.forName(telephonyManager.getClass().getName());
            // getDeclaredMethod searches only the exact runtime class, not its superclasses, so
            // the method must be declared on that class.
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony
            Class telephonyInterfaceClass =
                    Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);

        } catch (Exception ex) { // Many things can go wrong with reflection calls
            result = false;
        }
        return result;
    }

    /**
     * Writes the app database file into backupPath/GsmDroid.backup as a single encrypted zip entry
     * using zip4j, creating the folder if needed. Success or failure is reported by a toast.
     */
    public void BackupDatabase(Context c, String backupPath) {
        final int BUFFER = 4096;
        ZipOutputStream zos = null;
        InputStream inStream = null;
        try {
            File outDir = new File(backupPath);
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            // The databases folder is found as a sibling of getFilesDir, under the app's data
            // directory.
            File menuFile = new File(GSMDroidApplication.getContext().getFilesDir().getParentFile().getPath()
                    + "/databases/GsmDroid.db");

            zos = new ZipOutputStream(new FileOutputStream(new File(outDir.getPath() + "/GsmDroid.backup")));

            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            // ImportDatabase uses the same fixed password, so the two must change together or old
            // backups will not extract.
            parameters.setPassword("donotopen");

            // The entry is taken from menuFile, and ImportDatabase extracts an entry named
            // GsmDroid.db, so the database file name ties the two methods together.
            zos.putNextEntry(menuFile, parameters);
            inStream = new FileInputStream(menuFile);
            byte[] readBuff = new byte[BUFFER];
            int readLen;
            // Copies in chunks of 4096 bytes; read returns -1 at end of file.
            while ((readLen = inStream.read(readBuff)) != -1) {
                zos.write(readBuff, 0, readLen);
            }
            zos.closeEntry();
            inStream.close();
            zos.finish();
            Toast.makeText(c, "Backup " + c.getString(R.string.message_backup_ok), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(c, "Backup " + c.getString(R.string.message_backup_ko), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } finally {
            // Closes the streams again here, which also covers an exception part-way through the
            // copy.
            if (null != zos) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != inStream) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Extracts GsmDroid.db from backupPath/GsmDroid.backup into the app's databases folder. The
     * password is set only when the archive reports encryption, and a missing backup file ends in
     * the failure toast.
     */
    public void ImportDatabase(Context c, String backupPath) {
        try {
            File outDir = new File(backupPath);
            if (!outDir.exists()) {
                outDir.mkdirs();
            }

            ZipFile zipFile = new ZipFile(outDir.getPath() + "/GsmDroid.backup");
            if (zipFile.isEncrypted()) {
                zipFile.setPassword("donotopen");
            }
            // Overwrites the database file in place in the same folder BackupDatabase reads from.
            zipFile.extractFile("GsmDroid.db", GSMDroidApplication.getContext().getFilesDir().getParentFile().getPath()
                    + "/databases/");
            Toast.makeText(c, "Import " + c.getString(R.string.message_backup_ok), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(c, "Import " + c.getString(R.string.message_backup_ko), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    // Load Menu Item
    public void loadMenuItems(CustomMenu mMenu, int action) {
        // action is an OR of MENUITEM_* flags. Items are always added in flag order, so
        // MENUITEM_SEND | MENUITEM_NEW (257) gives New, then Send.
        ArrayList<CustomMenuItem> menuItems = new ArrayList<>();

        if ((action & MENUITEM_NEW) > 0) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_new));
            cmi.setImageResourceId(R.drawable.ic_menu_compose);
            // The item id is the flag itself, so click handling can compare it with the same
            // constants.
            cmi.setId(MENUITEM_NEW);
            menuItems.add(cmi);
        }

        if ((action & MENUITEM_EDIT) > 0) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_edit));
            cmi.setImageResourceId(R.drawable.ic_menu_edit);
            cmi.setId(MENUITEM_EDIT);
            menuItems.add(cmi);
        }

        if ((action & MENUITEM_DELETE) > 0) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_delete));
            cmi.setImageResourceId(R.drawable.ic_menu_delete);
            cmi.setId(MENUITEM_DELETE);
            menuItems.add(cmi);
        }

        if ((action & MENUITEM_OPEN) > 0) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_open));
            cmi.setImageResourceId(R.drawable.ic_menu_archive);
            cmi.setId(MENUITEM_OPEN);
            menuItems.add(cmi);
        }

        if ((action & MENUITEM_SETTINGS) > 0) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_settings));
            cmi.setImageResourceId(android.R.drawable.ic_menu_preferences);
            cmi.setId(MENUITEM_SETTINGS);
            menuItems.add(cmi);
        }

        if ((action & MENUITEM_HELP) > 0) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_help));
            cmi.setImageResourceId(android.R.drawable.ic_menu_help);
            cmi.setId(MENUITEM_HELP);
            menuItems.add(cmi);
        }

        if ((action & MENUITEM_GROUP) > 0) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_group));
            cmi.setImageResourceId(R.drawable.ic_menu_group);
            cmi.setId(MENUITEM_GROUP);
            menuItems.add(cmi);
        }

        if ((action & MENUITEM_SCHEDULER) > 0) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_scheduler));
            cmi.setImageResourceId(R.drawable.ic_menu_timer);
            cmi.setId(MENUITEM_SCHEDULER);
            menuItems.add(cmi);
        }

        if ((action & MENUITEM_SEND) > 0) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getResources().getString(R.string.button_send));
            cmi.setImageResourceId(R.drawable.ic_menu_send);
            cmi.setId(MENUITEM_SEND);
            menuItems.add(cmi);
        }

        // Items are replaced only while the menu is hidden; a call made while it is showing leaves
        // the old items.
        if (!mMenu.isShowing()) {
            try {
                mMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                // Any failure from setMenuItems is shown to the user as an alert with the
                // exception message instead of being thrown.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }
}
