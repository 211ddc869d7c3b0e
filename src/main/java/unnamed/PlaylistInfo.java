package unnamed;

/**
 * A YouTube channel as the lists show it: its id, name, picture, creation date, counts, and its
 * uploads playlist (sourceId), whose items are the channel's videos.
 */
public class PlaylistInfo {

	private String id;
	private String name;
	private String author;
	private String thumbnail;
	private String published;
	private int videoCount;
	private long views;
	private String sourceId;

	public PlaylistInfo(String id, String name, String author, String thumbnail, String published, int videoCount,
			long views, String sourceId) {
		this.id = id;
		this.name = name;
		this.author = author;
		this.thumbnail = thumbnail;
		this.published = published;
		this.videoCount = videoCount;
		this.views = views;
		this.sourceId = sourceId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getPublished() {
		return published;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public long getViews() {
		return views;
	}

	public String getSourceId() {
		return sourceId;
	}
}
