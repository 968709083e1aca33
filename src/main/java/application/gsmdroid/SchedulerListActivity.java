/*
 * Lists every stored schedule through SchedulerCursorAdapter and lets the user edit or delete the
 * one last tapped. A tap copies that row's columns into the shared message, whose schedule_id of 0
 * stands for no selection; the custom menu's Edit and Delete read it. Edit hands the message to
 * SchedulerEditActivity in update mode through the main context's password check. Delete switches
 * the schedule's alarm off before the adapter removes the row. The menu is rebuilt in onResume and
 * hidden in onStop.
 */
package application.gsmdroid;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import application.database.DatabaseHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SchedulerListActivity extends ListActivity implements CustomMenu.OnMenuItemSelectedListener {

    private Context context;
	/**
	 * Copy of the tapped row; schedule_id 0 is read as nothing selected, and both menu actions
	 * reset it to 0 after use.
	 */
	private Message message;
    private Bundle extras;
    private DatabaseHelper databaseHelper;
    private TextView HeaderText,HelpText;
    private boolean error = false;
    /**
     * Cursor over all schedules, handed to startManagingCursor so the Activity deactivates and
     * requeries it along with its own lifecycle.
     */
    private Cursor c;
    private CustomMenu mMenu; 
    
	public static final String EXTRA_LIST_DEVICE = "listDevice";
	public static final String EXTRA_EDIT_DEVICE = "editDevice";
	public static final String EXTRA_EDIT_ACTIVITY = "editActivity";

	public static final int DIALOG_ERROR_ID = 1;
	/**
	 * Menu ids are single bits so they can be combined into the mask passed to loadMenuItems.
	 */
	private static final int MENUITEM_NEW = 1;
	private static final int MENUITEM_EDIT = 2;
	private static final int MENUITEM_DELETE = 4;
	public static final int MENUITEM_SETTINGS = 16;
	public static final int MENUITEM_HELP = 32;

   
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Retrieve extras from bundle
        extras = getIntent().getExtras();
        message = new Message();
        // Create database
        databaseHelper = new DatabaseHelper(this);
        context = this;
       // Set the layout
        setContentView(R.layout.list_layout);
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        HeaderText = (TextView) findViewById(R.id.header);
        HeaderText.setText(R.string.header_scheduler);
        
        AdView mAdView = (AdView) findViewById(R.id.ad);
        // Ads are requested only when GSMDroidApplication.trial is set; otherwise the ad view is
        // removed from the layout.
        if (GSMDroidApplication.trial) {
           AdRequest adRequest = new AdRequest.Builder().build();
           mAdView.loadAd(adRequest);
        }	 
        else {
           mAdView.setVisibility(View.GONE);
        }
        
        c = databaseHelper.getAllSchedule();
        startManagingCursor(c);
        SchedulerCursorAdapter adapter = new SchedulerCursorAdapter(this, c);
        setListAdapter(adapter);

	     /** On Click event for a single list item */
		 getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	    	((SchedulerCursorAdapter) getListAdapter()).setSelectedPosition(position);
    	    	Cursor c = (Cursor) getListAdapter().getItem(position);
    	    	c.moveToPosition(position);
    	    	message.device_sim = c.getString(c.getColumnIndex("sim")); 
    	    	message.device_name = c.getString(c.getColumnIndex("device"));
    	    	message.command_name = c.getString(c.getColumnIndex("cmdname"));
    	    	message.command_set = c.getString(c.getColumnIndex("cmdset"));
    	    	message.command_text = c.getString(c.getColumnIndex("cmdtext"));
	    	    message.schedule_id = c.getInt(c.getColumnIndex("_id"));
    	    	message.schedule_date = c.getString(c.getColumnIndex("date"));
    	    	message.schedule_time = c.getString(c.getColumnIndex("time"));
    	    	message.schedule_days = c.getString(c.getColumnIndex("days"));
    	    	// The enable column is stored as an integer; any non-zero value counts as enabled.
    	    	message.schedule_enable = (c.getInt(c.getColumnIndex("enable")) != 0);
	        }
	     });
	 }
  
	 @Override
	 public void onResume() {
		super.onResume();
       String title = getResources().getString(R.string.button_edit)+" "+getResources().getString(R.string.header_scheduler);
       HeaderText.setText(title);    
       // The menu is built fresh on each resume, with items kept visible after a selection.
       mMenu = new CustomMenu(this, this, getLayoutInflater());
       mMenu.setHideOnSelect(false);
       mMenu.setItemsPerLineInPortraitOrientation(4);
       mMenu.setItemsPerLineInLandscapeOrientation(8);
       // Mask 2 | 4 = 6 asks for the Edit and Delete items.
       GSMDroidApplication.MainContext.loadMenuItems(mMenu, MENUITEM_EDIT | MENUITEM_DELETE);
		View LL = findViewById(R.id.ListLayout);
		// Posting to the list layout defers showing the menu to a later pass of the UI thread,
		// after the layout has been set up.
		LL.post(new Runnable() {
		 public void run() {
		    mMenu.show(findViewById(R.id.menu));
		    }
		});
	 }
	 
		@Override
		public void onStop() {
			super.onStop();
		    // mMenu is only created in onResume, hence the null check.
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
		
		public void MenuItemSelectedEvent(CustomMenuItem selection) {

		    Intent x;
		    switch (selection.getId()) {
	        // New has no action in this list.
	        case MENUITEM_NEW:
				break;
	        case MENUITEM_EDIT:
	    	   if (message.schedule_id == 0) {
	    		   Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT ).show();
	    	   }
	    	   else {
	         	    // The editor is started through checkPassword with the message and the update
	         	    // flag; the selection is then cleared so the next action needs a fresh tap.
	         	    x = new Intent(getApplicationContext(), SchedulerEditActivity.class);
	   				x.putExtra("msgInfo", message);
	   				x.putExtra(SchedulerEditActivity.EXTRA_UPDATE_SCHEDULE, true);
	   				GSMDroidApplication.MainContext.checkPassword(context,x);
	        	    message.schedule_id = 0;
					((SchedulerCursorAdapter) getListAdapter()).setSelectedPosition(-1);
	        	}
	    	   break;
	        case MENUITEM_DELETE:
	        	if (message.schedule_id == 0) {
	    		   Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT ).show();
	    	    }
	        	else {
					new CustomDialog.Builder(this)
					.setCancelable(false)
					.setTitle(R.string.title_confirm_delete)
					.setIcon(R.drawable.alert)
					.setMessage(R.string.message_confirm_delete)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						   // The alarm is switched off before the adapter deletes the row, while
						   // the message still holds that row's id.
						   GSMDroidApplication.MainContext.enableSchedule(context,message,false);
						   ((SchedulerCursorAdapter) getListAdapter()).deleteItem(message.schedule_id);
						   message.schedule_id = 0;
						   dialog.dismiss();
						 }
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						 dialog.dismiss();
						}
					})
					.show();
	        	}
	        	break;
		    }
		}

}
