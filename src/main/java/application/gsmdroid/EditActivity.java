/*
 * Runs one add, edit or delete screen, chosen by the single extra key that comes with the
 * "msgInfo" parcel. An error key, or a device request while no command sets exist, opens only the
 * error dialog. A delete key opens only the delete confirmation. Every other key fills the shared
 * edit layout, relabelling and hiding views for its mode. The key is matched by substrings such as
 * "DEVICE", "CMDSET", "COMMAND", "GROUP", "NEW" and "UPDATE", once at setup and again when saving
 * or deleting. A save goes from the save button through a confirmation dialog to DatabaseHelper,
 * and the error flag decides whether the error dialog closes the screen.
 */
package application.gsmdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import application.database.DatabaseHelper;

import java.util.Iterator;
import java.util.regex.Matcher;

/**
 * The edit activity for GSM-Droid
 */
public class EditActivity extends Activity implements View.OnClickListener
{
	private Spinner CmdSetList;
	private LinearLayout SecurityLevel;
	private LinearLayout CommandType;
	private LinearLayout OnlyForDevices;
	private EditText EditText1;
	private EditText EditText2;
	private EditText EditText3;
	private TextView TextView1;
	private TextView TextView2;
	private TextView TextView3;
	private TextView WarningText;
	private TextView TextView5;
	private RadioButton RadioButton1;
	private RadioButton RadioButton2;
	private RadioButton RadioButton3;
	private CheckBox CheckBox1;
	private CheckBox CheckBox2;
	private CheckBox CheckBox3;
	private Resources res;
	private DatabaseHelper databaseHelper;
	/**
	 * Cursor over all command sets, managed by the activity. It feeds the device spinner, and its
	 * count decides the empty-list error and the help dialogs.
	 */
	private Cursor c;
	private SharedPreferences settings;
	private String[] options;
	private boolean[] selections;
	/**
	 * Name of the extra that selects the mode. It is tested by substring everywhere below, never
	 * compared whole except against "msgInfo".
	 */
	private String key;
	/**
	 * Item being edited or deleted, read from the "msgInfo" parcel. Its fields give the old values
	 * for updates and the WHERE arguments, and it is null when the parcel is absent.
	 */
	private Message message;
	/**
	 * Set when a save or delete reports failure. The error dialog's OK button reads it to choose
	 * between finishing and keeping the form open, then resets it.
	 */
	private boolean error = false;
	/**
	 * Type stored for a new or updated command. The radio listeners change it, and group mode
	 * fixes it to GROUP.
	 */
	private int cmd_type = Message.SMS;

	public static final int DIALOG_ERROR_ID = 1;
	public static final int DIALOG_CONFIRM_SAVE_ID = 2;
	public static final int DIALOG_CONFIRM_DELETE_ID = 3;
	public static final int DIALOG_DELETING_ID = 4;
	public static final int DIALOG_SAVING_ID = 5;
	public static final int DIALOG_INFO_ID = 6;
	public static final int DIALOG_SELECT_ID = 7;
	/**
	 * Extra names a caller passes. Only their substrings matter: "UPDATE_COMMAND_GROUP", for
	 * example, takes the command branch, then the group branch, then the update branch.
	 */
	public static final String EXTRA_NEW_COMMAND = "NEW_COMMAND";
	public static final String EXTRA_DELETE_COMMAND = "DELETE_COMMAND";
	public static final String EXTRA_UPDATE_COMMAND = "UPDATE_COMMAND";
	public static final String EXTRA_NEW_DEVICE = "NEW_DEVICE";
	public static final String EXTRA_DELETE_DEVICE = "DELETE_DEVICE";
	public static final String EXTRA_UPDATE_DEVICE = "UPDATE_DEVICE";
	public static final String EXTRA_NEW_CMDSET = "NEW_CMDSET";
	public static final String EXTRA_UPDATE_CMDSET = "UPDATE_CMDSET";
	public static final String EXTRA_DELETE_CMDSET = "DELETE_CMDSET";
	public static final String EXTRA_ERROR = "ERROR";
	public static final String EXTRA_SET_PASSWORD = "SET_PASSWORD";
	public static final String EXTRA_NEW_COMMAND_GROUP = "NEW_COMMAND_GROUP";
	public static final String EXTRA_UPDATE_COMMAND_GROUP = "UPDATE_COMMAND_GROUP";
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The form opens with the soft keyboard hidden until a field is tapped.
		getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Bundle extras = getIntent().getExtras();
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (extras != null) {
			message  = extras.getParcelable("msgInfo");
			Iterator<String> Keys = extras.keySet().iterator();
			// Takes the first key and, if it is "msgInfo", the next one, because Bundle key order
			// is not fixed. The extras must therefore hold exactly one key besides "msgInfo".
			key = Keys.next();
			if (key.equals("msgInfo")) {
				key = Keys.next();
			}
			databaseHelper = new DatabaseHelper(this);
			res = getResources();
			// All sets are queried before the mode is chosen, since the device check below and
			// several form modes need the count.
			c = databaseHelper.getAllSets();
			startManagingCursor(c);
			// A device form needs a command set to pick from, so with none stored only the error
			// dialog opens, and its OK finishes the screen. This also catches device deletes.
			if (key.contains("DEVICE") && c.getCount() == 0 ) {
				Bundle arg = new Bundle();
				arg.putString("message", res.getString(R.string.message_cmdset_list_empty));
				showDialog(DIALOG_ERROR_ID, arg);
			} else if (key.contains(EXTRA_ERROR)) {
				Bundle arg = new Bundle();
				arg.putString("message", extras.getString(key));
				showDialog(DIALOG_ERROR_ID, arg);
			} else if (key.contains("DELETE")) { 
				showDialog(DIALOG_CONFIRM_DELETE_ID, null);
			} else {
			
				setContentView(R.layout.edit);
		
				TextView1 = (TextView) findViewById(R.id.TextView1);
				TextView2 = (TextView) findViewById(R.id.TextView2);
				TextView3 = (TextView) findViewById(R.id.TextView3);
				WarningText = (TextView) findViewById(R.id.TextView4);
				TextView5 = (TextView) findViewById(R.id.TextView5);
		
				EditText1 = (EditText) findViewById(R.id.EditText1);
				EditText2 = (EditText) findViewById(R.id.EditText2);
				EditText3 = (EditText) findViewById(R.id.EditText3);
		
				Button button2 = (Button) findViewById(R.id.save);
				Button button3 = (Button) findViewById(R.id.cancel);
				button2.setOnClickListener(this);
				button3.setOnClickListener(this);
		
				CmdSetList = (Spinner) findViewById(R.id.CmdSetList);
				CheckBox1 = (CheckBox) findViewById(R.id.CheckBox1);
				CheckBox2 = (CheckBox) findViewById(R.id.CheckBox2);
				CheckBox3 = (CheckBox) findViewById(R.id.CheckBox3);
		
				RadioButton1 = (RadioButton) findViewById(R.id.RadioButton1);
				RadioButton2 = (RadioButton) findViewById(R.id.RadioButton2);
				RadioButton3 = (RadioButton) findViewById(R.id.RadioButton3);
		
				SecurityLevel = (LinearLayout) findViewById(R.id.SecurityLevel);
				CommandType = (LinearLayout) findViewById(R.id.CommandType);
				OnlyForDevices = (LinearLayout) findViewById(R.id.OnlyForDevices);
		
				RadioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Switching back to SMS clears the text and drops any DTMF filter and
						// hint, leaving plain text input.
						if (isChecked) {
							cmd_type = Message.SMS;
							EditText2.setText("");
							EditText2.setInputType(InputType.TYPE_CLASS_TEXT);
							EditText2.setFilters(new InputFilter[0]);
							EditText2.setHint("");
						}
					}
				});
		
				RadioButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							cmd_type = Message.DTMF;
							EditText2.setText("");
							EditText2.setHint(res.getString(R.string.hint_dtmf_text));
							EditText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							// accepts 0-9, A-D, *, #, ',' and ';'
							InputFilter filter = new InputFilter() { 
								@Override
								public CharSequence filter(CharSequence source, int start, int end, 
										Spanned dest, int dstart, int dend) { 
									// Returning "" drops the whole inserted chunk when any
									// character in it is outside the accepted set, while null
									// keeps it. Typing "5" passes, but pasting "12X" inserts
									// nothing at all.
									if (source != "") {
										String acceptedCharacters = "1234567890ABCD,*#;";
										for (int k = start; k < end; k++) {
											if (!acceptedCharacters.contains(String.valueOf(source.charAt(k)))) {
												return "";
											}
										}
									}
									return null; 
								}
							};
							EditText2.setFilters(new InputFilter[] { filter });
						}
					}
				});
		
				// A call carries no command text, so the text field and its label are hidden while
				// it is checked.
				RadioButton3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						int i = isChecked ? View.GONE: View.VISIBLE;
						EditText2.setVisibility(i);
						TextView2.setVisibility(i);
						if (isChecked) cmd_type = Message.CALL;
					}
				});
		
				CheckBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking the third option forces the second on. Unchecking it leaves the
						// second as it is.
						if (isChecked) { 
							CheckBox2.setChecked(true);
						};
					}
				});
		
				if (key.contains("DEVICE")) {
					TextView1.setText(res.getString(R.string.label_device_name)); 
					TextView2.setText(res.getString(R.string.label_device_Id));
					EditText2.setInputType(InputType.TYPE_CLASS_PHONE);
					SecurityLevel.setVisibility(View.GONE);
					// The spinner shows the "name" column of the set cursor, so each selected item
					// is a cursor row that the save handler reads back.
					SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					                                R.layout.spinner_item, 
					                                c,
					                                new String[] {"name"},
					                                new int[] { android.R.id.text1});		
					CmdSetList.setAdapter(adapter);
					if (key.contains("UPDATE")) {
						EditText1.setText(message.device_name);
						EditText2.setText(message.device_sim);
						// Selects the device's current set by its row position in the cursor, then
						// loads the stored prefix by device name.
						CmdSetList.setSelection(databaseHelper.indexOf(c, "name", message.command_set));
						EditText3.setText(databaseHelper.getPrefix(message.device_name));
					}
		
				} else if (key.contains("CMDSET")) {
					TextView1.setText(res.getString(R.string.label_cmdset_name));
					TextView2.setVisibility(View.GONE);
					EditText2.setVisibility(View.GONE);
					EditText3.setVisibility(View.GONE);
					TextView3.setVisibility(View.GONE);
					OnlyForDevices.setVisibility(View.GONE);
					CmdSetList.setVisibility(View.GONE);
					SecurityLevel.setVisibility(View.GONE);
		
					// With no sets yet, a help dialog explains how to create one, and the form
					// stays usable behind it.
					if (c.getCount() == 0) {
						LayoutInflater factory = LayoutInflater.from(this);
						final View help = factory.inflate(
								R.layout.help, null);
						TextView HelpText = (TextView) help.findViewById(R.id.textView);
						HelpText.setText(res.getString(R.string.message_cmdset_instruction));
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setView(help);
						alert.show();
					}
		
					if (key.contains("UPDATE")) {
						EditText1.setText(message.command_set);
					}
				}  else if (key.contains("COMMAND")) {
					CmdSetList.setVisibility(View.GONE);
					SecurityLevel.setVisibility(View.GONE);
					OnlyForDevices.setVisibility(View.GONE);
					if (key.contains("GROUP")) {
						TextView1.setText(res.getString(R.string.label_cmdgroup_name));
						TextView2.setVisibility(View.GONE);
						TextView3.setVisibility(View.GONE);
						EditText2.setVisibility(View.GONE);
						EditText3.setVisibility(View.GONE);
						CommandType.setVisibility(View.GONE);	
						// Groups have no text or type input, so their type is fixed.
						cmd_type = Message.GROUP;
						// Group mode shows the same command-set help when no sets exist.
						if (c.getCount() == 0) {
							LayoutInflater factory = LayoutInflater.from(this);
							final View help = factory.inflate(
									R.layout.help, null);
							TextView HelpText = (TextView) help.findViewById(R.id.textView);
							HelpText.setText(res.getString(R.string.message_cmdset_instruction));
							AlertDialog.Builder alert = new AlertDialog.Builder(this);
							alert.setView(help);
							alert.show();
						}
		
					} else {
						TextView1.setText(res.getString(R.string.label_command_name));
						TextView2.setText(res.getString(R.string.label_command_text));
						TextView3.setText(res.getString(R.string.label_command_type));
						// Plain commands show the type radios. With none touched, cmd_type keeps
						// its SMS default.
						CommandType.setVisibility(View.VISIBLE);	
					}
		
					if (key.contains("UPDATE")) {
						// setChecked fires the radio listeners, which clear EditText2, so the
						// stored text must be set after this switch. A button already checked
						// fires nothing, hence the explicit input type for SMS.
						switch (message.command_type) {
						case Message.SMS:
							RadioButton1.setChecked(true);
							EditText2.setInputType(InputType.TYPE_CLASS_TEXT);
							break;
						case Message.DTMF:
							RadioButton2.setChecked(true);
							break;
						case Message.CALL:
							RadioButton3.setChecked(true);
							break;
						}
						EditText1.setText(message.command_name);
						EditText2.setText(message.command_text);
					}
				} else if (key.contains("PASSWORD")) {
					settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					TextView1.setText(res.getString(R.string.label_new_password));
					TextView2.setText(res.getString(R.string.label_psw_confirm));
					TextView3.setText(res.getString(R.string.label_security_level));
					CmdSetList.setVisibility(View.GONE);
					TextView5.setVisibility(View.GONE);
					EditText3.setVisibility(View.GONE);
					EditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					EditText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					EditText1.setHint(R.string.hint_psw_enter);
					EditText2.setHint(R.string.hint_psw_confirm);
					
					// An empty stored password leaves both fields blank so their hints show.
					// Otherwise both are prefilled, so saving unchanged passes the match check.
					if (!settings.getString("password", "").equals("")) {
						EditText1.setText(settings.getString("password", ""));
						EditText2.setText(settings.getString("password", ""));
					}
		
					// The three security options come from the same preference keys that onClick
					// writes.
					CheckBox1.setChecked(settings.getBoolean("security_opt1", false));
					CheckBox2.setChecked(settings.getBoolean("security_opt2", false));
					CheckBox3.setChecked(settings.getBoolean("security_opt3", false));
					
				} else {
					// A key matching no mode closes the screen at once.
					finish();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			// A blank first field is rejected in every mode, since it holds the name or the new
			// password.
			if (EditText1.getText().toString().length() == 0) {
				Toast.makeText(getBaseContext(), R.string.message_blank_name, Toast.LENGTH_SHORT).show();
				
			} else {
				// Every other form mode hides SecurityLevel, so this branch runs only for the
				// password screen. It stores the settings at once, before the confirmation dialog.
				// Confirming then matches no database branch and just finishes.
				if (SecurityLevel.isShown()) {
					settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = settings.edit();
			
					// Now make sure the password and confirmation password are equal
					if (!(EditText1.getText().toString().trim().equals(EditText2.getText().toString().trim()))) {// do not equal so error message
						WarningText.setText(res.getString(R.string.message_password_notequal));
						return;
					}
			
					// The match check compares trimmed text, but the first field is stored as
					// typed.
					editor.putString("password", EditText1.getText().toString());
					editor.putBoolean("security_opt1", CheckBox1.isChecked());
					editor.putBoolean("security_opt2", CheckBox2.isChecked());
					editor.putBoolean("security_opt3", CheckBox3.isChecked());
					editor.commit();
				}
				showDialog(DIALOG_CONFIRM_SAVE_ID, null);
			
			}
		} else if (v.getId() == R.id.cancel) {
			// Cancel leaves without writing anything.
			finish();
		} else if (v.getId() == R.id.button1) {
			showDialog(DIALOG_SELECT_ID, null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle arg) {
		Dialog dialog = null;
		switch (id) {
		// The error and info dialogs take their text from the "message" entry of the argument
		// bundle, so callers must pass one.
		case DIALOG_ERROR_ID:
	    	dialog =  new CustomDialog.Builder(this)
			.setCancelable(false)
			.setTitle("Error!")
	    	.setIcon(R.drawable.error)
            .setMessage(arg.getString("message"))
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_ERROR_ID);
					// The OK button returns to the caller unless a save failed; then the form
					// stays for another try, and error is reset.
					if (!error) {
						finish(); //return to MainActivity
					}
					error = false;
				}
            })
            .create();
	    	break;
	    	
		case DIALOG_CONFIRM_SAVE_ID:
	    	dialog =  new CustomDialog.Builder(this)
			.setCancelable(false)
			.setIcon(R.drawable.alert)
			.setTitle(R.string.title_confirm_saving)
            .setMessage(R.string.message_confirm_saving)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					showDialog(DIALOG_SAVING_ID);						
					// The key chooses the table again: command keys, including groups, go to the
					// command calls, device keys to the device calls and set keys to the set
					// calls.
					if (key.contains("COMMAND")) {
						if (key.contains("NEW")) {
							// A call command is stored with empty text whatever the field last
							// held.
							if (cmd_type == Message.CALL) EditText2.setText("");
							// A new command is filed under the set carried in message, with the
							// current cmd_type. error holds the negation of the helper's success
							// result.
							error = !databaseHelper.insertCommand(
												message.command_set, //COMMAND_SET
												EditText1.getText().toString(), //COMMAND_NAME
												EditText2.getText().toString(), //COMMAND_TEXT
												cmd_type); //COMMAND_TYPE
						} else {
							// The row is found by the old command name from message, so the name
							// itself can be changed.
							error = !databaseHelper.updateCommand(
													message.command_set, //COMMAND_SET
													EditText1.getText().toString(), //COMMAND_NAME
													EditText2.getText().toString(), //COMMAND_TEXT
													cmd_type, //COMMAND_TYPE
													"name=?", //WHERE_CLAUSE
													new String[] {message.command_name}); //WHERE_ARGS
						}
					} else if (key.contains("DEVICE")) {
						// The spinner's selected item is the cursor row of the chosen set, and its
						// "name" column is stored as the device's set.
						Cursor item = (Cursor) CmdSetList.getSelectedItem();
						if (key.contains("NEW")) {
							error = !databaseHelper.insertDevice(
													EditText1.getText().toString(), //NAME
													EditText2.getText().toString(), //SIM
													item.getString(item.getColumnIndex("name")), //COMMAND_SET
													EditText3.getText().toString()); //PREFIX
						} else {
							// Rows are matched by the old device name, so a rename updates the
							// same row.
							error = !databaseHelper.updateDevice(
												    EditText1.getText().toString(), //NAME
												    EditText2.getText().toString(), //SIM
												    item.getString(item.getColumnIndex("name")), //COMMAND_SET
												    EditText3.getText().toString(), //PREFIX
												    "name=?", //WHERE_CLAUSE
												    new String[] {message.device_name}); //WHERE_ARGS
						}
					} else if (key.contains("CMDSET")) {
						if (key.contains("NEW")) {
							error = !databaseHelper.createCmdSet(
									EditText1.getText().toString());
						} else {
							// Renames the set from the name in message to the typed one.
							error = !databaseHelper.updateCmdSet(
									message.command_set,
									EditText1.getText().toString());
						}
					}
					// On failure the error dialog shows the helper's last error, and because error
					// is true its OK keeps the form open for another try. On success the screen
					// closes.
					if (error) {
						Bundle arg = new Bundle();
						arg.putString("message", databaseHelper.getLastError());
						showDialog(DIALOG_ERROR_ID, arg);
					} else {
						finish(); //return to Main Activity
					}
							
				}
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_CONFIRM_SAVE_ID);
				}
            })
            .create();
	    	break;
		case DIALOG_CONFIRM_DELETE_ID:
			dialog =  new CustomDialog.Builder(this)
			.setCancelable(false)
			.setIcon(R.drawable.alert)
			.setTitle(R.string.title_confirm_delete)
			.setMessage(R.string.message_confirm_delete)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					showDialog(DIALOG_DELETING_ID);
					// Default note for a completed delete. It is replaced below when the set is
					// still in use.
					String result = res.getString(R.string.message_item_deleted);
					if (key.contains("COMMAND")) {
						error = !databaseHelper.deleteCommand(message.command_set, message.command_name);
					} else if (key.contains("DEVICE")) {
						error = !databaseHelper.deleteDevice(message.device_name);
					} else if (key.contains("CMDSET")) {
						// As on the set list, a set that a device uses is not deleted.
						String device_name = databaseHelper.isSetUsed(message.command_set);
						// A non-empty name from isSetUsed means a device uses the set, so nothing
						// is deleted and error stays false, and the toast shows this note instead.
						// quoteReplacement keeps "$" or "\" in names literal: a set "A$1" used by
						// "Gate" puts "A$1" for X and "Gate" for Y.
						if (device_name.length() > 0) {
							result = res.getString(R.string.message_set_used).replaceFirst("X", Matcher.quoteReplacement(message.command_set))
									.replaceFirst("Y", Matcher.quoteReplacement(device_name));
						} else {
							error = !databaseHelper.deleteCmdSet(message.command_set);
						}
					}
					// Both outcomes finish, so a failed delete is reported only by this toast.
					Toast.makeText(getBaseContext(), error ? databaseHelper.getLastError() : result, Toast.LENGTH_SHORT).show();
					finish(); //return to the caller
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel also finishes, since delete mode has no form to return to.
					finish();
				}
			})
			.create();
			break;
		case DIALOG_DELETING_ID: {
		    // Indeterminate, non-cancelable progress shown while the delete runs.
		    ProgressDialog dialog1 = new ProgressDialog(this);
		    dialog1.setMessage(getString(R.string.message_deleting_item));
		    dialog1.setCancelable(false);
		    dialog1.setIndeterminate(true);
		    dialog = dialog1;
		    break;
		  }
		case DIALOG_INFO_ID:
	    	dialog =  new CustomDialog.Builder(this)
			.setCancelable(false)
			.setTitle("Info")
	    	.setIcon(R.drawable.info)
            .setMessage(arg.getString("message"))
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The info dialog only closes itself and leaves the activity open.
					dismissDialog(DIALOG_INFO_ID);
				}
            })
            .create();
	    	break;
		}

		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is created only when extras exist, so it may be null here.
		if (databaseHelper != null) {
			databaseHelper.close();
		}
	}
}
