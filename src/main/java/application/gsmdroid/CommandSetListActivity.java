/*
 * Lists the stored command sets from DatabaseHelper.getAllSets in a single-choice list and lets
 * the user create, edit, delete or open one through a CustomMenu. A row click stores the set's
 * displayed name in a shared Message object. The edit, delete and open actions read that Message
 * and pass it on to EditActivity or CommandListActivity. An empty command_set means nothing is
 * selected, and edit and delete reset it after acting. The menu exists only when the launching
 * intent carries EXTRA_EDIT_COMMAND_SET.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;

import application.database.DatabaseHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CommandSetListActivity extends ListActivity implements CustomMenu.OnMenuItemSelectedListener {

	private Cursor c;
	private Bundle extras;
	private DatabaseHelper databaseHelper;
	private CustomMenu mMenu;
	private Message message;
	private Context context;
	
	/**
	 * Each menu id is a distinct bit, so onResume can OR them into one mask: 1|2|4|8 = 15 asks
	 * loadMenuItems for all four items. A new id must use an unused power of two.
	 */
	private static final int MENUITEM_NEW = 1;
	private static final int MENUITEM_EDIT = 2;
    private static final int MENUITEM_DELETE = 4;
	private static final int MENUITEM_OPEN = 8;

	public static final String EXTRA_EDIT_COMMAND 		= "command";
	public static final String EXTRA_EDIT_COMMAND_SET 	= "command_set";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		extras = getIntent().getExtras();
		message = new Message();
		setContentView(R.layout.list_layout);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		TextView tv = (TextView) findViewById(R.id.header);
		tv.setText(R.string.header_cmdset);
		
		AdView mAdView = (AdView) findViewById(R.id.ad);
		// Ads load only when the trial flag is set; otherwise GONE removes the ad view from the
		// layout so it takes no space.
		if (GSMDroidApplication.trial) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		} else {
			mAdView.setVisibility(View.GONE);
		}
		databaseHelper = new DatabaseHelper(this);

		c = databaseHelper.getAllSets();
		// The activity manages this cursor across its lifecycle, and the delete path calls requery
		// on this same cursor so the list drops the removed row.
		startManagingCursor(c);

		String[] fields = new String[] { "name" };

		setListAdapter(new SelectedAdapter(this,
				R.layout.list_item_1, c, fields, new int[] { android.R.id.text1 }));

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				((SelectedAdapter) getListAdapter()).setSelectedPosition(position);

				// The selection is kept as the row's visible name rather than its row id, so later
				// actions refer to the set by name.
				TextView set = (TextView) v.findViewById(android.R.id.text1);
				message.command_set = set.getText().toString();
			}
		});
	}

	public void onResume() {
		super.onResume();

		// The menu is rebuilt on every resume, since onStop hides it.
		if (extras.containsKey(EXTRA_EDIT_COMMAND_SET)) {
			mMenu = new CustomMenu(this, this, getLayoutInflater());
			mMenu.setHideOnSelect(false);
			mMenu.setItemsPerLineInPortraitOrientation(4);
			mMenu.setItemsPerLineInLandscapeOrientation(8);
			GSMDroidApplication.MainContext.loadMenuItems(mMenu, (MENUITEM_NEW | MENUITEM_EDIT | MENUITEM_DELETE | MENUITEM_OPEN));

			// Posting defers show until the view's message queue runs it, after onResume has
			// returned.
			findViewById(R.id.ListLayout).post(new Runnable() {
				public void run() {
					mMenu.show(findViewById(R.id.menu));
				}
			});
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mMenu != null)
			mMenu.hide();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			databaseHelper.close();
		}
	}
	
	/**
	 * Only branches that reach break hide the menu at the end. The no-selection toasts, the demo
	 * refusal and both delete dialogs return early and leave the menu open.
	 */
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		switch (selection.getId()) {
		case MENUITEM_NEW:
			// With at least one set stored, checkDemo decides, and when it returns true no new set
			// is started. With zero sets the editor always opens.
			if (c.getCount() > 0 && GSMDroidApplication.MainContext.checkDemo(this)) {
				return;
			}
			Intent addMode = new Intent(getApplicationContext(), EditActivity.class);
			addMode.putExtra("NEW_CMDSET", true);
			startActivity(addMode);
			break;
		case MENUITEM_EDIT:
			if (message.command_set.equals("")) {
				Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
				return;
			}

			Intent editMode = new Intent(getApplicationContext(), EditActivity.class);
			editMode.putExtra("msgInfo", message);
			editMode.putExtra("UPDATE_CMDSET", true);
			startActivity(editMode);
			message.command_set = "";
			((SelectedAdapter) getListAdapter()).setSelectedPosition(-1);
			break;
		case MENUITEM_DELETE:
			if (message.command_set.equals("")) {
				Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// isSetUsed returns a device name when the set is referenced. A non-empty result
			// blocks deletion; an empty one leads to the confirmation dialog.
			String device_name = databaseHelper.isSetUsed(message.command_set);
			CustomDialog.Builder dialog = new CustomDialog.Builder(this);
			dialog.setCancelable(false);
			
			if (device_name.length() > 0) {
				String deletion_denied = getResources().getString(R.string.message_set_used);

				// Only the first X and the first Y of the template are replaced. quoteReplacement
				// makes any $ or \ in a set or device name appear literally instead of being read
				// as a group reference.
				deletion_denied = deletion_denied.replaceFirst("X", Matcher.quoteReplacement(message.command_set));
				deletion_denied = deletion_denied.replaceFirst("Y", Matcher.quoteReplacement(device_name));
				dialog
					.setTitle("Error!")
					.setIcon(R.drawable.error)
					.setMessage(deletion_denied)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
				).show();
				return;
			} else {
				dialog
					.setTitle(R.string.title_confirm_delete)
					.setIcon(R.drawable.alert)
					.setMessage(R.string.message_confirm_delete)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Deletes by name, then refreshes the cursor and clears both the
							// stored name and the highlighted row, so a later action cannot target
							// the removed set.
							databaseHelper.deleteCmdSet(message.command_set);
							c.requery();
							message.command_set = "";
							((SelectedAdapter) getListAdapter()).setSelectedPosition(-1);
							Toast.makeText(getBaseContext(), R.string.message_item_deleted, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}
				).show();
				return;
			}
		case MENUITEM_OPEN:
			if (message.command_set.equals("")) {
				Toast.makeText(getBaseContext(), R.string.message_no_selection, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Unlike edit, opening keeps the current selection.
			Intent openMode = new Intent(getApplicationContext(), CommandListActivity.class);
			openMode.putExtra("msgInfo", message);
			openMode.putExtra("UPDATE_COMMAND", true);
			startActivity(openMode);
			break;
		}
		if (mMenu != null)
			mMenu.hide();
	}
}
