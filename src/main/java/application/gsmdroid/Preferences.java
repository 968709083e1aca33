/*
 * Shows the app's settings screen, inflated from an XML preference resource, and wires click
 * handlers onto its entries. Some handlers open other list or edit activities; others open one of
 * three managed dialogs by id, and most are gated by checkDemo on the application's MainContext.
 * onCreateDialog builds those dialogs around the device's storage paths (backup and import) or the
 * stored killcalltime value. The import dialog's row clicks and its Yes button share the
 * importpath field. Leaving with the back button starts or stops the SmsListner service to match
 * the stored enableStoring flag.
 */
package application.gsmdroid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import application.database.StorageUtils;

import java.util.List;

public class Preferences extends PreferenceActivity {
	
	/**
	 * Reloaded from the default shared preferences inside handlers and in onBackPressed, so it
	 * always reflects the values just written by the preference screen.
	 */
	private SharedPreferences settings;
	/**
	 * Storage path chosen in the import dialog: set when the dialog is built and on each row
	 * click, then read by its Yes button.
	 */
	private String importpath;
	
	/**
	 * Dialog ids passed to showDialog and dismissDialog and switched on in onCreateDialog; they
	 * must stay distinct.
	 */
	static final public int DIALOG_BACKUP_ID = 1;
	static final public int DIALOG_CONFIRM_IMPORT_ID = 2;
	static final public int DIALOG_SETKILLCALL_ID = 3;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before the findPreference calls below, which look up keys in the hierarchy this
		// inflates.
		addPreferencesFromResource(R.xml.preferences);
          
		final CheckBoxPreference enableStoring = (CheckBoxPreference) findPreference("enableStoring");
		enableStoring.setOnPreferenceClickListener (new OnPreferenceClickListener() 
        {
        	public boolean onPreferenceClick(Preference preference) 
            {
        		// A checkbox preference has already toggled and stored its new value when this
        		// listener runs, so true here means the user has just turned storing on; if
        		// checkDemo returns true, the box is unchecked again.
        		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        		if (settings.getBoolean("enableStoring", false))
        			if(GSMDroidApplication.MainContext.checkDemo(Preferences.this)) enableStoring.setChecked(false);

            	// Returning true marks the click as handled; every handler here does this whether
            	// or not it acted.
            	return true;
            }
        });
        
        final CheckBoxPreference enableConfirm = (CheckBoxPreference) findPreference("enableConfirm");
        enableConfirm.setOnPreferenceClickListener (new OnPreferenceClickListener() 
        {
        	public boolean onPreferenceClick(Preference preference) 
            {
        		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            	return true;
            }
        });
        
        final Preference setKillCall = findPreference("setKillCall");
        setKillCall.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	public boolean onPreferenceClick(Preference preference)
        	{
        		// The kill-call dialog opens only when checkDemo returns false.
        		if(!GSMDroidApplication.MainContext.checkDemo(Preferences.this))  showDialog(DIALOG_SETKILLCALL_ID);
        		return true;
        	}
        });
        
        final Preference backupDatabase = findPreference("backupDatabase");
        backupDatabase.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	public boolean onPreferenceClick(Preference preference)
        	{
        		if(!GSMDroidApplication.MainContext.checkDemo(Preferences.this))
        		{
					showDialog(DIALOG_BACKUP_ID);
        		}
        		return true;
        	}
        });
        
        final Preference importDatabase = findPreference("importDatabase");
        importDatabase.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	public boolean onPreferenceClick(Preference preference)
        	{
        		if(!GSMDroidApplication.MainContext.checkDemo(Preferences.this))
        		{
        			showDialog(DIALOG_CONFIRM_IMPORT_ID);
        		}
        		return true;
        	}
        });
        
        final Preference commandSetPref = findPreference("commandSetPref");
        commandSetPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	public boolean onPreferenceClick(Preference preference)
        	{
        		Intent intent = new Intent(getApplicationContext(),
        				CommandSetListActivity.class);
        		// Opens the command-set list with the boolean extra command_set set to true.
        		intent.putExtra("command_set",true);
        		startActivity(intent);
        		return true;
        	}
        });
        
        final Preference devicesPref = findPreference("devicePref");
        devicesPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	public boolean onPreferenceClick(Preference preference)
        	{
        		Intent intent = new Intent(getApplicationContext(),
        				DeviceListActivity.class);
        		// Opens the device list with the boolean extra editDevice set to true.
        		intent.putExtra("editDevice",true);
        		startActivity(intent);
        		return true;
        	}
        });
        
        final Preference securityPref = findPreference("securityPref");
        securityPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	public boolean onPreferenceClick(Preference preference)
        	{
        		if(!GSMDroidApplication.MainContext.checkDemo(Preferences.this))
        		{
        			Intent intent = new Intent(getApplicationContext(),
        					EditActivity.class);
        			// Reached only when checkDemo returns false; opens EditActivity with the
        			// boolean extra SET_PASSWORD set to true.
        			intent.putExtra("SET_PASSWORD",true);
        			startActivity(intent);
        		}
        		return true;
        	}
        });
        
        final Preference schedulerPref = findPreference("schedulerPref");
        schedulerPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
        	public boolean onPreferenceClick(Preference preference)
        	{
        		if(!GSMDroidApplication.MainContext.checkDemo(Preferences.this))
        		{
        			Intent intent = new Intent(getApplicationContext(),
        					SchedulerListActivity.class);
        			startActivity(intent);
        		}
        		return true;
        	}
        });
        
		
	}
	
	@Override
    public void onBackPressed() {
		// The service is synced with the stored flag only on a back press: true starts SmsListner,
		// false stops it, then the activity finishes as usual.
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	boolean storing = settings.getBoolean("enableStoring", false);
    	if (storing) startService(new Intent(this, SmsListner.class));
    	else stopService(new Intent(this, SmsListner.class));
        super.onBackPressed();
    }
	
	/**
	 * The activity calls this only the first time each id is shown and reuses the dialog after
	 * dismissDialog, so the storage list and the killcalltime text are captured once, on first
	 * display.
	 */
	protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        // options holds each storage path in list order, so a row index maps straight to a path;
        // an empty list gives an empty array and a dialog with no rows.
        List<StorageUtils.StorageInfo> myList = StorageUtils.getStorageList();
        final String[] options = new String[myList.size()];
        int index = 0;     
        for(StorageUtils.StorageInfo s : myList) options[index++] = s.path;
        switch (id) {
            case DIALOG_BACKUP_ID:
            	dialog = new CustomDialog.Builder(this)
            	.setTitle(R.string.title_storage_devices)
                .setItems(options, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		// The tapped path goes through the permissions dispatcher, which runs the
                		// backup on MainContext for that path.
                		MainActivityPermissionsDispatcher.BackupDatabaseWithCheck(GSMDroidApplication.MainContext,Preferences.this, options[which]);
                		dismissDialog(DIALOG_BACKUP_ID);
                	}
                })
                .setCancelable(true)
                .create();	
                break;
            case DIALOG_CONFIRM_IMPORT_ID:
            	// The first storage is preselected, so it is the path until a row is clicked.
            	if (options.length > 0) importpath = options[0];
            	 dialog = new CustomDialog.Builder(this)
            	 	.setCancelable(false)
            	 	.setIcon(R.drawable.alert)
            		.setTitle(R.string.title_confirm_import)
            		.setMessage(R.string.message_confirm_import)
            		.setAlertTxt(R.string.message_restart_app)
            		.setCancelable(false)
                	.setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	importpath = options[which];
                	}})
            		.setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {
            				// With no storage rows, importpath keeps whatever value it had before,
            				// null if it was never set.
            				GSMDroidApplication.MainContext.ImportDatabase(Preferences.this, importpath);
            				dismissDialog(DIALOG_CONFIRM_IMPORT_ID);
            				// Restart the app so the imported database is loaded
            				Intent mStartActivity = getBaseContext().getPackageManager()
       					     .getLaunchIntentForPackage(getBaseContext().getPackageName());
       					     // The launch intent for this package, with CLEAR_TOP, brings the
       					     // app's entry activity forward and clears the activities above it.
       					     mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       					     startActivity(mStartActivity);
            			}
            	      })
            	 	.setNegativeButton("Annulla", new DialogInterface.OnClickListener () {
            	
            			public void onClick(DialogInterface dialog, int which) {  
            				dismissDialog(DIALOG_CONFIRM_IMPORT_ID);
            		   	}
            	    })
            	 	.create();
            	 break;
            case DIALOG_SETKILLCALL_ID:
            	// This local copy shadows the field and is captured by the Yes handler below.
            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        		// The empty default leaves the input box blank when no time has been stored yet.
        		String killcalltime = settings.getString("killcalltime", "");
        		dialog = new CustomDialog.Builder(this)
    			 	.setCancelable(false)
    			 	.setIcon(R.drawable.info)
    			 	.setTitle(R.string.title_setkillcall)
    			 	.setMessage(R.string.message_setkillcall)
    			 	.setAlertTxt(R.string.message_killcallalert)
    			 	.setEditText(killcalltime)
    			 	.setTextFlag(InputType.TYPE_CLASS_NUMBER)
    			 	.setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int id) {
                			// Reads the dialog's input box by its id; commit writes the text
                			// synchronously before the dialog is dismissed.
                			EditText etUsr= (EditText)((Dialog) dialog).findViewById(R.id.EditText);
                			SharedPreferences.Editor editor = settings.edit();
                			editor.putString("killcalltime", etUsr.getText().toString());
                			editor.commit();
                			dismissDialog(DIALOG_SETKILLCALL_ID); 
                		}
    				})
    			 	.setNegativeButton("Annulla", new DialogInterface.OnClickListener () {
    			
                		public void onClick(DialogInterface dialog, int which) {  
                			dismissDialog(DIALOG_SETKILLCALL_ID);
                    	}
                	})
    			 	.create();
    		 break;
            default:
            	// Unknown ids produce no dialog.
            	return null;
        }
        return dialog;

    }
}
