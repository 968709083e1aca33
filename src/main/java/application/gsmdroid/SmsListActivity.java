package application.gsmdroid;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import application.database.DatabaseHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/*
 * Show sms of a contact 
 * 
 */
public class SmsListActivity extends ListActivity implements CustomMenu.OnMenuItemSelectedListener
{
	private Context context;
	private Bundle extras;
	private DatabaseHelper databaseHelper;
	/**
	 * Id of the delete entry in the custom menu; other ids are ignored.
	 */
	private static final int MENUITEM_DELETE = 4;
	private SmsSimpleCursorAdapter adapter;
	private Cursor c;
	private String timestamp;
	private String contact;
	private String device;
	
    // Menu item
 	private CustomMenu mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this;

		databaseHelper = new DatabaseHelper(SmsListActivity.this);
		extras = getIntent().getExtras();

		setContentView(R.layout.list_layout);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		TextView HeaderText = (TextView)findViewById(R.id.header);
		
		// Look up the AdView as a resource and load a request.
	    AdView mAdView = (AdView) findViewById(R.id.ad);
	    if(GSMDroidApplication.trial)
	    {
		    AdRequest adRequest = new AdRequest.Builder().build();
		    mAdView.loadAd(adRequest);
	    }
	    else
	    	mAdView.setVisibility(View.GONE);

		// A "DATE" extra means the list shows messages by date; without it, messages of the
		// "CONTACT" extra are shown.
		timestamp = extras.getString("DATE"); //set when coming from the notification

		if (timestamp == null) //explicit choice, sms from the contact
		{
			contact = extras.getString("CONTACT");
			// snameInfo[0] starts empty and is shown as the header after locateContact; it stays
			// empty if the lookup leaves it unchanged.
			String[] snameInfo = {"", extras.getString("CONTACT")};
			databaseHelper.locateContact(snameInfo);
			c = databaseHelper.getAllSms(DatabaseHelper.FILTER_CONTACT, contact);
			HeaderText.setText(snameInfo[0]);
		}
		else //coming from the notification, sms by date
		{
			c = databaseHelper.getAllSms(DatabaseHelper.FILTER_DATE, timestamp);
			HeaderText.setText(getResources().getText(R.string.app_name));
		}

		// The activity manages the cursor's lifecycle, and requery after a delete refreshes the
		// list.
		startManagingCursor(c);
		adapter = new SmsSimpleCursorAdapter(this, c);
		setListAdapter(adapter);
		
		//Start listener for incoming sms
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean dostore = settings.getBoolean("enableStoring", false);            		
		// The listener service runs only when storing is enabled. Each start resets its message
		// count and start time.
		if(dostore == true)
		{
			Intent intent = new Intent(context, SmsListner.class);
			startService(intent);
		}
	}

	/**
	 * OnResume Creates and shows the custom menu.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		 // Create Menu instance
 		mMenu = new CustomMenu(this, this, getLayoutInflater());
 		mMenu.setHideOnSelect(false);
 		mMenu.setItemsPerLineInPortraitOrientation(4);
		mMenu.setItemsPerLineInLandscapeOrientation(8);
		GSMDroidApplication.MainContext.loadMenuItems(mMenu, MENUITEM_DELETE);
		
		// Show menu
 		findViewById(R.id.ListLayout).post(new Runnable() { public void run() { mMenu.show(findViewById(R.id.menu)); } });
	}
	
	/**
	 * OnStop Called when you are no longer visible to the user. Hides the
	 * custom menu.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if(mMenu != null)
			mMenu.hide();
	}
	
	/**
	 * Handles selection of custom menu items.
	 */
	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) 
	{
		// Handle item selection
		switch (selection.getId())
		{
			case MENUITEM_DELETE:
			{
				new CustomDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.title_confirm_delete)
				.setIcon(R.drawable.alert)
				.setMessage(R.string.message_confirm_delete)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						databaseHelper.clearSmsArchive(contact);
						// Requery reloads the managed cursor so the list reflects the cleared
						// archive.
						c.requery();
						dialog.dismiss(); 
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss(); 
					}
				}).show();
			}
			break;

			default:
			{

			}
			break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (databaseHelper != null) 
			databaseHelper.close();
	}
}
