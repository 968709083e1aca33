package application.database;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the storages mounted for the app's backups.
 */
public class StorageUtils {

	public static class StorageInfo {
		public final String path;

		public StorageInfo(String path) {
			this.path = path;
		}
	}

	/**
	 * The primary external storage, when it is mounted.
	 */
	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			list.add(new StorageInfo(Environment.getExternalStorageDirectory().getPath()));
		}
		return list;
	}
}
