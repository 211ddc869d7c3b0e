package unnamed;

/**
 * A YouTube playlist as the lists show it: a search result or one of the account's playlists.
 */
public class YoutubePlaylist {

	private String id;
	private String title;
	private String author;
	private String publishedAt;
	private String thumbnailUrl;
	private int videoCount;

	public YoutubePlaylist(String id, String title, String author, String publishedAt, String thumbnailUrl, int videoCount) {
		this.id = id;
		this.title = title;
		this.author = author;
		this.publishedAt = publishedAt;
		this.thumbnailUrl = thumbnailUrl;
		this.videoCount = videoCount;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getPublishedAt() {
		return publishedAt;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public int getVideoCount() {
		return videoCount;
	}
}
