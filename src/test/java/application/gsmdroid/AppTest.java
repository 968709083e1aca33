/*
 * Base for the Robolectric tests. Before each test it builds MainActivity through create, start
 * and resume, and opens a DatabaseHelper on it that the subclasses use to seed and check data. Its
 * helpers act as a user would, clicking custom-menu items, list rows, preferences and dialog
 * buttons, and most idle the main looper afterwards so work posted by the click has run before the
 * next assertion. follow and nextStarted take the intent an activity started and start the next
 * screen with it.
 */
package application.gsmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import application.database.DatabaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does, MainActivity first (it is GSMDroidApplication.MainContext), and
 * drives its screens: the custom menu, list rows, dialogs and settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected MainActivity main;
	protected DatabaseHelper db;

	@Before
	public void startApp() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		db = new DatabaseHelper(main);
	}

	protected void setPref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Booleans are stored as booleans and any other value is cast to String; commit writes
		// before returning, so the next read sees the value.
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else e.putString(key, (String) value);
		e.commit();
	}

	protected <T extends Activity> ActivityController<T> controller(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		return controller(cls, intent).get();
	}

	/** Starts the activity that the given one started last, checking its class. */
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Each call consumes the recorded intent, so a second call on the same activity gets the
		// next one or null.
		Intent next = nextStarted(from);
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// Starting with the recorded intent passes its extras on, as Android would.
		return start(cls, next);
	}

	protected Intent nextStarted(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** Clicks the item of the custom menu that shows now. */
	protected void menu(int caption) {
		View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The latest popup is the one CustomMenu.show opened, and the caption must match exactly;
		// its parent is the item layout that carries the click listener, so that view is clicked.
		View label = find(root, main.getString(caption));
		assertNotNull("no menu item " + main.getString(caption), label);
		((View) label.getParent()).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Answers MainActivity's last permission request as Android does, each permission alike. */
	protected void answerPermissions(int result) {
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// Every requested permission gets the same result: two permissions answered with
		// PERMISSION_DENIED give {-1, -1}.
		int[] results = new int[asked.requestedPermissions.length];
		java.util.Arrays.fill(results, result);
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		try {
			// The answer goes through Activity's non-public dispatch method, found by reflection,
			// so the activity's own onRequestPermissionsResult runs; any reflection failure fails
			// the test.
			java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
			dispatch.setAccessible(true);
			dispatch.invoke(main, asked.requestCode, answer);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens Settings and clicks the preference: the intent it started. */
	protected Intent fromSettings(String key) {
		Preferences settings = start(Preferences.class, new Intent(main, Preferences.class));
		clickPreference(settings, key);
		return nextStarted(settings);
	}

	protected void clickPreference(PreferenceActivity settings, String key) {
		android.preference.Preference p = settings.findPreference(key);
		// The preference's click listener is called directly, so the key must have one set.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		ShadowLooper.idleMainLooper();
	}

	protected void tapRow(Activity a, int position) {
		ListView list = a.findViewById(android.R.id.list);
		// The rows are laid out first because a click by position needs the row views.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
	}

	protected static View find(View v, String text) {
		// Searches depth-first in child order, checking the view before its children; returns the
		// first exact text match, or null when there is none.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	protected Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	/** Clicks the first (Yes, OK, Send) button of the latest dialog. */
	protected void confirm() {
		dialog().findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
