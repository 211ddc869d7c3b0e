package unnamed;

/**
 * A link of one video to one local playlist (a row of PlaylistAndVideo).
 */
public class PlaylistItem {

	private long playlistId;
	private String videoId;

	public long getPlaylistId() {
		return playlistId;
	}

	public void setPlaylistId(long playlistId) {
		this.playlistId = playlistId;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
}
