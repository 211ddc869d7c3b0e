package unnamed;

/**
 * One comment of a video's comment threads: its author's name, its text and the author's picture.
 */
public class Comment {

	private String author;
	private String text;
	private String thumbnailUrl;

	public Comment(String author, String text, String thumbnailUrl) {
		this.author = author;
		this.text = text;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getAuthor() {
		return author;
	}

	public String getText() {
		return text;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
}
