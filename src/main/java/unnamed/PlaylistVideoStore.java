/*
 * Records which videos belong to which local playlist, as one PlaylistAndVideo row per
 * playlist/video pair, over a database handle the caller supplies. addVideo inserts a pair only
 * when it is absent and containsVideo tests for a pair. The delete methods remove one pair or
 * every pair of a playlist. The auto-incrementing indexPlaylist keeps insertion order, which
 * VideoStore sorts by.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callevex.popup.tube2.entity.PopupVideoYoutube;

public class PlaylistVideoStore {

	private final SQLiteDatabase database;

	public static void createTable(SQLiteDatabase database) {
		// indexPlaylist grows with each insert, so a higher value means a later-added pair.
		String sql = "CREATE TABLE PlaylistAndVideo(playlistLocalId INTEGER, " + "indexPlaylist INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "youtubeIdVideo TEXT " + ");";

		database.execSQL(sql);
	}

	public PlaylistVideoStore(SQLiteDatabase database) {
		this.database = database;
	}

	public void addVideo(PlaylistItem videoPlaylist) {
		ContentValues cv = new ContentValues();
		cv.put("youtubeIdVideo", videoPlaylist.getVideoId());
		cv.put("playlistLocalId", videoPlaylist.getPlaylistId());

		// inserts the pair only if it is not stored yet
		String query = "INSERT INTO PlaylistAndVideo(playlistLocalId, youtubeIdVideo) "
				+ "SELECT "
				+ videoPlaylist.getPlaylistId()
				+ ",?"
				+ " WHERE NOT EXISTS(SELECT * FROM PlaylistAndVideo WHERE "
				+ "playlistLocalId = "
				+ videoPlaylist.getPlaylistId()
				+ " AND youtubeIdVideo = ?);";

		String videoId = String.valueOf(videoPlaylist.getVideoId());
		// Both placeholders take the video id, one for the inserted value and one for the
		// existence check; the playlist id is written into the SQL text.
		this.database.execSQL(query, new Object[] { videoId, videoId });
	}

	public boolean containsVideo(PlaylistItem videoPlaylist) {
		String query = "SELECT * FROM PlaylistAndVideo WHERE youtubeIdVideo = ?"
				+ " AND playlistLocalId = "
				+ videoPlaylist.getPlaylistId();

		Cursor cursor = this.database.rawQuery(query,
				new String[] { String.valueOf(videoPlaylist.getVideoId()) });

		boolean found = (cursor.getCount() > 0);
		cursor.close();
		return found;
	}

	public void deleteByPlaylist(Playlist playlist) {
		try {
			database.delete("PlaylistAndVideo", "playlistLocalId = "
					+ playlist.getId(), null);
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so callers get no signal of a failed delete.
			e.printStackTrace();
		}
	}

	public void removeVideo(PopupVideoYoutube youtube, Playlist playlist) {
		try {
			database.delete("PlaylistAndVideo", "playlistLocalId = "
					+ playlist.getId() + " AND "
					+ "youtubeIdVideo = ?",
					new String[] { String.valueOf(youtube.getVideoId()) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
