package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads YouTube data through the YouTube Data API v3: searches (videos, playlists, channels),
 * related videos, comments, popular videos by country, date and sort, playlist items and video
 * details. Each list keeps its own request and next page token, so the load-more calls take no
 * arguments and continue the last request of their kind. Lists come back empty, never null, when
 * a request fails.
 *
 * The API address is https://www.googleapis.com/youtube/v3 unless the system property
 * youtube.api.base names another one.
 *
 * Video fields follow the convention the rows and the database read: description and thumbnailUrl
 * hold the thumbnail, channelId and language the channel's name, channelTitle the description
 * text, publishedTime the view count, viewCount the likes, likeCount the dislikes, category the
 * upload date (yyyy-MM-dd).
 */
public class VideoLoader {

	public static final String API_BASE = "https://www.googleapis.com/youtube/v3";
	public static final String API_BASE_PROPERTY = "youtube.api.base";

	private static final int PAGE_SIZE = 20;
	private static final int COMMENT_PAGE_SIZE = 25;

	private Context context;

	private Pager videoPager = new Pager();
	private Pager playlistPager = new Pager();
	private Pager channelPager = new Pager();
	private Pager relatedPager = new Pager();
	private Pager commentPager = new Pager();
	private Pager viralPager = new Pager();
	private Pager playlistItemPager = new Pager();

	private String categoryId = "";

	public VideoLoader(Context context) {
		this.context = context;
	}

	public static String apiBase() {
		return System.getProperty(API_BASE_PROPERTY, API_BASE);
	}

	// ---------------------------------------------------------------- search

	public ArrayList<PopupVideoYoutube> searchVideos(String query, YoutubeStreams.SearchOrder order) {
		String sort = order == YoutubeStreams.SearchOrder.Published ? "date"
				: order == YoutubeStreams.SearchOrder.ViewCount ? "viewCount" : "relevance";
		videoPager.start(apiBase() + "/search?part=snippet&type=video&maxResults=" + PAGE_SIZE
				+ "&order=" + sort + "&q=" + encode(query) + "&key=" + encode(apiKey()));
		return loadVideoPage(videoPager);
	}

	public List<PopupVideoYoutube> loadMoreVideos() {
		return loadVideoPage(videoPager);
	}

	public List<YoutubePlaylist> searchPlaylists(String query) {
		playlistPager.start(apiBase() + "/search?part=snippet&type=playlist&maxResults=" + PAGE_SIZE
				+ "&q=" + encode(query) + "&key=" + encode(apiKey()));
		return loadPlaylistPage();
	}

	public List<YoutubePlaylist> loadMorePlaylists() {
		return loadPlaylistPage();
	}

	public List<PlaylistInfo> searchChannels(String query) {
		channelPager.start(apiBase() + "/search?part=snippet&type=channel&maxResults=" + PAGE_SIZE
				+ "&q=" + encode(query) + "&key=" + encode(apiKey()));
		return loadChannelPage();
	}

	public List<PlaylistInfo> loadMoreChannels() {
		return loadChannelPage();
	}

	// ---------------------------------------------------------------- related

	public ArrayList<PopupVideoYoutube> getRelatedVideos(String videoId) {
		relatedPager.start(apiBase() + "/search?part=snippet&type=video&maxResults=" + PAGE_SIZE
				+ "&relatedToVideoId=" + encode(videoId) + "&key=" + encode(apiKey()));
		return loadVideoPage(relatedPager);
	}

	public List<PopupVideoYoutube> loadMoreRelatedVideos() {
		return loadVideoPage(relatedPager);
	}

	// ---------------------------------------------------------------- popular

	/**
	 * Videos of the country's area (its location and radius; none for "All"), uploaded within the
	 * date filter (h, d, w, m, y; anything else means all time), in the sort order given
	 * (relevance, viewCount, date, rating), resultCount to a page, within the category set by
	 * setCategoryId when there is one.
	 */
	public ArrayList<PopupVideoYoutube> getViralVideos(Country country, String apiKey, String resultCount,
			String dateFilter, String sortFilter) {
		StringBuilder url = new StringBuilder(apiBase() + "/search?part=snippet&type=video&maxResults="
				+ encode(resultCount) + "&key=" + encode(apiKey));
		if (!TextUtils.isEmpty(sortFilter)) {
			url.append("&order=").append(encode(sortFilter));
		}
		String after = publishedAfter(dateFilter);
		if (after != null) {
			url.append("&publishedAfter=").append(encode(after));
		}
		if (country != null && !TextUtils.isEmpty(country.getLocation())) {
			url.append("&location=").append(encode(country.getLocation()))
					.append("&locationRadius=").append(encode(country.getRadius()));
		}
		if (!TextUtils.isEmpty(categoryId)) {
			url.append("&videoCategoryId=").append(encode(categoryId));
		}
		viralPager.start(url.toString());
		return loadVideoPage(viralPager);
	}

	public List<PopupVideoYoutube> loadMoreViralVideos(String apiKey) {
		return loadVideoPage(viralPager);
	}

	/** The category (a YouTube category id, "" for all) that getViralVideos lists. */
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId == null ? "" : categoryId;
	}

	private static String publishedAfter(String dateFilter) {
		long hour = 3600L * 1000L;
		long span;
		if ("h".equals(dateFilter)) {
			span = hour;
		} else if ("d".equals(dateFilter)) {
			span = 24 * hour;
		} else if ("w".equals(dateFilter)) {
			span = 7 * 24 * hour;
		} else if ("m".equals(dateFilter)) {
			span = 30 * 24 * hour;
		} else if ("y".equals(dateFilter)) {
			span = 365 * 24 * hour;
		} else {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() - span));
	}

	// ---------------------------------------------------------------- playlist items

	/** The videos of a playlist (a channel's videos are its uploads playlist), a page at a time. */
	public ArrayList<PopupVideoYoutube> getPlaylistVideos(String playlistId) {
		playlistItemPager.start(apiBase() + "/playlistItems?part=snippet,contentDetails&maxResults=" + PAGE_SIZE
				+ "&playlistId=" + encode(playlistId) + "&key=" + encode(apiKey()));
		return loadVideoPage(playlistItemPager);
	}

	public List<PopupVideoYoutube> loadMorePlaylistVideos() {
		return loadVideoPage(playlistItemPager);
	}

	/** How many videos the last page of playlist items held. */
	public int getLoadedVideos() {
		return playlistItemPager.lastCount;
	}

	// ---------------------------------------------------------------- comments

	public ArrayList<Comment> getComments(String videoId, String apiKey) {
		commentPager.start(apiBase() + "/commentThreads?part=snippet&textFormat=plainText&maxResults="
				+ COMMENT_PAGE_SIZE + "&videoId=" + encode(videoId) + "&key=" + encode(apiKey));
		return loadCommentPage();
	}

	public ArrayList<Comment> getNextComments() {
		return loadCommentPage();
	}

	// ---------------------------------------------------------------- details

	/**
	 * Fills the video with its details for the info panel: thumbnail (description), title, views
	 * (publishedTime), likes (viewCount), dislikes (likeCount), channel name (language), channel
	 * picture (country), subscribers (lengthMs), description text (channelTitle), category name
	 * (author) and upload date (category). Returns the video as it was when the request fails.
	 */
	public PopupVideoYoutube fetchDetails(Context context, PopupVideoYoutube video) {
		if (video == null) {
			return null;
		}
		JSONObject json = get(apiBase() + "/videos?part=snippet,contentDetails,statistics&id="
				+ encode(video.getVideoId()) + "&key=" + encode(apiKey()));
		JSONArray items = json == null ? null : json.optJSONArray("items");
		if (items == null || items.length() == 0) {
			return video;
		}
		JSONObject item = items.optJSONObject(0);
		fillVideo(video, item);
		JSONObject snippet = item.optJSONObject("snippet");
		String channelId = snippet == null ? "" : snippet.optString("channelId");
		JSONObject channels = get(apiBase() + "/channels?part=snippet,statistics&id=" + encode(channelId)
				+ "&key=" + encode(apiKey()));
		JSONObject channel = first(channels);
		if (channel != null) {
			video.setCountry(thumbnail(channel.optJSONObject("snippet")));
			JSONObject statistics = channel.optJSONObject("statistics");
			video.setLengthMs(statistics == null ? 0 : statistics.optLong("subscriberCount"));
		}
		String category = snippet == null ? "" : snippet.optString("categoryId");
		JSONObject categories = get(apiBase() + "/videoCategories?part=snippet&id=" + encode(category)
				+ "&key=" + encode(apiKey()));
		JSONObject categoryItem = first(categories);
		if (categoryItem != null) {
			video.setAuthor(categoryItem.optJSONObject("snippet").optString("title"));
		}
		return video;
	}

	// ---------------------------------------------------------------- pages

	/**
	 * One page of a video list: the search or playlistItems page gives the ids, a videos request
	 * gives their details in the same order.
	 */
	private ArrayList<PopupVideoYoutube> loadVideoPage(Pager pager) {
		ArrayList<PopupVideoYoutube> videos = new ArrayList<PopupVideoYoutube>();
		JSONArray items = pager.next();
		if (items == null) {
			return videos;
		}
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			String id = "youtube#playlistItem".equals(item.optString("kind"))
					? item.optJSONObject("contentDetails").optString("videoId")
					: item.optJSONObject("id").optString("videoId");
			if (!TextUtils.isEmpty(id)) {
				ids.add(id);
			}
		}
		if (ids.isEmpty()) {
			return videos;
		}
		JSONObject json = get(apiBase() + "/videos?part=snippet,contentDetails,statistics&maxResults=50&id="
				+ encode(TextUtils.join(",", ids)) + "&key=" + encode(apiKey()));
		JSONArray details = json == null ? null : json.optJSONArray("items");
		if (details == null) {
			return videos;
		}
		for (String id : ids) {
			for (int i = 0; i < details.length(); i++) {
				JSONObject item = details.optJSONObject(i);
				if (id.equals(item.optString("id"))) {
					PopupVideoYoutube video = new PopupVideoYoutube();
					fillVideo(video, item);
					videos.add(video);
					break;
				}
			}
		}
		return videos;
	}

	private List<YoutubePlaylist> loadPlaylistPage() {
		List<YoutubePlaylist> playlists = new ArrayList<YoutubePlaylist>();
		JSONArray items = pager(playlistPager, "playlistId", "/playlists?part=snippet,contentDetails");
		if (items == null) {
			return playlists;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			JSONObject snippet = item.optJSONObject("snippet");
			JSONObject details = item.optJSONObject("contentDetails");
			playlists.add(new YoutubePlaylist(item.optString("id"), snippet.optString("title"),
					snippet.optString("channelTitle"), snippet.optString("publishedAt"), thumbnail(snippet),
					details == null ? 0 : details.optInt("itemCount")));
		}
		return playlists;
	}

	private List<PlaylistInfo> loadChannelPage() {
		List<PlaylistInfo> channels = new ArrayList<PlaylistInfo>();
		JSONArray items = pager(channelPager, "channelId", "/channels?part=snippet,contentDetails,statistics");
		if (items == null) {
			return channels;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			JSONObject snippet = item.optJSONObject("snippet");
			JSONObject statistics = item.optJSONObject("statistics");
			JSONObject details = item.optJSONObject("contentDetails");
			JSONObject related = details == null ? null : details.optJSONObject("relatedPlaylists");
			channels.add(new PlaylistInfo(item.optString("id"), snippet.optString("title"), "",
					thumbnail(snippet), snippet.optString("publishedAt"),
					statistics == null ? 0 : statistics.optInt("videoCount"),
					statistics == null ? 0 : statistics.optLong("viewCount"),
					related == null ? "" : related.optString("uploads")));
		}
		return channels;
	}

	/**
	 * A page of search results of one kind, then the resources they name (in search order) from
	 * the resource's own list, which holds the counts a search result lacks.
	 */
	private JSONArray pager(Pager pager, String idField, String resource) {
		JSONArray items = pager.next();
		if (items == null) {
			return null;
		}
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			String id = items.optJSONObject(i).optJSONObject("id").optString(idField);
			if (!TextUtils.isEmpty(id)) {
				ids.add(id);
			}
		}
		JSONArray result = new JSONArray();
		if (ids.isEmpty()) {
			return result;
		}
		JSONObject json = get(apiBase() + resource + "&maxResults=50&id=" + encode(TextUtils.join(",", ids))
				+ "&key=" + encode(apiKey()));
		JSONArray details = json == null ? null : json.optJSONArray("items");
		if (details == null) {
			return null;
		}
		for (String id : ids) {
			for (int i = 0; i < details.length(); i++) {
				if (id.equals(details.optJSONObject(i).optString("id"))) {
					result.put(details.optJSONObject(i));
					break;
				}
			}
		}
		return result;
	}

	private ArrayList<Comment> loadCommentPage() {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		JSONArray items = commentPager.next();
		if (items == null) {
			return comments;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject snippet = items.optJSONObject(i).optJSONObject("snippet")
					.optJSONObject("topLevelComment").optJSONObject("snippet");
			comments.add(new Comment(snippet.optString("authorDisplayName"), snippet.optString("textDisplay"),
					snippet.optString("authorProfileImageUrl")));
		}
		return comments;
	}

	private void fillVideo(PopupVideoYoutube video, JSONObject item) {
		JSONObject snippet = item.optJSONObject("snippet");
		JSONObject statistics = item.optJSONObject("statistics");
		JSONObject details = item.optJSONObject("contentDetails");
		video.setVideoId(item.optString("id"));
		if (snippet != null) {
			String thumb = thumbnail(snippet);
			video.setTitle(snippet.optString("title"));
			video.setDescription(thumb);
			video.setThumbnailUrl(thumb);
			video.setChannelId(snippet.optString("channelTitle"));
			video.setLanguage(snippet.optString("channelTitle"));
			video.setChannelTitle(snippet.optString("description"));
			String published = snippet.optString("publishedAt");
			video.setCategory(published.length() >= 10 ? published.substring(0, 10) : published);
		}
		if (statistics != null) {
			video.setPublishedTime(statistics.optLong("viewCount"));
			video.setViewCount(statistics.optInt("likeCount"));
			video.setLikeCount(statistics.optInt("dislikeCount"));
		}
		if (details != null) {
			video.setDuration(seconds(details.optString("duration")));
		}
	}

	/** ISO 8601 duration (PT1H2M3S) in seconds. */
	static int seconds(String duration) {
		int total = 0;
		int number = 0;
		for (char c : duration.toCharArray()) {
			if (Character.isDigit(c)) {
				number = number * 10 + (c - '0');
			} else {
				if (c == 'H') {
					total += number * 3600;
				} else if (c == 'M') {
					total += number * 60;
				} else if (c == 'S') {
					total += number;
				}
				number = 0;
			}
		}
		return total;
	}

	private static String thumbnail(JSONObject snippet) {
		JSONObject thumbnails = snippet == null ? null : snippet.optJSONObject("thumbnails");
		if (thumbnails == null) {
			return "";
		}
		for (String size : new String[]{"high", "medium", "default"}) {
			JSONObject thumb = thumbnails.optJSONObject(size);
			if (thumb != null) {
				return thumb.optString("url");
			}
		}
		return "";
	}

	private static JSONObject first(JSONObject json) {
		JSONArray items = json == null ? null : json.optJSONArray("items");
		return items == null || items.length() == 0 ? null : items.optJSONObject(0);
	}

	private String apiKey() {
		return SessionPreferences.getYoutubeApiKey(context);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** The response as JSON, or null when the request or the parse fails. */
	private static JSONObject get(String url) {
		String body = HttpUtils.fetchText(url);
		if (body == null) {
			return null;
		}
		try {
			return new JSONObject(body);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The request of one list and where it has got to: each next() fetches the following page
	 * with the page token of the one before, until the API gives no more token.
	 */
	private static class Pager {
		String url;
		String pageToken;
		boolean more;
		int lastCount;

		void start(String url) {
			this.url = url;
			pageToken = null;
			more = true;
			lastCount = 0;
		}

		JSONArray next() {
			lastCount = 0;
			if (url == null || !more) {
				return null;
			}
			JSONObject json = get(pageToken == null ? url : url + "&pageToken=" + encode(pageToken));
			if (json == null) {
				return null;
			}
			pageToken = json.optString("nextPageToken", null);
			more = pageToken != null;
			JSONArray items = json.optJSONArray("items");
			lastCount = items == null ? 0 : items.length();
			return items;
		}
	}
}
