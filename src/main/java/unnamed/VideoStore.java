/*
 * Stores video metadata in the SQLite table video and reads it back as PopupVideoYoutube objects,
 * over a database handle the caller supplies. insert writes a row. The update and clear methods
 * change only the favorite, history or download column. The get methods select rows by those
 * markers or by joining the PlaylistAndVideo link table kept by PlaylistVideoStore. Every read
 * copies a cursor row into a new object with the same column-to-field mapping that insert uses,
 * and the list queries return null rather than an empty list when nothing matches.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;
import java.util.List;

public class VideoStore {

    private final SQLiteDatabase database;

    public static void createTable(SQLiteDatabase database) {
        // One row per stored video, keyed by an auto-incremented id. favorite, history and
        // download act as per-video markers; the queries below treat values above zero as set, and
        // the reset methods write zero.
        String sql = "CREATE TABLE video(id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "youtubeId TEXT, "
                + "title TEXT, "
                + "duration INTEGER, "
                + "viewCount INTEGER, "
                + "author TEXT, "
                + "description TEXT, "
                + "rating TEXT, "
                + "likeCount INTEGER, "
                + "dislikeCount INTEGER, "
                + "image TEXT, "
                + "favorite INTEGER, "
                + "history INTEGER, "
                + "download INTEGER, "
                + "playlistLocalId TEXT "
                + ");";
        database.execSQL(sql);
    }

    public VideoStore(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Several columns hold fields other than their names, and every read below maps them back the
     * same way: viewCount holds the published time, author the channel id, description the channel
     * title, rating the thumbnail URL, likeCount the view count, dislikeCount the like count,
     * image the description, favorite the quality value, download the height and playlistLocalId
     * the signature. history is not written here.
     */
    public long insert(PopupVideoYoutube youtube) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("youtubeId", youtube.getVideoId());
        contentValues.put("title", youtube.getTitle());
        contentValues.put("duration", youtube.getDuration());
        contentValues.put("viewCount", youtube.getPublishedTime());
        contentValues.put("author", youtube.getChannelId());
        contentValues.put("description", youtube.getChannelTitle());
        contentValues.put("rating", youtube.getThumbnailUrl());
        contentValues.put("likeCount", youtube.getViewCount());
        contentValues.put("dislikeCount", youtube.getLikeCount());
        contentValues.put("favorite", youtube.getQuality());
        contentValues.put("download", youtube.getHeight());
        contentValues.put("image", youtube.getDescription());
        contentValues.put("playlistLocalId", youtube.getSignature());
        // Returns the new row id, or -1 if SQLite ignored the row. The only key in this schema is
        // the generated id, which is left out of the values, and youtubeId carries no UNIQUE
        // constraint.
        return this.database.insertWithOnConflict("video", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Copies the video's quality value into favorite on every row with this youtubeId. A positive
     * value puts the row into getFavoriteVideos, ranked by that value, and zero takes it out.
     */
    public void updateFavorite(PopupVideoYoutube youtube) {
        ContentValues value = new ContentValues();
        value.put("favorite", youtube.getQuality());

        try {
            database.update("video", value, "youtubeId = ?", new String[]{String.valueOf(youtube.getVideoId())});
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller cannot tell whether any row changed;
            // the other update methods below do the same.
            Log.e("updateBookmark()", "DEV.XY------------>" + e.getMessage());
        }
    }

    /**
     * tag is stored unchanged; resetDownload performs the same write with 0.
     */
    public void updateDownload(PopupVideoYoutube youtube, int tag) {
        ContentValues value = new ContentValues();
        value.put("download", tag);

        try {
            database.update("video", value, "youtubeId = ?", new String[]{String.valueOf(youtube.getVideoId())});
        } catch (Exception e) {
            Log.e("updateBookmark()", "DEV.XY------------>" + e.getMessage());
        }
    }

    /**
     * The tag becomes the history rank. getHistoryVideos keeps rows whose history is above zero
     * and lists the largest first, so tags 3, 7 and 0 give the order 7 then 3.
     */
    public void updateHistory(PopupVideoYoutube youtube, int tag) {
        ContentValues value = new ContentValues();
        value.put("history", tag);

        try {
            database.update("video", value, "youtubeId = ?", new String[]{String.valueOf(youtube.getVideoId())});
        } catch (Exception e) {
            Log.e("updateBookmark()", "DEV.XY------------>" + e.getMessage());
        }
    }

    /**
     * If several rows share the id, the loop replaces youtube on each pass, so the last row read
     * is returned; null means no row matched.
     */
    public PopupVideoYoutube findByYoutubeId(String youtubeId) {
        PopupVideoYoutube youtube = null;
        String query = "SELECT * FROM video WHERE youtubeId = ?";
        Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(youtubeId)});
        if (cursor.moveToFirst()) {
            do {
                youtube = new PopupVideoYoutube();
                youtube.setVideoId(cursor.getString(cursor.getColumnIndex("youtubeId")));
                youtube.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                youtube.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                youtube.setPublishedTime(cursor.getLong(cursor.getColumnIndex("viewCount")));
                youtube.setChannelId(cursor.getString(cursor.getColumnIndex("author")));
                youtube.setChannelTitle(cursor.getString(cursor.getColumnIndex("description")));
                youtube.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("rating")));
                youtube.setViewCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
                youtube.setLikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
                youtube.setDescription(cursor.getString(cursor.getColumnIndex("image")));
                youtube.setQuality(cursor.getInt(cursor.getColumnIndex("favorite")));
                // history and id have no matching field of their own, so they come back through
                // width and bitrate.
                youtube.setWidth(cursor.getInt(cursor.getColumnIndex("history")));
                youtube.setHeight(cursor.getInt(cursor.getColumnIndex("download")));
                youtube.setBitrate(cursor.getInt(cursor.getColumnIndex("id")));
                youtube.setSignature(cursor.getString(cursor.getColumnIndex("playlistLocalId")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return youtube;
    }

    /**
     * Joins video to PlaylistAndVideo on the YouTube id, giving one entry per joined row. An empty
     * result returns null, not an empty list.
     */
    public List<PopupVideoYoutube> getAllPlaylistVideos() {

        List<PopupVideoYoutube> items = new ArrayList<PopupVideoYoutube>();
        String query = SqlJoinBuilder.build("video", "PlaylistAndVideo",
                "youtubeId", "youtubeIdVideo");

        Cursor cursor = this.database.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            do {

                PopupVideoYoutube youtube = new PopupVideoYoutube();
                youtube.setVideoId(cursor.getString(cursor.getColumnIndex("youtubeId")));
                youtube.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                youtube.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                youtube.setPublishedTime(cursor.getLong(cursor.getColumnIndex("viewCount")));
                youtube.setChannelId(cursor.getString(cursor.getColumnIndex("author")));
                youtube.setChannelTitle(cursor.getString(cursor.getColumnIndex("description")));
                youtube.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("rating")));
                youtube.setViewCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
                youtube.setLikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
                youtube.setDescription(cursor.getString(cursor.getColumnIndex("image")));
                youtube.setQuality(cursor.getInt(cursor.getColumnIndex("favorite")));
                youtube.setWidth(cursor.getInt(cursor.getColumnIndex("history")));
                youtube.setHeight(cursor.getInt(cursor.getColumnIndex("download")));
                youtube.setBitrate(cursor.getInt(cursor.getColumnIndex("id")));
                // indexPlaylist exists only in the link table, so it is read only in the join
                // queries.
                youtube.setIndexPlaylist(cursor.getInt(cursor.getColumnIndex("indexPlaylist")));
                youtube.setSignature(cursor.getString(cursor.getColumnIndex("playlistLocalId")));
                items.add(youtube);
            } while (cursor.moveToNext());

            cursor.close();
            return items;

        } else {
            cursor.close();
            return null;
        }
    }

    public ArrayList<PopupVideoYoutube> getPlaylistVideos(Playlist playlist) {

        ArrayList<PopupVideoYoutube> items = new ArrayList<PopupVideoYoutube>();
        // The ORDER BY clause rides along on the playlist id value. Because indexPlaylist grows
        // with every insert, DESC puts the most recently added videos of that playlist first.
        String query = SqlJoinBuilder.build("video", "PlaylistAndVideo",
                "youtubeId", "youtubeIdVideo", "playlistLocalId", playlist
                        .getId() + " ORDER BY t2.indexPlaylist DESC");

        Cursor cursor = this.database.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            do {

                PopupVideoYoutube youtube = new PopupVideoYoutube();
                youtube.setVideoId(cursor.getString(cursor.getColumnIndex("youtubeId")));
                youtube.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                youtube.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                youtube.setPublishedTime(cursor.getLong(cursor.getColumnIndex("viewCount")));
                youtube.setChannelId(cursor.getString(cursor.getColumnIndex("author")));
                youtube.setChannelTitle(cursor.getString(cursor.getColumnIndex("description")));
                youtube.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("rating")));
                youtube.setViewCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
                youtube.setLikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
                youtube.setDescription(cursor.getString(cursor.getColumnIndex("image")));
                youtube.setQuality(cursor.getInt(cursor.getColumnIndex("favorite")));
                youtube.setWidth(cursor.getInt(cursor.getColumnIndex("history")));
                youtube.setHeight(cursor.getInt(cursor.getColumnIndex("download")));
                youtube.setBitrate(cursor.getInt(cursor.getColumnIndex("id")));
                youtube.setIndexPlaylist(cursor.getInt(cursor.getColumnIndex("indexPlaylist")));
                youtube.setSignature(cursor.getString(cursor.getColumnIndex("playlistLocalId")));
                items.add(youtube);
            } while (cursor.moveToNext());

            cursor.close();
            return items;

        } else {
            cursor.close();
            return null;
        }
    }

    public ArrayList<PopupVideoYoutube> getFavoriteVideos() {
        ArrayList<PopupVideoYoutube> list = new ArrayList<PopupVideoYoutube>();
        // Rows with favorite 5, 2 and 0 come back as the 5 row and then the 2 row; the 0 row is
        // left out.
        String query = "SELECT * FROM video WHERE favorite > 0 ORDER BY favorite DESC";
        Cursor cursor = this.database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                PopupVideoYoutube youtube = new PopupVideoYoutube();
                youtube.setVideoId(cursor.getString(cursor.getColumnIndex("youtubeId")));
                youtube.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                youtube.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                youtube.setPublishedTime(cursor.getLong(cursor.getColumnIndex("viewCount")));
                youtube.setChannelId(cursor.getString(cursor.getColumnIndex("author")));
                youtube.setChannelTitle(cursor.getString(cursor.getColumnIndex("description")));
                youtube.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("rating")));
                youtube.setViewCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
                youtube.setLikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
                youtube.setDescription(cursor.getString(cursor.getColumnIndex("image")));
                youtube.setQuality(cursor.getInt(cursor.getColumnIndex("favorite")));
                youtube.setWidth(cursor.getInt(cursor.getColumnIndex("history")));
                youtube.setHeight(cursor.getInt(cursor.getColumnIndex("download")));
                youtube.setBitrate(cursor.getInt(cursor.getColumnIndex("id")));
                youtube.setSignature(cursor.getString(cursor.getColumnIndex("playlistLocalId")));
                list.add(youtube);
            } while (cursor.moveToNext());
            cursor.close();
            return list;
        }
        cursor.close();
        return null;
    }

    public ArrayList<PopupVideoYoutube> getHistoryVideos() {
        ArrayList<PopupVideoYoutube> list = new ArrayList<PopupVideoYoutube>();
        String query = "SELECT * FROM video WHERE history > 0  ORDER BY history DESC";
        Cursor cursor = this.database.rawQuery(query, null);
        // Logs the match count before reading; the cursor is still at its start, so moveToFirst
        // below reads from the first row.
        Log.i("getVideoFavorite()", "PlayTube------------>" + cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                PopupVideoYoutube youtube = new PopupVideoYoutube();
                youtube.setVideoId(cursor.getString(cursor.getColumnIndex("youtubeId")));
                youtube.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                youtube.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                youtube.setPublishedTime(cursor.getLong(cursor.getColumnIndex("viewCount")));
                youtube.setChannelId(cursor.getString(cursor.getColumnIndex("author")));
                youtube.setChannelTitle(cursor.getString(cursor.getColumnIndex("description")));
                youtube.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("rating")));
                youtube.setViewCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
                youtube.setLikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
                youtube.setDescription(cursor.getString(cursor.getColumnIndex("image")));
                youtube.setQuality(cursor.getInt(cursor.getColumnIndex("favorite")));
                youtube.setWidth(cursor.getInt(cursor.getColumnIndex("history")));
                youtube.setHeight(cursor.getInt(cursor.getColumnIndex("download")));
                youtube.setBitrate(cursor.getInt(cursor.getColumnIndex("id")));
                youtube.setSignature(cursor.getString(cursor.getColumnIndex("playlistLocalId")));
                list.add(youtube);
            } while (cursor.moveToNext());
            cursor.close();
            return list;
        }
        cursor.close();
        return null;
    }

    /**
     * Zeroes history on every row without deleting any. Videos drop out of getHistoryVideos but
     * remain visible to findByYoutubeId and the playlist joins.
     */
    public void clearHistory() {
        ContentValues value = new ContentValues();
        value.put("history", 0);

        try {
            database.update("video", value, null, null);
        } catch (Exception e) {
            Log.e("updateBookmark()", "DEV.XY------------>" + e.getMessage());
        }
    }

    /**
     * Same pattern for favorite: every row falls out of getFavoriteVideos, and the rows and their
     * playlist links remain.
     */
    public void clearFavorites() {
        ContentValues value = new ContentValues();
        value.put("favorite", 0);

        try {
            database.update("video", value, null, null);
        } catch (Exception e) {
            Log.e("updateBookmark()", "DEV.XY------------>" + e.getMessage());
        }
    }

    /**
     * Only this video's download marker is set back to 0; its other columns and playlist links
     * stay.
     */
    public void resetDownload(PopupVideoYoutube youtube) {
        ContentValues value = new ContentValues();
        value.put("download", 0);
        try {
            database.update("video", value, "youtubeId = ?", new String[]{String.valueOf(youtube.getVideoId())});
        } catch (Exception e) {
            Log.e("deleteDownload()", "DEV.XY------------>" + e.getMessage());
        }
    }
}
