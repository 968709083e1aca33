/*
 * Writes a version 1 database by hand, a devices table plus one table per command set named after
 * the set, then lets DatabaseHelper open it, which must bring it to version 6. The checks cover
 * the sets moved into CommandSetList, the old commands keeping their text, the device still linked
 * to its set, and the schedule and SMS tables working afterwards.
 */
package application.gsmdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import application.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17: a version 1 database reaches version 6 with its data kept. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

	@Test
	public void versionOneKeepsDevicesSetsAndCommands() {
		Context app = RuntimeEnvironment.getApplication();
		// The helper must open this same file for its upgrade to run on these tables.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("GsmDroid.db"), null);
		old.execSQL("CREATE TABLE devices (_id INTEGER PRIMARY KEY AUTOINCREMENT, sim TEXT NOT NULL UNIQUE, name TEXT NOT NULL UNIQUE, cmd_set TEXT NOT NULL)");
		old.execSQL("CREATE TABLE Gate (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, cmd_text TEXT NOT NULL)");
		old.execSQL("CREATE TABLE Alarm (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, cmd_text TEXT NOT NULL)");
		old.execSQL("INSERT INTO devices (sim, name, cmd_set) VALUES ('555', 'Home', 'Gate')");
		old.execSQL("INSERT INTO Gate (name, cmd_text) VALUES ('Open', '#OPEN')");
		// Version 1 is what makes the helper treat the file as the old schema.
		old.setVersion(1);
		old.close();

		DatabaseHelper db = new DatabaseHelper(app);
		assertEquals(6, db.getReadableDatabase().getVersion());
		Cursor sets = db.execQuery("SELECT command_set, name FROM CommandSetList ORDER BY command_set");
		StringBuilder s = new StringBuilder();
		while (sets.moveToNext()) s.append(sets.getString(0)).append('=').append(sets.getString(1)).append(' ');
		// Each old table becomes one row with a numbered id, and the ids follow no fixed order of
		// the names, so the names are checked apart.
		assertTrue(s.toString(), s.toString().matches("CommandSet_1=\\w+ CommandSet_2=\\w+ "));
		assertTrue(s.toString().contains("=Gate ") && s.toString().contains("=Alarm "));

		Cursor commands = db.getAllCommands("Gate");
		commands.moveToFirst();
		assertEquals("#OPEN", commands.getString(commands.getColumnIndex("cmd_text")));
		// Old commands get type 0 and stay editable.
		assertEquals(0, commands.getInt(commands.getColumnIndex("cmd_type")));
		assertEquals(1, commands.getInt(commands.getColumnIndex("editable")));
		assertEquals("Home", db.isSetUsed("Gate"));
		// A device from version 1 has no prefix.
		assertEquals(null, db.getPrefix("Home"));
		db.insertSchedule("Home", "555", "Gate", "Open", "#OPEN", "01/01/2030", "10:00", ".......");
		assertEquals(1, db.getAllSchedule().getCount());
		db.insertSms("555", "on", new java.util.Date(), true);
		assertEquals(1, db.getAllSms(DatabaseHelper.FILTER_CONTACT, "555").getCount());
	}
}
