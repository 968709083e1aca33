/*
 * Lists the stored devices in a single-choice list and acts on the chosen one, in one of two modes
 * set by the launching intent's extras. Without EXTRA_EDIT_DEVICE a tap fills the shared Message
 * and opens a command list, and a long tap opens the SMS list for the device's number. With it,
 * the tap only records the selection, and the menu's new, edit and delete items act on it. The
 * device cursor c is refreshed in onResume, so changes made in other screens appear on return.
 */
package application.gsmdroid;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import application.database.DatabaseHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class DeviceListActivity extends ListActivity implements CustomMenu.OnMenuItemSelectedListener {
	public final static String EXTRA_LIST_DEVICE = "listDevice";
	public final static String EXTRA_EDIT_DEVICE = "editDevice";
	/**
	 * Menu item ids are distinct powers of two, so several can be OR-ed into one mask for
	 * loadMenuItems, e.g. 1|2|4 = 7 in edit mode and 16|32 = 48 otherwise.
	 */
	private final static int MENUITEM_NEW = 1;
	private final static int MENUITEM_EDIT = 2;
	private final static int MENUITEM_DELETE = 4;
	public static final int MENUITEM_SETTINGS = 16;
	public static final int MENUITEM_HELP = 32;
	private Context context;
	private TextView HeaderText;
	private TextView HelpText;
	private DatabaseHelper databaseHelper;
	private Cursor c;
	private Message message;

	private Bundle extras;
	private CustomMenu mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
        extras = getIntent().getExtras();

		message = new Message();
		databaseHelper = new DatabaseHelper(this);

        setContentView(R.layout.list_layout);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Ads
		AdView mAdView = (AdView) findViewById(R.id.ad);
        // Ads are loaded only in the trial build; otherwise the ad view is removed from the
        // layout.
        if (GSMDroidApplication.trial == true){
            MobileAds.initialize(this,
                    "YOUR_ADMOB_APP_ID");

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

		HeaderText = (TextView) findViewById(R.id.header);
		HeaderText.setText(R.string.header_device);

		c = databaseHelper.getAllDevices();
		// The activity manages the cursor's lifecycle, so it is not closed explicitly here.
		startManagingCursor(c);

		setListAdapter(new SelectedAdapter(this,
				R.layout.list_item_1, c, new String[] { "name",
				"sim", }, new int[] { android.R.id.text1,
				android.R.id.text2 }));

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((SelectedAdapter) getListAdapter()).setSelectedPosition(position);
				TextView dev = (TextView) view.findViewById(android.R.id.text1);
				TextView sim = (TextView) view.findViewById(android.R.id.text2);

				// Moves the cursor to the tapped row so cmd_set is read from the same device whose
				// name and number are shown in the row's views.
				c.moveToPosition(position);

				message.putcmd(dev.getText().toString(),
						sim.getText().toString(),
						c.getString(c.getColumnIndex("cmd_set")),
						"","",Message.SMS);

				// In edit mode the tap only records the selection in message, which the edit and
				// delete items then use.
				if (!extras.containsKey(EXTRA_EDIT_DEVICE)) {
					Intent i;
					// The cursor is opened only to count groups for the device's command set: with
					// at least one group the paged command list opens, otherwise the flat one, and
					// the cursor is closed at once.
					Cursor groups = databaseHelper.getAllGroups(message.command_set);
					if (groups.getCount() > 0)
						i = new Intent(getApplicationContext(), PagerCommandListActivity.class);
					else
						i = new Intent(getApplicationContext(), CommandListActivity.class);
					groups.close();
					i.putExtra("msgInfo", message);
					startActivity(i);
				}
			}
		});

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				// Returning true consumes the long press; in edit mode false leaves it unconsumed
				// and nothing is opened.
				if (!extras.containsKey(EXTRA_EDIT_DEVICE)) {
					((SelectedAdapter) getListAdapter()).setSelectedPosition(position);
					c.moveToPosition(position);
					Intent i = new Intent(getApplicationContext(), SmsListActivity.class);
					i.putExtra("CONTACT", ((TextView) view.findViewById(android.R.id.text2)).getText().toString());
					startActivity(i);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requery picks up devices added, changed or deleted in EditActivity while this screen was
		// paused.
		c.requery();

		if (extras.containsKey(EXTRA_EDIT_DEVICE)) {
			String title = getResources().getString(R.string.button_edit) + " " + 
					getResources().getString(R.string.header_device);
			HeaderText.setText(title);

			mMenu = new CustomMenu(this, this, getLayoutInflater());
			mMenu.setHideOnSelect(false);

			mMenu.setItemsPerLineInPortraitOrientation(4);
			mMenu.setItemsPerLineInLandscapeOrientation(8);

			// The menu is rebuilt on every resume, so the header, menu items and buttons always
			// match the current mode.
			GSMDroidApplication.MainContext.loadMenuItems(mMenu, MENUITEM_NEW | MENUITEM_EDIT | MENUITEM_DELETE);
		} else {
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			((SelectedAdapter) getListAdapter()).setSelectedPosition(-1);

			mMenu = new CustomMenu(this, this, getLayoutInflater());
			mMenu.setHideOnSelect(false);

			mMenu.setItemsPerLineInPortraitOrientation(4);
			mMenu.setItemsPerLineInLandscapeOrientation(8);

			GSMDroidApplication.MainContext.loadMenuItems(mMenu, MENUITEM_SETTINGS | MENUITEM_HELP);

            ImageButton button1 = (ImageButton) findViewById(R.id.button1);
            ImageButton button2 = (ImageButton) findViewById(R.id.button2);

            button1.setImageResource(R.drawable.button_settings);
            // Both buttons reuse MenuItemSelectedEvent with a bare item carrying only the id, so
            // button and menu paths behave the same.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomMenuItem mitem = new CustomMenuItem();
                    mitem.setId(MENUITEM_SETTINGS);
                    MenuItemSelectedEvent(mitem);
                }
            });

            button2.setImageResource(R.drawable.button_help);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomMenuItem mitem = new CustomMenuItem();
                    mitem.setId(MENUITEM_HELP);
                    MenuItemSelectedEvent(mitem);
                }
            });

            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);

		}

		// Posting defers showing the menu until the view's message queue runs, after the current
		// layout pass, so the menu anchor is attached when show is called.
		findViewById(R.id.ListLayout).post(new Runnable() {
			public void run() {
				mMenu.show(findViewById(R.id.menu));
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();

		// mMenu is created only in onResume, so it may still be null here.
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

	/* Обработчик событий */
	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		switch (selection.getId()) {
		case MENUITEM_NEW:
			// A new device always opens when the list is empty, and then checkDemo is not called
			// because && stops early; with one or more devices the screen opens only if checkDemo
			// returns false.
			if (!(c.getCount() > 0 && GSMDroidApplication.MainContext.checkDemo(this))) {
				Intent intent = new Intent(getApplicationContext(), EditActivity.class);
				intent.putExtra("NEW_DEVICE", true);
				startActivity(intent);
			} else {
				// Returning skips the menu hide at the end, so the menu stays visible.
				return;
			}
			break;

		case MENUITEM_EDIT:
			// An empty device_name means no row has been chosen since the last edit or delete.
			if (message.device_name.equals("")) {
				Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent(getApplicationContext(), EditActivity.class);
			intent.putExtra("msgInfo", message);
			intent.putExtra("UPDATE_DEVICE", true);
			startActivity(intent);

			// The selection is cleared once the editor opens, so the next edit or delete needs a
			// fresh choice.
			message.device_name = "";
			((SelectedAdapter) getListAdapter()).setSelectedPosition(-1);
			break;

		case MENUITEM_DELETE:
			if (message.device_name.equals("")) {
				Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
				return;
			}

			// Deletion waits for confirmation. The dialog can't be cancelled, so only the two
			// buttons close it.
			new CustomDialog.Builder(this)
			.setCancelable(false)
			.setTitle(R.string.title_confirm_delete)
			.setIcon(R.drawable.alert)
			.setMessage(R.string.message_confirm_delete)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					databaseHelper.deleteDevice(message.device_name);
					// Requery removes the deleted row from the list before the selection and
					// highlight are cleared.
					c.requery();
					message.device_name = "";
					((SelectedAdapter) getListAdapter()).setSelectedPosition(-1);
					Toast.makeText(getBaseContext(), R.string.message_item_deleted,Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
			// Returns rather than breaking, so the menu is not hidden while the dialog is open.
			return;

		case MENUITEM_SETTINGS:
			Intent i = new Intent(getApplicationContext(), Preferences.class);
			// The Preferences intent goes to checkPassword instead of being started directly.
			GSMDroidApplication.MainContext.checkPassword(context, i);
			break;

		case MENUITEM_HELP:
			View helpView = LayoutInflater.from(this).inflate( R.layout.help,null);
			TextView t2 = (TextView) helpView.findViewById(R.id.policy);
			t2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = getResources().getString(R.string.urlPolicy);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			});
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setView(helpView);
			alert.show();
			break;
		}

		// The menu is created with hide-on-select off, so the handled cases hide it here.
		if (mMenu != null) {
			mMenu.hide();
		}
	}
}
