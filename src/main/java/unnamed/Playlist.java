package unnamed;

/**
 * A local playlist: a row of the playlist table, with the number of videos linked to it.
 */
public class Playlist {

	private long id;
	private String name;
	private int videoCount;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVideoCount() {
		return videoCount;
	}

	void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}
}
