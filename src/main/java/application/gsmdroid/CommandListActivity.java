/*
 * Lists the commands of one command set for the device named in the incoming "msgInfo" Message,
 * and lets the user pick one. The UPDATE_COMMAND extra switches between two modes. Edit mode
 * offers new, group, edit and delete, plus up/down buttons that reorder rows through move_command.
 * Browse mode offers schedule and send, both routed through a password check. Tapping a row copies
 * its name, prefixed text and type into the shared Message and stores it back on this activity's
 * own intent, which send forwards. The managed cursor c backs the list adapter and is requeried
 * after each database change.
 */
package application.gsmdroid;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import application.database.DatabaseHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CommandListActivity extends ListActivity implements CustomMenu.OnMenuItemSelectedListener {
	/**
	 * Each menu id is a distinct bit (1, 2, 4, 64, 128, 256), so several can be OR-ed into one
	 * mask for loadMenuItems.
	 */
	private static final int MENUITEM_NEW = 1;
	private static final int MENUITEM_GROUP = 1 << 6;
	private static final int MENUITEM_EDIT = 2;
	private static final int MENUITEM_DELETE = 4;
	private static final int MENUITEM_SCHEDULER = 1 << 7;
	private static final int MENUITEM_SEND = 1 << 8;
	/**
	 * Presence of this extra selects edit mode and skips the device prefix lookup.
	 */
	public static final String EXTRA_EDIT_COMMAND = "UPDATE_COMMAND";
	private Cursor c;
	private Message message;
	private DatabaseHelper databaseHelper;
	private Bundle extras;
	private CustomMenu mMenu;
	private TextView HeaderText;
	private Context context;
	/**
	 * The row id and the adapter position of the selection; the move buttons update both so the
	 * highlight follows the moved row.
	 */
	private int selected_id = 0;
	private int selected_position = 0;
	/**
	 * Text prepended to each selected command in browse mode; it stays empty in edit mode.
	 */
	private String prefix = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		databaseHelper = new DatabaseHelper(this);
		extras = getIntent().getExtras();
		// Precondition: the launching intent must carry extras that include "msgInfo". getExtras()
		// returns null when there are none, so this line would throw.
		message = extras.getParcelable("msgInfo");
		setContentView(R.layout.list_layout);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		HeaderText = (TextView) findViewById(R.id.header);
		HeaderText.setText(message.device_name + " - " + getResources().getString(R.string.header_command));
		
		// get ads view object
		AdView mAdView = (AdView) findViewById(R.id.ad);

		if (GSMDroidApplication.trial == true) {
			// fetch new google ads for free version
	        AdRequest adRequest = new AdRequest.Builder().build();
	        mAdView.loadAd(adRequest);
		} else {
			// hide this ad view in paid version
			mAdView.setVisibility(View.GONE);
		}

		// Edit mode skips the lookup so that edited commands show their stored text without the
		// device prefix.
		if(!extras.containsKey(EXTRA_EDIT_COMMAND)){
			prefix = databaseHelper.getPrefix(message.device_name);
		}
		
		// Without this, a missing prefix would turn "STATUS" into "nullSTATUS" during
		// concatenation.
		if(prefix == null)prefix = "";
		
		c = databaseHelper.getAllCommands(message.command_set);
		// The cursor's lifecycle is tied to the activity; the move and delete handlers requery it
		// to refresh the list.
		startManagingCursor(c);
					
		setListAdapter(new SelectedAdapter(this, R.layout.list_item_3, c,
				new String[] { "name"}, new int[] { android.R.id.text1 }));
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			public void onItemClick(android.widget.AdapterView<?> parent,View view, int position, long id) {
					((SelectedAdapter)getListAdapter()).setSelectedPosition(position);
					Cursor c = (Cursor)getListAdapter().getItem(position);
					c.moveToPosition(position); //not sure if needed
					selected_position = position;
					message.command_name = c.getString(c.getColumnIndex("name"));
					message.command_text = c.getString(c.getColumnIndex("cmd_text"));
					// For example, prefix "1234" and cmd_text "STATUS" give "1234STATUS", which is
					// the text that gets sent.
					message.command_text = prefix + message.command_text;
					message.command_type = c.getInt(c.getColumnIndex("cmd_type"));
					selected_id = c.getInt(c.getColumnIndex("_id"));
					// Storing the Message on this activity's intent is what lets the send menu
					// item, which passes getIntent(), carry the selected command.
					getIntent().putExtra("msgInfo", message);
				}
			});
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The menu is rebuilt on every resume, and onStop hides it.
		mMenu = new CustomMenu(this, this, this.getLayoutInflater());
	    mMenu.setHideOnSelect(false);
	    mMenu.setItemsPerLineInPortraitOrientation(4);
	    mMenu.setItemsPerLineInLandscapeOrientation(8);
	    
		// Edit mode changes the header, loads the editing menu items, and shows the reorder
		// buttons.
		if (extras.containsKey(EXTRA_EDIT_COMMAND)){       	
        	String title = getResources().getString(R.string.button_edit) + " " + getResources().getString(R.string.header_command);
        	HeaderText.setText(title);

        	// populate menu manually
			GSMDroidApplication.MainContext.loadMenuItems(mMenu,  MENUITEM_NEW | MENUITEM_EDIT | MENUITEM_DELETE | MENUITEM_GROUP);

			// find the up/down imagebuttons
			ImageButton button1 = (ImageButton) findViewById(R.id.button1);
			ImageButton button2 = (ImageButton) findViewById(R.id.button2);
        	
        	button1.setImageResource(R.drawable.arrow_up); 
        	button1.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        	    	// move_command returns the id of the moved row, or 0 when it cannot move. The
        	    	// highlighted position shifts by one only on a move, so the highlight follows the row.
        	    	int moved_id = databaseHelper.move_command(message.command_set,selected_id,-1);
        	    	if (moved_id > 0) {
        	    		selected_id = moved_id;
        	    		// Requerying reloads the rows in their new order before the highlight is
        	    		// moved.
        	    		c.requery();
        	    		((SelectedAdapter)getListAdapter()).setSelectedPosition(--selected_position);
        	    	}
        		}
        	});	
        	button2.setImageResource(R.drawable.arrow_down); 
        	button2.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        	    	// Same as the up button, but moves the row one place down and advances the
        	    	// highlight.
        	    	int moved_id = databaseHelper.move_command(message.command_set,selected_id,1);
        	    	if (moved_id > 0) {
        	    		selected_id = moved_id;
        	    		c.requery();
        	    		((SelectedAdapter)getListAdapter()).setSelectedPosition(++selected_position);
        	    	}
        	   	}
        	});
        	
        	button1.setVisibility(View.VISIBLE);
        	button2.setVisibility(View.VISIBLE);
		} else {
			// populate menu in one statement
			GSMDroidApplication.MainContext.loadMenuItems(mMenu, MENUITEM_SCHEDULER | MENUITEM_SEND);
		}

		// this prevents inflate menu before activity complete loading
	    findViewById(R.id.ListLayout).post(
	    		new Runnable() {
	    			public void run() {
	    				mMenu.show(findViewById(R.id.menu));
	    			}
	    		});
	}
	
	@Override
	public void onBackPressed() { 
		// In edit mode, leaving is checked first: if the set has groups but its first row is not a
		// group, a warning dialog lets the user stay.
		if(extras.containsKey(EXTRA_EDIT_COMMAND)){					
			Cursor c = databaseHelper.getAllGroups(message.command_set);
			int group_count = c.getCount();
			c.close();
			
			c = databaseHelper.getAllCommands(message.command_set);
			c.moveToFirst();
			// An empty set has no first row to read, so the activity closes at once.
			if(c.getCount() == 0){
				c.close();
				finish();
				return;
			}
			
			// Only the first row's type matters here, because moveToFirst was called above.
			int cmd_type = c.getInt(c.getColumnIndex("cmd_type"));
			c.close();
			
			if(group_count>0 && cmd_type != Message.GROUP){
				new CustomDialog.Builder(this).setCancelable(false).setTitle(R.string.title_hidden_commands)
				.setIcon(R.drawable.alert).setMessage(R.string.message_hidden_commands)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();	
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
					.show();         	
			}else{
				finish();
			}
		}else{
			finish();
		}
		
    }
	
	@Override
	public void onStop() {
		super.onStop();
		// The custom menu is hidden whenever the activity stops, and shown again by the post in
		// onResume.
		if (mMenu != null) {
			mMenu.hide();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			databaseHelper.close();
		}
	}
	
	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		// Only NEW, GROUP and EDIT break out of the switch to reach the menu hide at the end; the
		// other cases return early and leave it showing.
		switch(selection.getId()) {
	       	case MENUITEM_NEW:
	       		// The demo check runs only once the set holds more than 10 commands; when
	       		// checkDemo returns true, no new command is created.
	       		if(c.getCount()>10 && GSMDroidApplication.MainContext.checkDemo(this)==true)return;
	    		Intent intentNew = new Intent(getApplicationContext(), EditActivity.class);
	    		intentNew.putExtra("msgInfo", message);
	    		intentNew.putExtra("NEW_COMMAND", true);		
	    		startActivity(intentNew);
	    		break;	       	
			case MENUITEM_GROUP:
				// Creating a group triggers the demo check as soon as the set holds more than one
				// row of any type.
				if(c.getCount()>1 && GSMDroidApplication.MainContext.checkDemo(this)==true)return;
				Intent intentGroup = new Intent(getApplicationContext(), EditActivity.class);
				intentGroup.putExtra("msgInfo", message);
				intentGroup.putExtra("NEW_COMMAND_GROUP", true);		
				startActivity(intentGroup);
				break;
	       	case MENUITEM_EDIT:
	    		// An empty command_name means no row is selected; edit and delete clear it after
	    		// use.
	    		if(message.command_name.equals("")){
	    	    	Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
	    	    	return;
	    	    }
	    		Intent intentEdit = new Intent(getApplicationContext(), EditActivity.class);
	    		intentEdit.putExtra("msgInfo", message);
	    		// Groups and plain commands open EditActivity with different extras.
	    		if(message.command_type == Message.GROUP)
	    			intentEdit.putExtra("UPDATE_COMMAND_GROUP", true);		
	    		else
	    			intentEdit.putExtra("UPDATE_COMMAND", true);
	    		
	    		startActivity(intentEdit);
	    		// The selection is cleared so the next action needs a fresh pick; the list
	    		// highlight is reset with it.
	    		message.command_name = "";
				((SelectedAdapter)getListAdapter()).setSelectedPosition(-1);
	    		break;     	
	       	case MENUITEM_DELETE:
	       		if(message.command_name.equals("")){
	    	    	Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
	    	    	return;
	    	    }
	    	    new CustomDialog.Builder(this).setCancelable(false).setTitle(R.string.title_confirm_delete)
		    	.setIcon(R.drawable.alert).setMessage(R.string.message_confirm_delete)
	    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					// Rows are deleted by set and name, and the list, selection and
	    					// highlight are then refreshed.
	    					databaseHelper.deleteCommand(message.command_set,message.command_name);
	    					c.requery();
	    					message.command_name = "";
	    					selected_id = 0;
	    					((SelectedAdapter)getListAdapter()).setSelectedPosition(-1);
	    					Toast.makeText(context, R.string.message_item_deleted, Toast.LENGTH_SHORT).show();
	    					dialog.dismiss();
	    				}
	    			})
	    			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					dialog.dismiss();
	    				}
	    			})
	    			.show();     
	       		return;
	       	case MENUITEM_SCHEDULER:
	       		if(message.command_name.equals("")){
	    	    	Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
	    	    	return;
	    	    }
	       		
	       		// Opens the scheduler editor for the selected command once checkPassword lets the
	       		// intent proceed.
	       		Intent intentScheduler = new Intent(getApplicationContext(), SchedulerEditActivity.class);
	       		intentScheduler.putExtra("msgInfo", message);
	       		intentScheduler.putExtra("NEW_SCHEDULE", true);
	       		
	       		// check the device password before continuing with the intent
	       		GSMDroidApplication.MainContext.checkPassword(context, intentScheduler);
	       		return;	       
	       	// Forwards this activity's own intent, which holds the Message set by the last row
	       	// click, through the password check.
	       	case MENUITEM_SEND:
	       		if(message.command_name.equals("")){
	    	    	Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
	    	    	return;
	    	    }
	       		
	       		// check the device password before continuing with the intent
	       		GSMDroidApplication.MainContext.checkPassword(context, getIntent());
	       		return;
	        }
		// Reached only after NEW, GROUP or a successful EDIT, or for an id no case matches.
		if(mMenu != null) {
	    	mMenu.hide();
	    }
	}
}
