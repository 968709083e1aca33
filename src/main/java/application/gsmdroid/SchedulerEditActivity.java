/*
 * Edits one scheduled command's date, time and weekdays, either as a new schedule or as an
 * existing one passed in as the "msgInfo" parcel. onCreate picks the mode from the key of the
 * other extra and fills three read-only text fields. onClick opens date, time or weekday pickers
 * that write back into those fields. Saving goes through a confirm dialog that copies the fields
 * into the message, inserts or updates the database row, and sets the schedule's alarm through the
 * application's main context. The weekday chooser and the days text are kept in step through the
 * shared _selections array.
 */
package application.gsmdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import application.database.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class SchedulerEditActivity extends Activity implements View.OnClickListener {
    private Context context;
    private DatabaseHelper databaseHelper;
    private EditText txtDate,txtTime,txtDays;
    private Button button1,button2;
	/**
	 * Schedule being edited; its three schedule fields are overwritten from the text fields when a
	 * save is confirmed.
	 */
	private Message message;
    /**
     * Set by a failed insert or update and read by the error dialog's OK button, which keeps the
     * editor open while it is true and then clears it.
     */
    private boolean error = false;
    /**
     * Name of the extra other than "msgInfo", and its text picks the mode: one containing "ERROR"
     * shows only an error, one containing "UPDATE" edits an existing row, and one containing "NEW"
     * inserts on save.
     */
    private String key;
    
	public static final String EXTRA_UPDATE_SCHEDULE = "UPDATE_SCHEDULE";
	public static final String EXTRA_NEW_SCHEDULE = "NEW_SCHEDULE";
    public static final String EXTRA_ERROR = "ERROR";
    
	/**
	 * Ids for showDialog; onCreateDialog builds dialogs for ERROR, CONFIRM_SAVE, DELETING, INFO
	 * and MULTICHOICE.
	 */
	public static final int DIALOG_ERROR_ID = 1;
	public static final int DIALOG_CONFIRM_SAVE_ID = 2;
	public static final int DIALOG_CONFIRM_DELETE_ID = 3;
	public static final int DIALOG_DELETING_ID = 4;
	public static final int DIALOG_SAVING_ID = 5;
	public static final int DIALOG_INFO_ID = 6;
	public static final int DIALOG_SELECT_ID = 7;
	public static final int DIALOG_MULTICHOICE_ID = 8;

	/**
	 * Seed values for the date and time pickers, parsed from the text fields just before each
	 * picker opens; mMonth is zero-based like DatePicker's month.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	
	/**
	 * Weekday labels, loaded from resources in onCreate, and their ticks; index i of both matches
	 * character i of the seven-character days text, where '.' means that day is off.
	 */
	private String[] _options = { "", "","","","","","" };
    private boolean[] _selections = { false, false,false,false,false,false,false  };

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // The fields are opened by tapping rather than typing, so the soft keyboard is kept
        // hidden.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        _options[0] = getString(R.string.day1);
        _options[1] = getString(R.string.day2);
        _options[2] = getString(R.string.day3);
        _options[3] = getString(R.string.day4);
        _options[4] = getString(R.string.day5);
        _options[5] = getString(R.string.day6);
        _options[6] = getString(R.string.day7);

      // Get message from the Intent 
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	message = extras.getParcelable("msgInfo");
            Iterator<String> keys = extras.keySet().iterator();
            // Bundle key order is not fixed, so the first key is skipped when it is the message
            // itself and the next one is taken as the mode key; two extras are expected, the
            // message plus one mode flag.
            key = keys.next(); 
            if (key.equals("msgInfo")) key = keys.next();
            // Create database
            databaseHelper = new DatabaseHelper(this);  
            // In error mode no layout is set and the error extra's text is shown; because error is
            // still false, that dialog's OK button finishes the activity.
            if (key.contains(EXTRA_ERROR)) {
            	Bundle arg = new Bundle();
				arg.putString("message", extras.getString(key));
				showDialog(DIALOG_ERROR_ID,arg);
            }
            else {
            	setContentView(R.layout.edit_scheduler);

                txtDate = (EditText) findViewById(R.id.dateText);
                txtTime = (EditText) findViewById(R.id.timeText);
                txtDays = (EditText) findViewById(R.id.daysText);
                button1 = (Button) findViewById(R.id.save);
                button2 = (Button) findViewById(R.id.cancel);
                // With no key listener and no focus the fields are read-only, so a tap reaches
                // onClick and opens a picker instead.
                txtDate.setKeyListener(null);
                txtTime.setKeyListener(null);
                txtDays.setKeyListener(null);
                txtDate.setFocusable(false);
                txtTime.setFocusable(false);
                txtDays.setFocusable(false);
                
                txtDate.setOnClickListener(this);
                txtTime.setOnClickListener(this);
                txtDays.setOnClickListener(this);
                button1.setOnClickListener(this);
                button2.setOnClickListener(this);

                if ( key.contains("UPDATE") ) {
                	txtDate.setText(message.schedule_date);
                	txtTime.setText(message.schedule_time);
                	txtDays.setText(message.schedule_days);
                	// Any character other than '.' ticks that day, e.g. days "M.W...." ticks
                	// entries 0 and 2; the days text needs at least seven characters.
                	for(int i = 0; i < _options.length; i++) {
                		if (!message.schedule_days.substring(i, i+1).equals(".")) _selections[i] = true;
                	}
                }
                else { // establishing defaults
            		// A new schedule starts at the current date and time with no weekday ticked,
            		// in the dd/MM/yyyy and HH:mm forms that onClick parses back by position.
            		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            		SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
            		Date today = Calendar.getInstance().getTime(); 
            		txtDate.setText(df.format(today));  
            		txtTime.setText(tf.format(today));
            		txtDays.setText(".......");
                }
            }
        }
    }
    

    /**
     * Routes taps: the date and time fields open pickers seeded from their own text, and the days
     * field opens the weekday chooser. Save opens the confirmation only when checkDate accepts the
     * date and time, and Cancel closes without saving.
     */
    public void onClick(View v) {
    	if (v == txtDate) {
    		// Parsing goes by the fixed positions of dd/MM/yyyy: characters 6-9 are the year, 3-4
    		// the month (minus one for the picker's zero-based month) and 0-1 the day.
    		mYear = Integer.valueOf(txtDate.getText().toString().substring(6, 10));
    		mMonth = Integer.valueOf(txtDate.getText().toString().substring(3, 5))-1;
    		mDay = Integer.valueOf(txtDate.getText().toString().substring(0, 2));
    		DatePickerDialog dpd = new DatePickerDialog(this, android.R.style.Theme_Holo_Dialog, 
    				new DatePickerDialog.OnDateSetListener() {
	    		    public void onDateSet(DatePicker view, int year, 
	    		    		int monthOfYear, int dayOfMonth) {
	    		    		// Writes the choice back as dd/MM/yyyy with zero padding: day 7 gives
	    		    		// "07". Zero-based month 8 gives "09" while month 9 gives "10", which
	    		    		// is why the month test is > 8.
	    		    		txtDate.setText(new StringBuilder().append((dayOfMonth > 9) ? dayOfMonth: "0"+dayOfMonth)
			    				.append("/").append((monthOfYear > 8) ? monthOfYear + 1 : "0"+(monthOfYear + 1))
			    				.append("/").append(year).toString());
	    		    }
	    	    }
	    	 , mYear, mMonth, mDay);
            dpd.show();
        }
    	if (v == txtTime) {
    		// Reads HH:mm by position: the hour from characters 0-1, the minute from 3-4.
    		mHour = Integer.valueOf(txtTime.getText().toString().substring(0, 2));
    		mMinute = Integer.valueOf(txtTime.getText().toString().substring(3, 5));
    		TimePickerDialog tpd = new TimePickerDialog(this,android.R.style.Theme_Holo_Dialog, 
    				new TimePickerDialog.OnTimeSetListener() {
    		    public void onTimeSet(TimePicker view, 
    		    		int hourOfDay, int minute) {
    		    		// hourOfDay is 0-23 even though the picker shows a 12-hour clock, so the
    		    		// text stays in 24-hour HH:mm; minute 5 becomes "05".
    		    		txtTime.setText(new StringBuilder().append((hourOfDay > 9) ? hourOfDay: "0"+hourOfDay)
		    				.append(":").append((minute > 9) ? minute: "0"+minute).toString());
    		    }
    	    }
    	 , mHour, mMinute, false);
            tpd.show();
        }
    	if (v == txtDays) {
	            showDialog(DIALOG_MULTICHOICE_ID,null);
        }
    	else {
	        if (v.getId() == R.id.save) { 
	        	// checkDate belongs to the application's main context; when it returns false no
	        	// dialog opens here.
	        	if (GSMDroidApplication.MainContext.checkDate(txtDate.getText().toString(), txtTime.getText().toString())) {
	            	showDialog(DIALOG_CONFIRM_SAVE_ID, null);
	        	}
	        }
	        if (v.getId() == R.id.cancel) {
	        	finish();
	        }
    	}
    }
    
	/**
	 * Builds each dialog the first time showDialog asks for its id; the Activity keeps and reuses
	 * it afterwards, which is why the weekday chooser is removed on cancel so it is built anew.
	 */
	@Override
    protected Dialog onCreateDialog(int id, Bundle arg) {
        Dialog dialog;
        switch(id) {
        case DIALOG_CONFIRM_SAVE_ID:
            dialog = new CustomDialog.Builder(this)
    		.setCancelable(false)
            .setTitle(R.string.title_confirm_saving)
    		.setIcon(R.drawable.alert)
            .setMessage(R.string.message_confirm_saving)
    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				showDialog(DIALOG_SAVING_ID); 
    				
    				// The texts are copied into the message before the database call, so the alarm
    				// set below sees the edited values.
    				message.schedule_date = txtDate.getText().toString();
    				message.schedule_time = txtTime.getText().toString();
    				message.schedule_days = txtDays.getText().toString();

    				if (key.contains("NEW")) {
    					error  = !databaseHelper.insertSchedule(message.device_name, 
                				message.device_sim, message.command_set,
								message.command_name, message.command_text, 
                				message.schedule_date, message.schedule_time, message.schedule_days);	
                	    // Only a stored row is armed. The new row comes first in getAllSchedule, so the
                	    // alarm is armed under its own id.
                	    if (!error) {
                	        Cursor added = databaseHelper.getAllSchedule();
                	        if (added.moveToFirst()) message.schedule_id = added.getInt(added.getColumnIndex("_id"));
                	        added.close();
                	        GSMDroidApplication.MainContext.enableSchedule(getBaseContext(),message,true);
                	    }
    				}	
    				else {
                	 	// The update passes the edited texts, the unchanged enable flag and the
                	 	// row id.
                	 	error = !databaseHelper.updateSchedule(
                			txtDate.getText().toString(), txtTime.getText().toString(),txtDays.getText().toString(),
                			message.schedule_enable,message.schedule_id);
                	 	// An enabled schedule is switched off and on again with the edited message
                	 	// so its alarm follows the new date, time and days; a disabled one is only
                	 	// stored.
                	 	if (message.schedule_enable) {
                	 		GSMDroidApplication.MainContext.enableSchedule(getBaseContext(),message,false);
                	 		GSMDroidApplication.MainContext.enableSchedule(getBaseContext(),message,true);
                	 	}
                	}
                	// On failure the helper's last error is shown and error stays true, so that
                	// dialog's OK leaves the editor open for another try; on success the editor
                	// closes.
                	if (error) {
                    	Bundle arg = new Bundle();
        				arg.putString("message", databaseHelper.getLastError());
        				showDialog(DIALOG_ERROR_ID,arg);
                	}
	               	else {
	                	finish();
	                }
    			}
    		})
    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dismissDialog(DIALOG_CONFIRM_SAVE_ID);
    			}
    		}).create();
            break;
        case DIALOG_ERROR_ID: 
        	dialog = new CustomDialog.Builder(this)
    		.setCancelable(false)
            .setTitle("Error!")
    		.setIcon(R.drawable.error)
            .setMessage(arg.getString("message"))
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dismissDialog(DIALOG_ERROR_ID);
    				// A failed save keeps the editor open for another try.
    				if (!error) finish();
    				error = false;
    			}
    		})
    		.create();
            break;
        case DIALOG_DELETING_ID:
    		// Indeterminate, non-cancelable progress showing the deleting message.
    		ProgressDialog progressDialog;
            progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(R.string.message_deleting_item));
    		progressDialog.setCancelable(false);
    		progressDialog.setIndeterminate(true);
    		dialog = progressDialog;
    		break;
        case DIALOG_INFO_ID:
        	dialog = new CustomDialog.Builder(this)
    		.setCancelable(false)
            .setTitle("Info")
    		.setIcon(R.drawable.info)
            .setMessage(arg.getString("message"))
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dismissDialog(DIALOG_INFO_ID);
    			}
    		})
    		.create();
            break;
        case DIALOG_MULTICHOICE_ID: 
        	// The chooser opens with the current _selections as its ticks.
        	dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.title_chose_days)
            .setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
            .setPositiveButton("OK", new DialogInterface.OnClickListener()  {
            	public void onClick(DialogInterface dialog, int which) {
            		// Builds the seven-character days text from the first letter of each ticked
            		// day and '.' for the rest, e.g. only the first and third ticked gives
            		// "M.W....". dismissDialog keeps the dialog, whose ticks now match the text.
            		String checkedDays = "";
            		for(int i = 0; i < _options.length; i++) {
            			if (_selections[i]) checkedDays += _options[i].substring(0, 1);
            			else checkedDays += ".";
            		}
            		txtDays.setText(checkedDays);
            		dismissDialog(DIALOG_MULTICHOICE_ID);
            	}
            	
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				// Cancelled ticks are dropped: the choices go back to the days text, and the chooser
    				// is built again from them.
    				for(int i = 0; i < _options.length; i++) _selections[i] = txtDays.getText().charAt(i) != '.';
    				removeDialog(DIALOG_MULTICHOICE_ID);
    			}
    		}).create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
	/**
	 * Receives each tick; the AlertDialog already writes it into the checked array given to
	 * setMultiChoiceItems, so nothing more is done here.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
	    public void onClick(DialogInterface dialog, int clicked, boolean selected) {

        }
	    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
    	// databaseHelper is only created when the intent carried extras, hence the null check.
    	if (databaseHelper != null) {
    		databaseHelper.close();
    	}

}

}
