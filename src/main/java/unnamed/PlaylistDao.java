/*
 * Reads and writes the Playlist table through a database the caller hands in. insert, update and
 * delete each touch one row, and update and delete match it by id. getAll and findByName share
 * SELECT, and read maps the rows and closes its cursor.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The local playlist table. getAll counts each playlist's videos in PlaylistAndVideo.
 */
public class PlaylistDao {

	private SQLiteDatabase database;

	public PlaylistDao(SQLiteDatabase database) {
		this.database = database;
	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Playlist(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);");
	}

	public int insert(Playlist playlist) {
		ContentValues cv = new ContentValues();
		cv.put("name", playlist.getName());
		// insert gives the new row id, or -1 when SQLite rejects the row; the long is cast down to
		// int.
		return (int) database.insert("Playlist", null, cv);
	}

	public void delete(Playlist playlist) {
		database.delete("Playlist", "id = ?", new String[] {String.valueOf(playlist.getId())});
	}

	public void update(Playlist playlist) {
		ContentValues cv = new ContentValues();
		cv.put("name", playlist.getName());
		database.update("Playlist", cv, "id = ?", new String[] {String.valueOf(playlist.getId())});
	}

	public ArrayList<Playlist> getAll() {
		return read(database.rawQuery(SELECT + " ORDER BY p.id", null));
	}

	public Playlist findByName(String name) {
		// The schema does not make name unique, so the first match is returned, and null when
		// there is none.
		ArrayList<Playlist> found = read(database.rawQuery(SELECT + " WHERE p.name = ?", new String[] {name}));
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The correlated count gives 0 for a playlist with no PlaylistAndVideo rows. read takes the
	 * columns by position: 0 is the id, 1 the name, 2 the count.
	 */
	private static final String SELECT = "SELECT p.id, p.name, (SELECT COUNT(*) FROM PlaylistAndVideo v"
			+ " WHERE v.playlistLocalId = p.id) FROM Playlist p";

	private static ArrayList<Playlist> read(Cursor cursor) {
		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		while (cursor.moveToNext()) {
			Playlist playlist = new Playlist();
			playlist.setId(cursor.getLong(0));
			playlist.setName(cursor.getString(1));
			playlist.setVideoCount(cursor.getInt(2));
			playlists.add(playlist);
		}
		cursor.close();
		return playlists;
	}
}
