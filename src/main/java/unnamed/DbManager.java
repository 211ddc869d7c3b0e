package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, opened on first use and kept open for the application: the stores share
 * it across threads, so open and close only mark a unit of work and never close it under another
 * user.
 */
public class DbManager {

	private static Context openedFor;
	private static SQLiteDatabase database;

	public static synchronized SQLiteDatabase getDatabase(Context context) {
		Context appContext = context.getApplicationContext();
		if (openedFor != appContext) {
			openedFor = appContext;
			database = new Helper(appContext).getWritableDatabase();
		}
		return database;
	}

	public static void open() {
	}

	public static void close() {
	}

	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, "popup_player.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			VideoStore.createTable(db);
			PlaylistVideoStore.createTable(db);
			PlaylistDao.createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
