package application.database;

import android.provider.BaseColumns;

/**
 * Classe che modella la tabella dispositivi nel database
 * 
 */

public interface DeviceTable extends BaseColumns {

	public static final String TABLE_NAME = "devices";
	public static final String ID = "_id"; 
	public static final String NAME = "name";
	public static final String SIM = "sim";
	/**
	 * Holds the set's display name from CommandSetList, not its CommandSet_N table name.
	 */
	public final static String CMD_SET = "cmd_set";
}
