/*
 * Turns list and menu actions into reads and writes on the local video tables; each method after
 * the constructor wraps the database from DbManager in a new VideoStore or PlaylistVideoStore and
 * runs one query or update. Favorites and history are ordered by counters kept in
 * SessionPreferences: adding stores the current counter value on the video and writes back that
 * value plus one, and clearing sets the counter to 1. Adding to favorites or to a playlist first
 * inserts the video row when its id is not stored yet. Changes to the new-favorite or new-playlist
 * counts are saved in preferences and followed by an UPDATE_TEXT_COUNT broadcast.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;
import java.util.List;

public class FavoriteManager {
	
	/**
	 * Used for database access, preferences, broadcasts and toasts for as long as the manager
	 * lives.
	 */
	private Context context;
	
	public FavoriteManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Only this insert is wrapped in DbManager.open and close; the other methods use the handle
	 * from getDatabase as returned.
	 */
	public void saveVideo(PopupVideoYoutube video) {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		DbManager.open();
		videoStore.insert(video);
		DbManager.close();
	}
	
	/**
	 * The quality field serves as the favorite slot: 0 means not a favorite, any other value is
	 * the order of adding. Example: with the stored counter at 4, the video gets quality 4 and the
	 * counter becomes 5. A stored row whose quality is already nonzero is left unchanged and only
	 * a toast is shown.
	 */
	public void addToFavorites(PopupVideoYoutube video) {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		int favorite = SessionPreferences.getFavorite(context);
		// Looked up by video id, so a row already saved through a playlist or history is reused
		// rather than inserted again.
		PopupVideoYoutube v = videoStore.findByYoutubeId(video.getVideoId());
		if (v == null) {
			// Inserted before updateFavorite so that update has a row to act on.
			saveVideo(video);
			video.setQuality(favorite);
			// The video keeps the value read earlier, while the pre-increment stores the next one.
			SessionPreferences.setFavorite(context, ++favorite);
			videoStore.updateFavorite(video);
			
			int video_total = SessionPreferences.getCountNewFavorite(context);
			video_total++;
			
			SessionPreferences.setCountNewFavorite(context, video_total);
			context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_TEXT_COUNT"));
			
			Toast.makeText(context, "This video added to Favorites", Toast.LENGTH_SHORT).show();
		} else {
			// The row exists but holds slot 0, so it takes the next slot exactly like a new row,
			// without a second insert.
			if (v.getQuality() == 0) {
				video.setQuality(favorite);
				
				SessionPreferences.setFavorite(context, ++favorite);
				videoStore.updateFavorite(video);
				
				int video_total = SessionPreferences.getCountNewFavorite(context);
				video_total++;
				
				SessionPreferences.setCountNewFavorite(context, video_total);
				context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_TEXT_COUNT"));
				
				Toast.makeText(context, "This video added to Favorites", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "This video is exist in Favorites", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * The slot is set to 0 rather than the row being removed by this method. The new-favorite
	 * count drops only while above 0, so it never goes negative, and no count broadcast is sent
	 * when it is already 0.
	 */
	public void removeFromFavorites(PopupVideoYoutube video) {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		video.setQuality(0);
		videoStore.updateFavorite(video);
		
		int video_total = SessionPreferences.getCountNewFavorite(context);
		if (video_total > 0) {
			video_total--;
			SessionPreferences.setCountNewFavorite(context, video_total);
			context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_TEXT_COUNT"));
		}
		
		Toast.makeText(context, "This video removed from favorites", Toast.LENGTH_SHORT).show();
	}
	
	public void removeFromPlaylist(PopupVideoYoutube video, Playlist playlist) {
		PlaylistVideoStore store = new PlaylistVideoStore(DbManager.getDatabase(context));
		store.removeVideo(video, playlist);
	}
	
	public void resetDownload(PopupVideoYoutube video) {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		videoStore.resetDownload(video);
	}
	
	/**
	 * Links the video to the playlist by the playlist id and the video id string. An existing link
	 * shows a toast and changes nothing; a new one broadcasts REFRESH_PLAYLIST_LOCAL, raises the
	 * new-playlist count and broadcasts UPDATE_TEXT_COUNT.
	 */
	public void addToPlaylist(PopupVideoYoutube video, Playlist playlist) {
		
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		PopupVideoYoutube v = videoStore.findByYoutubeId(video.getVideoId());
		if (v == null) {
			// Saved first so the playlist link refers to a stored video.
			saveVideo(video);
		}
		
		PlaylistVideoStore store = new PlaylistVideoStore(DbManager.getDatabase(context));
		PlaylistItem item = new PlaylistItem();
		item.setPlaylistId(playlist.getId());
		item.setVideoId(video.getVideoId());
		
		if (!store.containsVideo(item)) {
			store.addVideo(item);
			Toast.makeText(context, "This video added to " + playlist.getName(), Toast.LENGTH_SHORT).show();
			
			context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
			
			int video_total = SessionPreferences.getCountNewPlaylist(context);
			video_total++;
			SessionPreferences.setCountNewPlaylist(context, video_total);
			context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_TEXT_COUNT"));
		} else {
			Toast.makeText(context, "This video is exist in " + playlist.getName(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public List<PopupVideoYoutube> getAllPlaylistVideos() {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		return videoStore.getAllPlaylistVideos();
	}
	
	public ArrayList<PopupVideoYoutube> getPlaylistVideos(Playlist playlist) {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		return videoStore.getPlaylistVideos(playlist);
	}
	
	public ArrayList<PopupVideoYoutube> getFavoriteVideos() {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		return videoStore.getFavoriteVideos();
	}
	
	public PopupVideoYoutube getVideo(String videoId) {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		return videoStore.findByYoutubeId(videoId);
	}
	
	/**
	 * Works like the favorite counter: with the counter at 7 the video is given 7 and 8 is stored
	 * for the next play.
	 */
	public void addToHistory(PopupVideoYoutube video) {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		int history = SessionPreferences.getHistory(context);
		SessionPreferences.setHistory(context, history + 1);
		videoStore.updateHistory(video, history);
	}
	
	public void removeFromHistory(PopupVideoYoutube video) {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		// Uses 0 as the history value for this video.
		videoStore.updateHistory(video, 0);
	}
	
	public void updateDownload(PopupVideoYoutube video, int download) {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		videoStore.updateDownload(video, download);
	}
	
	public ArrayList<PopupVideoYoutube> getHistoryVideos() {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		return videoStore.getHistoryVideos();
	}
	
	public void clearHistory() {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		// The counter restarts at 1, so entries added after clearing get values from 1 upward and
		// stay apart from 0.
		SessionPreferences.setHistory(context, 1);
		videoStore.clearHistory();
	}
	
	public void clearFavorites() {
		VideoStore videoStore = new VideoStore(DbManager.getDatabase(context));
		// Restarting at 1 keeps 0 free as the not-a-favorite value that addToFavorites tests for.
		SessionPreferences.setFavorite(context, 1);
		videoStore.clearFavorites();
	}

}
