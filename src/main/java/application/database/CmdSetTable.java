package application.database;

import android.provider.BaseColumns;

/**
 * Classe che modella una tabella Set di Comandi del database
 * 
 */

public interface CmdSetTable extends BaseColumns {
	
	/**
	 * Column names shared by every CommandSet_N table; each set is its own table.
	 */
	public static final String ID = "_id"; 
	public static final String NAME = "name";
	public final static String TEXT = "cmd_text";
	public final static String TYPE = "cmd_type";
	
}
