/*
 * Feeds incoming SMS through the app as the radio would and checks how they are archived, notified
 * and listed. receive wraps a PDU from pdu into an ordered SMS_RECEIVED broadcast, then idles the
 * looper so the receiver has run. The tests then read the DatabaseHelper, notification 1 and the
 * rows of SmsListActivity. device seeds a command set and the device Home with SIM 555123, which
 * decides which senders count as known.
 */
package application.gsmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import application.database.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 10: the SMS archive, its listener and its lists. */
public class ArchiveTest extends AppTest {
	/**
	 * The timestamp format that the database stores and that SmsListActivity receives in its DATE
	 * extra.
	 */
	private static final SimpleDateFormat STORED = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Before
	public void device() {
		db.createCmdSet("Gate");
		db.insertDevice("Home", "555123", "Gate", "");
	}

	private static void swapped(ByteArrayOutputStream out, int twoDigits) {
		// Packs two decimal digits into one byte with the low digit in the high nibble: 26 becomes
		// 0x62.
		out.write((twoDigits % 10) << 4 | twoDigits / 10);
	}

	/** A GSM SMS-DELIVER PDU with a 7-bit text, as the radio hands it on. */
	private static byte[] pdu(String from, String text, Date sent) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0x04);
		// A trailing F pads an odd digit count: "12345" gives the bytes 0x21, 0x43 and 0xF5, while
		// for an even count the pair loop stops before the F.
		String digits = from.replace("+", "") + "F";
		// The length byte counts digits, not bytes: "+39555123" gives 8.
		out.write(digits.length() - 1);
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i + 1 < digits.length(); i += 2) out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		out.write(0);
		out.write(0);
		SimpleDateFormat utc = new SimpleDateFormat("yy MM dd HH mm ss");
		utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// Year, month, day, hour, minute and second in UTC, each written as one swapped two-digit
		// byte.
		for (String part : utc.format(sent).split(" ")) swapped(out, Integer.parseInt(part));
		out.write(0);
		out.write(text.length());
		int bits = 0, septets = 0;
		for (char c : text.toCharArray()) {
			septets |= c << bits;
			// Each character adds 7 bits above those already held, and whole bytes leave from the
			// low end as soon as 8 bits are there.
			for (bits += 7; bits >= 8; bits -= 8, septets >>= 8) out.write(septets & 0xFF);
		}
		// Leftover bits become one last byte: the 9 characters of "Gate open" are 63 bits, written
		// as 7 full bytes plus this one.
		if (bits > 0) out.write(septets);
		return out.toByteArray();
	}

	private void receive(String from, String text, Date sent) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu(from, text, sent)});
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
		ShadowLooper.idleMainLooper();
	}

	private String notified() {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the text of notification 1, which the test expects to carry the count of received
		// messages.
		return shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString();
	}

	private String rows(ListView list) {
		shadowOf(list).populateItems();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView sender = row.findViewById(R.id.message_sender);
			ImageView icon = row.findViewById(R.id.message_image);
			// Each row reads as "sender: body date in;", with the sender part only when it is
			// visible, and in or out chosen by whether the icon came from sms_in.
			s.append(sender.getVisibility() == View.VISIBLE ? sender.getText() + ": " : "")
					.append(((TextView) row.findViewById(R.id.message_body)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.message_date_created)).getText())
					.append(shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.sms_in ? " in;" : " out;");
		}
		return s.toString();
	}

	@Test
	public void knownSendersAreStoredAndNotified() throws Exception {
		Robolectric.buildService(SmsListner.class).create().startCommand(0, 1);
		// Milliseconds are dropped so the whole-second time carried by the PDU equals sent.
		Date sent = new Date(System.currentTimeMillis() / 1000 * 1000);
		receive("+39555123", "Gate open", sent);
		Cursor stored = db.getAllSms(DatabaseHelper.FILTER_CONTACT, "555123");
		stored.moveToFirst();
		assertEquals("Gate open " + STORED.format(sent) + " 1", stored.getString(stored.getColumnIndex("content")) + " "
				+ stored.getString(stored.getColumnIndex("timestamp")) + " " + stored.getInt(stored.getColumnIndex("received")));
		assertEquals(main.getString(R.string.message_sms_notification) + " (1)", notified());

		// A sender that matches no device is not stored.
		receive("+39555999", "Spam", sent);
		assertEquals(1, db.getAllSms(DatabaseHelper.FILTER_CONTACT, "555123").getCount() + db.getAllSms(DatabaseHelper.FILTER_CONTACT, "+39555999").getCount());
		// The same number without the country prefix still matches Home, and the notification's
		// count rises to 2.
		receive("555123", "Gate closed", sent);
		assertEquals(main.getString(R.string.message_sms_notification) + " (2)", notified());

		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification opens SmsListActivity with the message time in DATE.
		Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(SmsListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(STORED.format(sent), open.getStringExtra("DATE"));
	}

	@Test
	public void aDeviceLongClickListsItsSmsAndDeleteClearsThem() throws Exception {
		db.insertSms("555123", "Open", STORED.parse("2026-12-17 05:18:00"), false);
		db.insertSms("555123", "Opened", STORED.parse("2026-12-17 05:19:30"), true);
		db.insertSms("777", "Other", STORED.parse("2026-12-17 05:20:00"), true);
		DeviceListActivity devices = start(DeviceListActivity.class, new Intent(main, DeviceListActivity.class).putExtra("listDevice", true));
		ListView list = devices.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		long down = SystemClock.uptimeMillis();
		// Presses the middle of the first row, idles for twice the long-press timeout so the long
		// click fires, then releases.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f, 0));
		ShadowLooper.idleMainLooper();
		SmsListActivity archive = follow(devices, SmsListActivity.class);
		// The long click started only the archive, no second activity.
		assertNull(nextStarted(devices));
		assertEquals("Home", text(archive, R.id.header));
		// Newest first; a received message shows in and a sent one out, with no sender name
		// because the list belongs to one device.
		assertEquals("Opened 17-12-2026 05:19:30 in;Open 17-12-2026 05:18:00 out;", rows(archive.findViewById(android.R.id.list)));

		menu(R.string.button_delete);
		confirm();
		// Delete removed only this device's messages.
		assertEquals(0, db.getAllSms(DatabaseHelper.FILTER_CONTACT, "555123").getCount());
		assertEquals(1, db.getAllSms(DatabaseHelper.FILTER_CONTACT, "777").getCount());
	}

	@Test
	public void theNotificationListsReceivedSmsSinceItsDate() throws Exception {
		db.insertSms("555123", "Old", STORED.parse("2026-12-16 23:00:00"), true);
		db.insertSms("555123", "Open", STORED.parse("2026-12-17 05:18:00"), true);
		db.insertSms("555123", "Sent", STORED.parse("2026-12-17 06:00:00"), false);
		db.insertSms("555123", "Closed", STORED.parse("2027-01-01 01:02:03"), true);
		SmsListActivity archive = start(SmsListActivity.class, new Intent(main, SmsListActivity.class).putExtra("DATE", "2026-12-17 00:00:00"));
		assertEquals(main.getString(R.string.app_name), text(archive, R.id.header));
		// Only received messages from DATE onwards are listed, newest first, with the device name
		// as sender; the earlier message and the sent one are left out.
		assertEquals("Home: Closed 01-01-2027 01:02:03 in;Home: Open 17-12-2026 05:18:00 in;", rows(archive.findViewById(android.R.id.list)));
	}
}
