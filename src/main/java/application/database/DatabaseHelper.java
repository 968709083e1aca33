/*
 * Creates, migrates and queries the app's SQLite schema: a devices table, an archive of SMS
 * messages, a scheduler table, and one table per command set. Command sets are listed in
 * CommandSetList, which maps each set's display name to its physical table name, CommandSet_N.
 * Most set operations first look up that table name by display name and then build SQL against it.
 * Most methods catch their own exceptions, store the message in the static last_error and return
 * false, 0, -1, an empty string or null, so callers read getLastError after a failed call.
 */
package application.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Classe Helper per la creazione del database e l'estrapolazione dei dati 
 * 
 */

public class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising this number makes the platform call onUpgrade with the stored version; each
		 * upgrade step is guarded by oldVersion < N, so a database several versions behind runs
		 * every later step in order.
		 */
		private final static int DB_VERSION = 6;
		private final static String DB_NAME = "GsmDroid.db";
		/**
		 * Values for the filter argument of getAllSms: FILTER_CONTACT selects one SIM's messages,
		 * and FILTER_DATE selects received messages from a given timestamp onward.
		 */
		public static final int FILTER_CONTACT = 1;
		public static final int FILTER_DATE = 2;
		/**
		 * Static but assigned in the constructor; its "yyyy-MM-dd HH:mm:ss" pattern makes text
		 * order match time order, which the timestamp >= ? comparison in getAllSms relies on.
		 */
		@SuppressLint("SimpleDateFormat")
		private static SimpleDateFormat dateFormat;
		/**
		 * Shared by all instances and overwritten by each caught exception; it is never cleared,
		 * so after a successful call it still holds the previous message.
		 */
		private static String last_error;
		
		public DatabaseHelper(Context ctx) {
			super(ctx, DB_NAME, null, DB_VERSION);
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}

		/**
		 * A fresh database is built at the current schema, so the upgrade steps never run on it:
		 * devices already has prefix, and new set tables get type and editable from createCmdSet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			//create tables
			createDevice(db);
			createCmdSetList(db);
			createArchive(db);
			createScheduler(db);
		}
		//Versione corrente: DB_VERSION
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//Ver 2-> creata tabella CommandSetList
			if(oldVersion < 2)
				try{
					// Lists every user table except the known system and app tables; at version 1
					// each remaining table is treated as a command set named by the user.
					String query = "SELECT rowid AS _id, name FROM sqlite_master WHERE type = 'table' AND name <> 'android_metadata' AND name <> 'devices' AND name <> 'CommandSetList' AND name <> 'sqlite_sequence'";
					Cursor list = db.rawQuery(query, null);
					// CommandSetList is excluded by the name filter above, so creating it here
					// does not add it to the list being migrated.
					createCmdSetList(db);
					
					// Old set i is registered under its old table name as display name, and its
					// table is renamed to CommandSet_i, so countCmdSet can parse the number later.
					if(list.moveToFirst()){
						int i=1;
						do{
						//Insert all previous Set_of_command in CommandSetList table 
							ContentValues v = new ContentValues();
							v.put("command_set", "CommandSet_"+i);
							v.put("name", list.getString(list.getColumnIndex("name")));
							db.insert("CommandSetList", null, v);
						//Rename previous table in order to sync them with the insert in CmdSetList table
							query = "ALTER TABLE "+list.getString(list.getColumnIndex("name"))+" RENAME TO CommandSet_"+i;
							db.execSQL(query);
							i++;
						}while(list.moveToNext());
					}
					list.close();
				}catch(Exception e){
					// A failure ends only this step; the later version checks still run.
					last_error = e.getMessage().toString();
				}
			//Ver 3-> creata tabella archive
			if(oldVersion <3 )
				createArchive(db);
			//Ver 4-> aggiunta colonna tipo comando
			if(oldVersion <4)
				try{
						// Adds the type column with default 0 to every registered set table.
						String query = "SELECT command_set FROM CommandSetList";
						Cursor list = db.rawQuery(query, null);
						
						if(list.moveToFirst()){
							do{
							//for each table (or subset of commands) add type column
								String set_name = list.getString(list.getColumnIndex("command_set"));
								query = "ALTER TABLE "+set_name+" ADD COLUMN "+CmdSetTable.TYPE+" INTEGER NOT NULL DEFAULT 0";
								db.execSQL(query);
							}while(list.moveToNext());
						}
						list.close();
					}catch(Exception e){
						last_error = e.getMessage().toString();
					}
			//Ver 5-> Aggiunto prefisso dispositivi
			if(oldVersion < 5)
				try{
					// Adds the prefix column that createDevice already includes for new databases.
					String query = "ALTER TABLE main.devices ADD COLUMN prefix TEXT";
					db.execSQL(query);
				}catch(Exception e){
					last_error = e.getMessage().toString();
				}
			//Ver 6 -> Aggiunto scheduler e campo editabilità comando
			if(oldVersion < 6)
				try{
					// Adds the editable column to each set table; createScheduler sits in the same
					// try, so it runs only if every ALTER before it succeeded.
					String query = "SELECT command_set FROM CommandSetList";
					Cursor list = db.rawQuery(query, null);
						
					if(list.moveToFirst()){
							do{
								//for each table (or subset of commands) add editable column
									String set_name = list.getString(list.getColumnIndex("command_set"));
									query = "ALTER TABLE "+set_name+" ADD COLUMN editable BOOLEAN NOT NULL DEFAULT TRUE";
									db.execSQL(query);
							}while(list.moveToNext());
						}
						list.close();
						
						createScheduler(db);
						
				}catch(Exception e){
						last_error = e.getMessage().toString();
				}
		}

		
		/**
		 * SIM and name are both UNIQUE, so inserting a second device with the same number or name
		 * fails.
		 */
		private boolean createDevice(SQLiteDatabase db){
			try{
				String query = "CREATE TABLE " + DeviceTable.TABLE_NAME  
				+ " (" + DeviceTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT ," 
				+ DeviceTable.SIM + " TEXT NOT NULL UNIQUE,"
				+ DeviceTable.NAME + " TEXT NOT NULL UNIQUE,"
				+ DeviceTable.CMD_SET + " TEXT NOT NULL,"
				+ "prefix TEXT "
				+ ")";
			    db.execSQL(query);
			    return true;
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
		}
		
		/**
		 * command_set holds the physical table name and name holds the display name; both are
		 * unique, so neither can map to two rows.
		 */
		private boolean createCmdSetList(SQLiteDatabase db){
			try{
				String query = "CREATE TABLE CommandSetList"  
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT ," 
				+ "command_set TEXT NOT NULL UNIQUE ,"
				+ "name TEXT NOT NULL UNIQUE)";
			    db.execSQL(query);
			    return true;
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
		}

		/**
		 * Stores device, SIM, set, command name and text as plain strings rather than references;
		 * date and days may be null, and enable defaults to 1.
		 */
		private boolean createScheduler(SQLiteDatabase db){
			try{
				String query = "CREATE TABLE scheduler"  
        		+" (_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
        		+"device VARCHAR NOT NULL,"
        		+"sim VARCHAR NOT NULL, "
        		+"cmdset VARCHAR NOT NULL,"
        		+"cmdname VARCHAR NOT NULL,"
        		+"cmdtext VARCHAR NOT NULL, "
        		+"date VARCHAR,"
        		+"time VARCHAR NOT NULL, "
        		+"days VARCHAR,"
        		+"enable BOOL DEFAULT (1))";
			    db.execSQL(query);
			    return true;
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
		}
		
		/**
		 * Returns the highest N among the CommandSet_N tables, not the number of rows. For
		 * example, with CommandSet_2 and CommandSet_10, ordering by length puts CommandSet_10
		 * last, and substring(11) drops the 11-character prefix to give 10. It returns 0 when
		 * there are no sets and -1 on error.
		 */
		public int countCmdSet(){
			try{
				// order by length first so that CommandSet_10 follows CommandSet_9
				String query = "SELECT command_set FROM CommandSetList ORDER BY LENGTH(command_set), command_set";
				Cursor tab = getReadableDatabase().rawQuery(query, null);
				if(tab.getCount() > 0){
					tab.moveToLast();
					String table = tab.getString(0);
					tab.close();
					return Integer.valueOf(table.substring(11,table.length()));
				}else{
					tab.close();
					return 0;
				}
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return -1;
			}
		}
		
		/**
		 * The table and its CommandSetList row are made in one transaction, so a name that is
		 * already taken leaves no table behind.
		 */
		public boolean createCmdSet(String setname){
			// getWritableDatabase returns the same open database each time, so every statement
			// below runs inside this one transaction.
			getWritableDatabase().beginTransaction();
			try{
				// If countCmdSet fails with -1, the new table is CommandSet_0.
				int newSetId = countCmdSet()+1;
				String query = "CREATE TABLE CommandSet_"+newSetId+" ("+CmdSetTable.ID+" INTEGER PRIMARY KEY AUTOINCREMENT ," 
				+ CmdSetTable.NAME + " TEXT NOT NULL UNIQUE,"
				+ CmdSetTable.TEXT + " TEXT NOT NULL,"
				+ CmdSetTable.TYPE +" INTEGER NOT NULL DEFAULT (0) ,"
				+ "editable BOOLEAN NOT NULL DEFAULT TRUE)";
			    getWritableDatabase().execSQL(query);
			    ContentValues v = new ContentValues();
				v.put("command_set", "CommandSet_"+newSetId);
				v.put("name", setname);
				// insertOrThrow makes a duplicate display name throw, so setTransactionSuccessful
				// is skipped and endTransaction rolls back the CREATE TABLE.
				getWritableDatabase().insertOrThrow("CommandSetList", null, v);
				getWritableDatabase().setTransactionSuccessful();
			    return true;
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}finally{
				getWritableDatabase().endTransaction();
			}
		}
		
		/**
		 * timestamp receives text formatted by dateFormat in insertSms.
		 */
		private boolean createArchive(SQLiteDatabase db){
			try{
				String query = "CREATE TABLE archive"  
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "sim TEXT NOT NULL ,"
				+ "content TEXT NOT NULL,"
				+ "timestamp DATE NOT NULL, "
				+ "received BOOL NOT NULL "
				+ ")";
			    db.execSQL(query);
			    return true;
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
		}
		
		/**
		 * If no set has this name, getString throws on the empty cursor and the method returns
		 * false. The DROP and the registry delete are not in a transaction, and devices that refer
		 * to the set are left as they are; isSetUsed reports such a device.
		 */
		public boolean deleteCmdSet(String name){
			try{
				Cursor tab = getReadableDatabase().query("CommandSetList", new String[]{"command_set"}, "name=?", new String[]{name}, null, null, null);
				tab.moveToFirst();
				String table = tab.getString(0);
				tab.close();
				getWritableDatabase().execSQL("DROP TABLE "+table );
				getWritableDatabase().delete("CommandSetList", "name=?", new String[]{name});
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}
		
		/**
		 * Deleting a name that matches no row still returns true.
		 */
		public boolean deleteDevice(String deleted){
			try{
				getWritableDatabase().delete(DeviceTable.TABLE_NAME, DeviceTable.NAME+"=?", new String[]{deleted});
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}
		
		/**
		 * Resolves the set's table, then deletes the command by its unique name within that table.
		 */
		public boolean deleteCommand(String set_name, String deleted){
			try{
				Cursor tab = getReadableDatabase().query("CommandSetList", new String[]{"command_set"}, "name=?", new String[]{set_name}, null, null, null);
				tab.moveToFirst();
				String table = tab.getString(0);
				tab.close();
				getWritableDatabase().delete(table, CmdSetTable.NAME+"=?", new String[]{deleted});
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}

		public boolean deleteSchedule(int id){
			try{
				getWritableDatabase().delete("scheduler", "_id=?", new String[]{String.valueOf(id)});
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}
		
		/**
		 * The argument is matched against the archive's sim column.
		 */
		public boolean clearSmsArchive(String device){
			try{
				getWritableDatabase().delete("archive", "sim=?",new String[]{device});
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}
		
		/**
		 * insertOrThrow turns a UNIQUE conflict on name or SIM into an exception, so it is
		 * reported as false.
		 */
		public boolean insertDevice(String name, String sim, String cmd_set, String prefix){
			try{
				ContentValues v = new ContentValues();
				v.put(DeviceTable.NAME,name);
				v.put(DeviceTable.SIM, sim);
				v.put(DeviceTable.CMD_SET, cmd_set);
				v.put("prefix", prefix);
				getWritableDatabase().insertOrThrow(DeviceTable.TABLE_NAME, null, v);
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}
		
		/**
		 * Returns an empty string when the set is missing; callers that build SQL with it then get
		 * an error from the database instead.
		 */
		private String retriveSetTable(String set_name){
			try{
				Cursor tab = getReadableDatabase().query("CommandSetList", new String[]{"command_set"}, "name=?", new String[]{set_name}, null, null, null);
				tab.moveToFirst();
				String table = tab.getString(0);
				tab.close();
				return table;
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return "";
			}
		}
		
		/**
		 * editable is not set here, so it takes its column default.
		 */
		public boolean insertCommand(String set_name, String name, String cmd_text, int cmd_type) {
			try{
				String table = retriveSetTable(set_name);
				ContentValues v = new ContentValues();
				v.put(CmdSetTable.NAME,name);
				v.put(CmdSetTable.TEXT, cmd_text);
				v.put(CmdSetTable.TYPE, cmd_type);
				getWritableDatabase().insertOrThrow(table, null, v);
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}
		
		public boolean insertSchedule(String device, String sim, String cmdset, String cmdname, String cmdtext, String date, String time, String days){
			 try{
				ContentValues values = new ContentValues();
				values.put("device",device);
				values.put("sim",sim);
				values.put("cmdset",cmdset);
				values.put("cmdname",cmdname);
				values.put("cmdtext",cmdtext);
				values.put("date",date);
				values.put("time",time);
				values.put("days",days);
				// New schedules always start enabled.
				values.put("enable", true);
				getWritableDatabase().insertOrThrow("scheduler",null,values);
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}
		
		/**
		 * Swaps a command's _id with a neighbouring _id, so ordering by _id moves the command. It
		 * returns the new id, or 0 when old_id is 0, when there is no row in that direction, or on
		 * error.
		 */
		public int move_command(String set_name, int old_id, int jump) {
			int new_id;
				
				if(old_id == 0)
					return 0;	
				else
					try{
						String table = retriveSetTable(set_name);
						String query = "SELECT MAX("+CmdSetTable.ID+") AS maxId FROM "+table;
						Cursor tab = getReadableDatabase().rawQuery(query, null);
						tab.moveToFirst();
						// max_id + 1 is known to be free, so it serves as a parking id during the
						// swap, because _id is a primary key and cannot be duplicated even
						// briefly.
						int max_id = tab.getInt(0) ,tmp_id = max_id+1;
						tab.close();
						// A negative jump scans lower ids nearest first, and a positive jump scans
						// higher ids nearest first.
						if(jump<0)
							query="SELECT "+CmdSetTable.ID+" FROM "+table+" WHERE "+CmdSetTable.ID+"<"+old_id+" ORDER BY "+CmdSetTable.ID+" DESC";
						else
							query="SELECT "+CmdSetTable.ID+" FROM "+table+" WHERE "+CmdSetTable.ID+">"+old_id+" ORDER BY "+CmdSetTable.ID+" ASC";
						tab = getReadableDatabase().rawQuery(query, null);
						int count = tab.getCount();
						int abs = Math.abs(jump);
						if( count == 0 ){
							tab.close();
							return 0;
						}
						tab.moveToFirst();
						if(count >= abs)
							new_id=tab.getInt(abs-1);
						else 
							new_id=tab.getInt(count-1);
						tab.close();
						// swap ids through a temporary id beyond the current maximum
						ContentValues v = new ContentValues();
						v.put(CmdSetTable.ID,tmp_id);
						getWritableDatabase().update(table, v, CmdSetTable.ID+"="+new_id, null);
						v.clear();
				
						v.put(CmdSetTable.ID,new_id);
						getWritableDatabase().update(table, v, CmdSetTable.ID+"="+old_id, null);
						v.clear();
						v.put(CmdSetTable.ID,old_id);
						getWritableDatabase().update(table, v, CmdSetTable.ID+"="+tmp_id, null);					
					}catch(Exception e){
						last_error = e.getMessage().toString();
						return 0;
					}
				
			return new_id;
		}
		
		/**
		 * The Date is stored as dateFormat text, so it sorts and compares correctly as a string.
		 */
		@SuppressLint("SimpleDateFormat")
		public boolean insertSms(String sim, String content, Date date, boolean received){
			try{
				ContentValues v = new ContentValues();
				v.put("sim", sim);
				v.put("content", content);
				v.put("timestamp", dateFormat.format(date));
				v.put("received", received);
				getWritableDatabase().insert("archive", null, v);
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}

		/**
		 * The caller supplies the WHERE clause and its arguments, and all four columns are
		 * overwritten, including with null.
		 */
		public boolean updateDevice(String name, String sim, String cmd_set, String prefix, String where, String[] wargs){
			try{
				ContentValues v = new ContentValues();
				v.put(DeviceTable.NAME,name);
				v.put(DeviceTable.SIM, sim);
				v.put(DeviceTable.CMD_SET, cmd_set);
				v.put("prefix", prefix);
				getWritableDatabase().update(DeviceTable.TABLE_NAME, v, where, wargs);
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}
		
		/**
		 * Devices store the set's display name in cmd_set, so the rename is copied to them; the
		 * physical CommandSet_N table keeps its name.
		 */
		public boolean updateCmdSet(String old_name, String new_name){
			try{
				ContentValues v = new ContentValues();
				v.put("name", new_name);
				getWritableDatabase().update("CommandSetList", v, "name=?", new String[]{old_name});
				v.clear();
				v.put(DeviceTable.CMD_SET, new_name);
				getWritableDatabase().update(DeviceTable.TABLE_NAME, v, DeviceTable.CMD_SET+"=?", new String[]{old_name});
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}
		
		/**
		 * editable is not written, so it keeps its value.
		 */
		public boolean updateCommand(String set_name, String name, String cmd_text, int cmd_type, String where, String[] wargs){
			try{
				Cursor tab = getReadableDatabase().query("CommandSetList", new String[]{"command_set"}, "name=?", new String[]{set_name}, null, null, null);
				tab.moveToFirst();
				String table=tab.getString(0);
				tab.close();
				
				ContentValues v = new ContentValues();
				v.put(CmdSetTable.NAME, name);
				v.put(CmdSetTable.TEXT, cmd_text);
				v.put(CmdSetTable.TYPE, cmd_type);
				getWritableDatabase().update(table, v, where, wargs);
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return false;
			}
			return true;
		}
	       
		/**
		 * date, time and days are always overwritten, even with null; enable is written only when
		 * days is non-null, otherwise it keeps its stored value.
		 */
		public boolean updateSchedule(String date, String time, String days, boolean enable, int id){
				try{
					ContentValues values = new ContentValues();
					values.put("date", date);
					values.put("time", time);
					values.put("days", days);
					if(days != null)
						values.put("enable", enable);
					
					getWritableDatabase().update("scheduler", values, "_id=?", new String[]{String.valueOf(id)});
				}catch(Exception e){
					last_error = e.getMessage().toString();
					return false;
				}
				return true;
		}
		
		public boolean enableSchedule(boolean status, int id){
			try{
				ContentValues values = new ContentValues();
				values.put("enable", status);
				getWritableDatabase().update("scheduler", values, "_id=?", new String[]{String.valueOf(id)});
				}catch(Exception e){
					last_error = e.getMessage().toString();
					return false;
				}
				return true;
		}
		
		/**
		 * Returns the name of the first device using the set, or an empty string both when none
		 * does and on error.
		 */
		public String isSetUsed(String set_name){
			try{
				Cursor c = getReadableDatabase().query(DeviceTable.TABLE_NAME, new String[]{"*"}, DeviceTable.CMD_SET+"=?", new String[]{set_name}, null, null, null);
				if(c.getCount()>0){
					c.moveToFirst();
					String name = c.getString(c.getColumnIndex(DeviceTable.NAME));
					c.close();
					return name;
				}
				c.close();
				return "";
			}catch(Exception e){
				last_error = e.getMessage().toString();
				return "";
			}
		}
		
		/**
		 * Expects the incoming number in v[1]. A device matches when that number contains its
		 * stored SIM, so "12345" matches "+3912345"; the first match in table order wins. On a
		 * match, v[0] receives the device name and v[1] the stored SIM; otherwise v[0] receives
		 * the raw number.
		 */
		public boolean locateContact(String[] v){
			try{
				String query = "SELECT "+DeviceTable.NAME+", "+DeviceTable.SIM+" FROM "+DeviceTable.TABLE_NAME;
				Cursor tab = getReadableDatabase().rawQuery(query, null);
				
				if(tab.moveToFirst()){
					do{
						String number = tab.getString(tab.getColumnIndex(DeviceTable.SIM));
						if(v[1].contains(number) ){
							v[0] = tab.getString(tab.getColumnIndex(DeviceTable.NAME));
							v[1] = number;
							tab.close();
							return true;
						}
					}while(tab.moveToNext());
				}
				
				tab.close();
				v[0]=v[1];
				return false;
			}catch(Exception e){
				last_error = e.getMessage().toString();
				v[0]=v[1];
				return false;
			}
		}

		/**
		 * Runs any SQL text as given; the caller owns and must close the returned cursor.
		 */
		public Cursor execQuery(String query){
			return getReadableDatabase().rawQuery(query, null);
		}
		
		/**
		 * Rows whose type column is 3, in _id order; there is no catch, so database errors
		 * propagate.
		 */
		public Cursor getAllGroups(String set_name){
			String table = retriveSetTable(set_name);
			String query = "SELECT * FROM "+table+" WHERE "+CmdSetTable.TYPE+"=3 ORDER BY "+CmdSetTable.ID;
			return getReadableDatabase().rawQuery(query, null);
		}
		
		public Cursor getAllCommands(String set_name){
			String table = retriveSetTable(set_name);
			String query = "SELECT * FROM "+table+" ORDER BY "+CmdSetTable.ID;
			return getReadableDatabase().rawQuery(query, null);
		}
		
		/**
		 * ids strictly between id1 and id2, with id2 <= 0 meaning no upper bound; for example, id1
		 * 4 and id2 9 give ids 5 to 8.
		 */
		public Cursor getCommandSubset(String set_name, int id1, int id2){
			String table = retriveSetTable(set_name);
			String query = "SELECT * FROM "+table +" WHERE " + CmdSetTable.ID + ">" +id1;
			if(id2>0)
				query += " AND " +CmdSetTable.ID+"<"+id2;
			query+=" ORDER BY "+CmdSetTable.ID;
			return getReadableDatabase().rawQuery(query, null);
		}

		/**
		 * No catch: when no device has this name, moveToFirst fails and getString throws.
		 */
		public String getPrefix(String dev){
			Cursor tab = getReadableDatabase().query(DeviceTable.TABLE_NAME, new String[]{"prefix"}, DeviceTable.NAME+"=?", new String[]{dev}, null, null, null);
			tab.moveToFirst();
			return tab.getString(tab.getColumnIndex("prefix"));
		}
		public Cursor getAllSets(){
			String query = "SELECT * FROM CommandSetList ORDER BY name";
			return getReadableDatabase().rawQuery(query, null);	
		}

		public Cursor getAllDevices(){
			String query = "SELECT * FROM "+DeviceTable.TABLE_NAME+" ORDER BY "+DeviceTable.NAME;
			return getReadableDatabase().rawQuery(query, null);	
		}
		
		/**
		 * The date filter joins with devices to name the sender, so a received message whose SIM
		 * matches no device is omitted. It returns null when the query throws.
		 */
		public Cursor getAllSms(int filter,String content){
			Cursor c=null;
			try{
				String query="";
				String[] args = null;
				if(filter == FILTER_CONTACT){
					query = "SELECT _id, sim, content"
					+ ", received, timestamp"
					+ " FROM archive"
					+" WHERE sim=?"
					+" ORDER BY timestamp DESC";
					args = new String[]{String.valueOf(content)};
				}
				else
					if (filter == FILTER_DATE){
						query = "SELECT archive._id, devices."+DeviceTable.NAME+" AS sender" +
								", archive.content, archive.received"+
								", archive.timestamp FROM archive, devices "
								+"WHERE archive.sim = devices."+DeviceTable.SIM+
								" AND archive.received = 1"
								+" AND timestamp >= ?"
								+" ORDER BY timestamp DESC";
						args = new String[]{String.valueOf(content)};
					}
				c = getReadableDatabase().rawQuery(query, args);
			}
			catch(Exception e){
				last_error = e.getMessage().toString();
			}
			return c;
		}
		
		public Cursor getAllSchedule(){
			Cursor c = null;
			try{
				String query = "SELECT * FROM scheduler ORDER BY _id DESC";
				c = getReadableDatabase().rawQuery(query, null);
			}catch(Exception e){
				last_error = e.getMessage().toString();
			}
			return c;
		}
		
		/**
		 * Scans from the first row and returns the position of the first match, or -1 for an empty
		 * cursor. The loop stops on the last row without comparing it, so when no earlier row
		 * matches, the result is the last position. The cursor is left moved.
		 */
		public int indexOf(Cursor c, String columnName, String s){
			if( c.getCount() == 0)
				return -1;
			c.moveToFirst();
			while(!c.isLast()){
				String r = c.getString(c.getColumnIndex(columnName));
				 if(r.compareTo(s) == 0)
					return c.getPosition();
				 else
					 c.moveToNext();
			}
			return c.getPosition();
		}
		
		/**
		 * Returns the message from the most recent caught exception across all instances, or null
		 * if none has occurred.
		 */
		public String getLastError(){
			return last_error;
		}
	 }
