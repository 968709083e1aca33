/*
 * Shows the commands of one command set as swipeable list pages, one page per group, for the
 * device named in the incoming Message. Tapping a row copies that command's name, prefixed text
 * and type into the shared static Message and stores it back on the activity's intent. The bottom
 * menu then either opens the scheduler editor or sends the command, both through the main
 * context's password check. The activity and its fragments share state only through the static
 * fields, so each page reads the context, prefix and Message that onCreate set.
 */
package application.gsmdroid;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import application.database.DatabaseHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PagerCommandListActivity extends FragmentActivity implements CustomMenu.OnMenuItemSelectedListener {
	
	/**
	 * Menu.FIRST is 1, so these are bits 128 and 256; OR-ed together they give 384, which tells
	 * loadMenuItems which items to offer.
	 */
	private static final int MENUITEM_SCHEDULER = Menu.FIRST << 7;
	private static final int MENUITEM_SEND = Menu.FIRST << 8;
	private static Context context;
	private static DatabaseHelper databaseHelper;  
	private static String prefix;
	private static Message message;
	private static CustomMenu mMenu;
	private static AdapterView parent_view;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    	context = this;
    	
        setContentView(R.layout.pager_list_layout);
        
        Bundle b = getIntent().getExtras();
        // The launching intent must carry a Message; its device name and command set drive
        // everything below.
        message = b.getParcelable(Message.EXTRA_MSG_INFO);

        PagerAdapter pageAdapter = new PagerAdapter(getSupportFragmentManager());
        
        databaseHelper = new DatabaseHelper(this);
        Cursor groups = databaseHelper.getAllGroups(message.command_set);
        
        // Falls back to an empty prefix so the later concatenation adds nothing instead of the
        // text "null".
        prefix = databaseHelper.getPrefix(message.device_name);
        if (prefix == null)
        	prefix = "";
        
        int id1, id2;
        String head;
        
        // The first group starts the first page; the code reads this row without checking that it
        // exists.
        groups.moveToFirst();
        id1 = groups.getInt(groups.getColumnIndex("_id"));
        head = groups.getString(groups.getColumnIndex("name"));
        
        // One page per group: the commands between this group's id and the next one's
        while (groups.moveToNext()) {
        	id2 =  groups.getInt(groups.getColumnIndex("_id"));
        	MyFragment f = new MyFragment();
        	f.setCursor(databaseHelper.getCommandSubset(message.command_set, id1, id2));
            pageAdapter.addItem(f, head);
            id1 = id2;
            head = groups.getString(groups.getColumnIndex("name"));
        }
        groups.close();
        
    	// The last group has no following id, so its page uses 0 as the upper bound. Example:
    	// group ids 1, 5 and 9 give the pages (1,5), (5,9) and (9,0).
    	MyFragment f = new MyFragment();
    	f.setCursor(databaseHelper.getCommandSubset(message.command_set, id1, 0));
        pageAdapter.addItem(f, head);
        
        TextView HeaderText = (TextView) findViewById(R.id.header);
        HeaderText.setText(message.device_name);
        
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps every page alive while swiping, so no page is torn down along with its cursor;
        // with three pages the limit is 2.
        pager.setOffscreenPageLimit(pageAdapter.getCount() - 1);
        pager.setAdapter(pageAdapter);
        
        LayoutInflater li = (LayoutInflater) HeaderText.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenu = new CustomMenu(this, this, li);
        mMenu.setHideOnSelect(false);
        mMenu.setItemsPerLineInPortraitOrientation(4);
        mMenu.setItemsPerLineInLandscapeOrientation(8);
        GSMDroidApplication.MainContext.loadMenuItems(mMenu, MENUITEM_SCHEDULER | MENUITEM_SEND);
        
        // Posted so the menu is shown only after onCreate returns and the layout is in place.
        findViewById(R.id.ListLayout).post(new Runnable() { public void run() { mMenu.show(findViewById(R.id.cmenu)); } }); 
    }
	
	/**
	 * Closes the helper that produced every page's cursor; each fragment closes its own cursor.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null)
			databaseHelper.close();
    }
	
    public static class MyFragment extends Fragment {
    	
    	/**
    	 * Set before the page is added to the adapter, and becomes the list's data.
    	 */
    	Cursor list;
    	private ListView lv;
    	
    	public void setCursor(Cursor c) {
    		list = c;
    	}
    	
    	@Override
    	public void onDestroy() {
    		super.onDestroy();
    		// The page's commands cursor goes with the page; a page that the system restored has none.
    		if (list != null) list.close();
    	}
    	
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.list_layout, container, false);
            LinearLayout HeaderLayout = (LinearLayout) rootView.findViewById(R.id.HeaderLayout);
            lv = (ListView)rootView.findViewById(android.R.id.list);
        	HeaderLayout.setVisibility(View.GONE);

        	AdView mAdView = (AdView) rootView.findViewById(R.id.ad);
        	// Ads load only when the trial flag is set; otherwise the ad view is hidden.
        	if (GSMDroidApplication.trial) {
        	  AdRequest adRequest = new AdRequest.Builder().build();
        	  mAdView.loadAd(adRequest);
        	}
        	else {
        		mAdView.setVisibility(View.GONE);
        	}
        	
           lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
           lv.setAdapter(new SelectedAdapter(context, R.layout.list_item_1, list, new String[] {"name", "cmd_text"}, new int[] { android.R.id.text1, android.R.id.text2 }));

           lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	   ((SelectedAdapter) lv.getAdapter()).setSelectedPosition(position);
            	   Cursor c = (Cursor) lv.getAdapter().getItem(position);
            	   // The adapter hands back its shared cursor, so it is moved to the tapped row
            	   // before any column is read.
            	   c.moveToPosition(position);
            	   message.command_name = c.getString(c.getColumnIndex("name"));
            	   message.command_text = c.getString(c.getColumnIndex("cmd_text"));
            	   // Example: prefix "AB" and text "ON" give "ABON".
            	   message.command_text = prefix + message.command_text;
            	   message.command_type = c.getInt(c.getColumnIndex("cmd_type"));
            	   parent_view = parent;
            	   // Putting the Message back on the activity's intent is what the send item later
            	   // forwards.
            	   getActivity().getIntent().putExtra(Message.EXTRA_MSG_INFO, message);
            	}
            });

            return rootView;
        }
    }

	/**
	 * An empty command_name means no command is chosen, so both actions are refused with a toast.
	 */
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		Intent intent;
		
		if (message.command_name.equals(""))
			Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
		else
			switch (selection.getId())
            {
                case MENUITEM_SCHEDULER:
                	intent = new Intent(getApplicationContext(), SchedulerEditActivity.class);
                	intent.putExtra(Message.EXTRA_MSG_INFO, message);
                	// Marks the scheduler request as a new schedule.
                	intent.putExtra("NEW_SCHEDULE", true);
                	GSMDroidApplication.MainContext.checkPassword(context, intent);
                	break;
                case MENUITEM_SEND:
                	// Sends by handing the activity's own intent, which carries the selected
                	// Message, to the password check.
                	GSMDroidApplication.MainContext.checkPassword(context, this.getIntent());
            		break;
            }
	}
}
