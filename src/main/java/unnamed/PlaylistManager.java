/*
 * Creates, renames, lists and deletes playlists through a PlaylistDao built over the DbManager
 * database on each call. Deleting also removes the playlist's video links through
 * PlaylistVideoStore. addPlaylist returns the id from the insert, which callers set on the
 * Playlist before linking videos to it.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

public class PlaylistManager {
	
	private Context context;
	
	public PlaylistManager(Context context) {
		this.context = context;
	}
	
	public int addPlaylist(Playlist playlist) {
		PlaylistDao dao = new PlaylistDao(DbManager.getDatabase(context));
		// As in FavoriteManager.saveVideo, only the insert is wrapped in open and close.
		DbManager.open();
		int id = dao.insert(playlist);
		DbManager.close();
		return id;
	}
	
	public void deletePlaylist(Playlist playlist) {
		PlaylistDao dao = new PlaylistDao(DbManager.getDatabase(context));
		dao.delete(playlist);
		
		/*
		 * Delete all videos in playlist 
		 */
		PlaylistVideoStore videoStore = new PlaylistVideoStore(DbManager.getDatabase(context)); 
		videoStore.deleteByPlaylist(playlist);
	}
	
	public void renamePlaylist(Playlist playlist, String newName) {
		PlaylistDao dao = new PlaylistDao(DbManager.getDatabase(context));
		// The name is set on the caller's object before the update, so that object shows the new
		// name as well.
		playlist.setName(newName);
		dao.update(playlist);
	}
	
	public ArrayList<Playlist> getPlaylists() {
		PlaylistDao dao = new PlaylistDao(DbManager.getDatabase(context));
		return dao.getAll();
	}
	
	public Playlist getPlaylistByName(String name) {
		PlaylistDao dao = new PlaylistDao(DbManager.getDatabase(context));
		return dao.findByName(name);
	}

}
