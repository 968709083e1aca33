/*
 * Sends commands of the three kinds from a device's command list and checks what leaves the phone.
 * The setup stores one set with an SMS, a DTMF and a call command at rows 0, 1 and 2, and a device
 * with number 555 and prefix PIN. SMS sends are read from the shadow SmsManager and calls from the
 * next started ACTION_CALL intent. The remaining tests cover the confirm dialog, runtime
 * permission requests, the password, pages built from groups, ending a call after a delay, and the
 * standalone send activity.
 */
package application.gsmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import application.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 13 and 16: a command sent as SMS, DTMF or call. */
public class SendTest extends AppTest {

	@Before
	public void device() {
		// Cleared first so a null last-sent check sees only this test's sends.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		db.createCmdSet("Gate");
		db.insertCommand("Gate", "Open", "#OPEN", Message.SMS);
		db.insertCommand("Gate", "Tone", "12", Message.DTMF);
		db.insertCommand("Gate", "Ring", "", Message.CALL);
		db.insertDevice("Home", "555", "Gate", "PIN");
	}

	private void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	private ShadowSmsManager.TextSmsParams sent() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** Taps the command at the row of the device's list and sends it. */
	private void send(int row) {
		// Opens the command list for device Home directly, so row 0 is the SMS, row 1 the DTMF and
		// row 2 the call command from the setup.
		Message home = new Message();
		home.putcmd("Home", "555", "Gate", "", "", 0);
		CommandListActivity list = start(CommandListActivity.class, new Intent(main, CommandListActivity.class).putExtra("msgInfo", home));
		tapRow(list, row);
		menu(R.string.button_send);
	}

	private String called() {
		Intent call = nextStarted(main);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled number and digits sit in the scheme-specific part of the tel URI.
		return call.getData().getSchemeSpecificPart();
	}

	@Test
	public void smsGoesWithThePrefixAndIsArchived() throws Exception {
		setPref("enableStoring", true);
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
		DeviceListActivity devices = start(DeviceListActivity.class, new Intent(main, DeviceListActivity.class).putExtra("listDevice", true));
		tapRow(devices, 0);
		CommandListActivity list = follow(devices, CommandListActivity.class);
		assertEquals("Home - " + main.getString(R.string.header_command), text(list, R.id.header));
		menu(R.string.button_send);
		// Send with no row tapped only shows the no-selection toast.
		assertEquals(main.getString(R.string.message_no_selection), ShadowToast.getTextOfLatestToast());

		tapRow(list, 0);
		menu(R.string.button_send);
		assertEquals("555", sent().getDestinationAddress());
		assertEquals("PIN#OPEN", sent().getText());
		// Reporting success on the sent intent brings the sent toast and, with storing on, one
		// archived message for 555.
		sent().getSentIntent().send(Activity.RESULT_OK);
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.message_sms_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getAllSms(DatabaseHelper.FILTER_CONTACT, "555").getCount());
	}

	@Test
	public void dtmfAndCallAreCalls() {
		grant(Manifest.permission.CALL_PHONE);
		send(1);
		// A DTMF command dials the number, a comma pause, then prefix and digits: "555" + "," +
		// "PIN" + "12".
		assertEquals("555,PIN12", called());
		setPref("enableConfirm", true);
		send(2);
		// The call command's text is empty, so only the number and comma are dialled; even with
		// confirm on, it is placed without a dialog being accepted.
		assertEquals("555,", called());
	}

	@Test
	public void confirmSendsTheEditedTextAndRefusesAnEmptyOne() {
		setPref("enableConfirm", true);
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
		send(0);
		// With confirm on, nothing goes until the dialog, which is prefilled with prefix plus
		// command.
		assertNull(sent());
		assertEquals("PIN#OPEN", dialogText(R.id.EditText));
		((EditText) dialog().findViewById(R.id.EditText)).setText("PIN#CLOSE");
		confirm();
		assertEquals("PIN#CLOSE", sent().getText());

		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		send(0);
		((EditText) dialog().findViewById(R.id.EditText)).setText("");
		confirm();
		// An emptied field is refused with the missing-part toast, and nothing is sent.
		assertEquals(main.getString(R.string.message_missing_part), ShadowToast.getTextOfLatestToast());
		assertNull(sent());
	}

	@Test
	public void aMissingPermissionIsAskedForThenTheSendRuns() {
		send(0);
		assertNull(sent());
		// Without permissions, the send requests CALL_PHONE first and sends nothing.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		answerPermissions(PackageManager.PERMISSION_DENIED);
		assertNull(sent());

		send(0);
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
		// Once the permissions are granted and the request answered, the waiting send goes
		// through.
		answerPermissions(PackageManager.PERMISSION_GRANTED);
		assertEquals("PIN#OPEN", sent().getText());
	}

	@Test
	public void aWrongPasswordSendsNothing() {
		setPref("security_opt3", true);
		setPref("password", "1234");
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
		send(0);
		((EditText) dialog().findViewById(R.id.EditText)).setText("0000");
		confirm();
		// A wrong password keeps the dialog open with the rejection text; the right one then
		// sends.
		assertEquals(main.getString(R.string.message_password_rejected), dialogText(R.id.AlertText));
		assertNull(sent());
		((EditText) dialog().findViewById(R.id.EditText)).setText("1234");
		confirm();
		assertEquals("PIN#OPEN", sent().getText());
	}

	@Test
	public void pagesFollowTheGroups() {
		db.createCmdSet("Lights");
		db.insertCommand("Lights", "Hall", "", Message.GROUP);
		db.insertCommand("Lights", "Hall on", "H1", Message.SMS);
		db.insertCommand("Lights", "Garden", "", Message.GROUP);
		db.insertCommand("Lights", "Garden on", "G1", Message.SMS);
		// The device has no prefix, so the sent text is just the command text G1.
		db.insertDevice("Flat", "777", "Lights", null);
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
		DeviceListActivity devices = start(DeviceListActivity.class, new Intent(main, DeviceListActivity.class).putExtra("listDevice", true));
		tapRow(devices, 0);
		PagerCommandListActivity pages = follow(devices, PagerCommandListActivity.class);
		ViewPager pager = pages.findViewById(R.id.viewpager);
		// Each GROUP row starts a page titled with its name and holding only the commands after
		// it, so two groups give two pages.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Garden", pager.getAdapter().getPageTitle(1));
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		ListView garden = ((PagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(android.R.id.list);
		shadowOf(garden).populateItems();
		assertEquals(1, garden.getCount());
		shadowOf(garden).performItemClick(0);
		menu(R.string.button_send);
		assertEquals("777", sent().getDestinationAddress());
		assertEquals("G1", sent().getText());
	}

	@Test
	public void offHookEndsTheCallAfterTheDelay() {
		setPref("killcalltime", "2");
		// The delay is stored as text in seconds, as the timing check at the end shows.
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS);
		send(1);
		ComponentName receiver = new ComponentName(main, PhoneStateReceiver.class);
		PackageManager pm = main.getPackageManager();
		// Placing a DTMF call enables the phone state receiver.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));

		Intent offHook = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK);
		RuntimeEnvironment.getApplication().sendBroadcast(offHook);
		ShadowLooper.idleMainLooper();
		Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (check != null && !"checkPhoneState".equals(check.getStringExtra("callmethod"))) check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(check);
		long before = SystemClock.uptimeMillis();
		// Handling that request disables the receiver again, finishes the activity and leaves a
		// delayed task on the main looper.
		MainActivity handler = start(MainActivity.class, check);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
		assertTrue(handler.isFinishing());
		long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
		assertTrue(SystemClock.uptimeMillis() - before < 2000);
		// The task is due two seconds after handling: no earlier than before + 2000 ms and no
		// later than now + 2000 ms.
		assertTrue(due >= before + 2000 && due <= SystemClock.uptimeMillis() + 2000);
	}

	@Test
	public void sendMessageActivitySendsAtOnceOrAfterItsDialog() {
		Message msg = new Message();
		msg.putcmd("Home", "555", "Gate", "Open", "", Message.SMS);
		// An empty command text is refused with a toast, and the activity finishes at once.
		assertTrue(start(SendMessageActivity.class, new Intent(main, SendMessageActivity.class).putExtra("msgInfo", msg)).isFinishing());
		assertEquals(main.getString(R.string.message_missing_part), ShadowToast.getTextOfLatestToast());
		msg.command_text = "#OPEN";
		// With text present and confirm off, it sends on start.
		start(SendMessageActivity.class, new Intent(main, SendMessageActivity.class).putExtra("msgInfo", msg));
		assertEquals("#OPEN", sent().getText());

		setPref("enableConfirm", true);
		msg.command_text = "#CLOSE";
		SendMessageActivity later = start(SendMessageActivity.class, new Intent(main, SendMessageActivity.class).putExtra("msgInfo", msg));
		// With confirm on, the activity shows its own dialog titled with the device name and
		// holding the text to edit.
		assertEquals("Home", text(later, R.id.Title));
		assertEquals("#CLOSE", text(later, R.id.EditText));
		later.findViewById(R.id.ok).performClick();
		assertEquals("#CLOSE", sent().getText());

		type(later, R.id.EditText, "");
		later.findViewById(R.id.ok).performClick();
		// Emptying the field and pressing OK is refused with the missing-part toast.
		assertEquals(main.getString(R.string.message_missing_part), ShadowToast.getTextOfLatestToast());
	}
}
