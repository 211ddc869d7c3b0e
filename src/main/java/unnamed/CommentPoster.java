/*
 * Calls the YouTube Data API v3 for the signed-in account over HttpURLConnection and reads the
 * answers as JSON. Every call goes through request, which gives up when no account is signed in,
 * retries once with a refreshed token after a 401, and turns failures into null, so callers see
 * null, "" or false rather than exceptions. All lists share one paging state: a getXxx method sets
 * firstPage, readPage sends the page request and keeps the next page token, and the matching
 * getMoreXxx continues from it. Video lists are read as ids first, then detailed in one videos
 * call by readVideos.
 */
package unnamed;

import android.content.Context;

import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The signed-in account's part of the YouTube Data API v3, with the stored access token (refreshed
 * once when the API answers 401): the account's playlists, subscriptions and video lists, one page
 * of 25 at a time (getPageSize and getTotalCount tell of the last page read, getMoreXxx reads the
 * next one), comment posting, and the changes to playlists, subscriptions and ratings.
 */
public class CommentPoster {

	/**
	 * maxResults for each list page. Because it stays under 50, every id of one page fits in the
	 * single follow-up channels or videos lookup.
	 */
	static final int PAGE = 25;

	private Context context;
	private AccountManager account;
	/**
	 * Token for the next page of whichever list was read last; null after the last page or a
	 * failed read.
	 */
	private String nextPageToken;
	/** True while the next read is a list's first page. */
	private boolean firstPage;
	/**
	 * Related playlist that getMoreListVideos pages through; getListVideos sets it, and it stays
	 * null when the account's channel could not be read.
	 */
	private String listPlaylistId;
	private int pageSize;
	private int totalCount;

	public CommentPoster(Context context) {
		this.context = context;
		account = new AccountManager(context);
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotalCount() {
		return totalCount;
	}

	// The account's playlists

	public ArrayList<YoutubePlaylist> getPlaylists() {
		// Starting a list resets the shared paging, so a later loadMorePlaylists continues this
		// list and no earlier one.
		firstPage = true;
		return loadMorePlaylists();
	}

	public ArrayList<YoutubePlaylist> loadMorePlaylists() {
		ArrayList<YoutubePlaylist> playlists = new ArrayList<YoutubePlaylist>();
		JSONObject page = readPage("playlists?part=snippet,contentDetails&mine=true");
		if (page != null) {
			JSONArray items = page.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				JSONObject snippet = item.optJSONObject("snippet");
				// The thumbnail prefers the medium size; itemCount is the playlist's video count
				// from contentDetails.
				playlists.add(new YoutubePlaylist(item.optString("id"), snippet.optString("title"),
						snippet.optString("channelTitle"), snippet.optString("publishedAt"), thumbnail(snippet),
						item.optJSONObject("contentDetails").optInt("itemCount")));
			}
		}
		return playlists;
	}

	public String createPlaylist(String title) {
		// New playlists are created private; JSONObject.quote escapes the title into a JSON string
		// literal.
		JSONObject created = request("POST", "playlists?part=snippet,status",
				"{\"snippet\":{\"title\":" + JSONObject.quote(title) + "},\"status\":{\"privacyStatus\":\"private\"}}");
		return created == null ? null : created.optString("id");
	}

	public boolean renamePlaylist(String playlistId, String title) {
		return request("PUT", "playlists?part=snippet",
				"{\"id\":" + JSONObject.quote(playlistId) + ",\"snippet\":{\"title\":" + JSONObject.quote(title) + "}}") != null;
	}

	public boolean deletePlaylist(String playlistId) {
		// A DELETE answers with no content, which send turns into an empty object, so success
		// reads as non-null.
		return request("DELETE", "playlists?id=" + encode(playlistId), null) != null;
	}

	public boolean addToPlaylist(String playlistId, String videoId) {
		return request("POST", "playlistItems?part=snippet", "{\"snippet\":{\"playlistId\":" + JSONObject.quote(playlistId)
				+ ",\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":" + JSONObject.quote(videoId) + "}}}") != null;
	}

	/** Removes a video from the account list it was read from (its playlist item id, see readVideos). */
	public boolean removeFromPlaylist(PopupVideoYoutube video) {
		String itemId = video.getThumbnailDefault();
		return itemId != null && itemId.length() > 0
				&& request("DELETE", "playlistItems?id=" + encode(itemId), null) != null;
	}

	// Subscriptions: each the subscribed channel, whose videos are its uploads playlist (sourceId)

	public ArrayList<PlaylistInfo> getVideos() {
		firstPage = true;
		return getMoreVideos();
	}

	public ArrayList<PlaylistInfo> getMoreVideos() {
		ArrayList<PlaylistInfo> channels = new ArrayList<PlaylistInfo>();
		// Subscriptions only name channels, so this page's channel ids are joined with commas and
		// detailed in one channels call. The page holds at most 25 ids, which fits that call's
		// maxResults of 50.
		JSONObject page = readPage("subscriptions?part=snippet&mine=true");
		JSONArray items = page == null ? null : page.optJSONArray("items");
		StringBuilder ids = new StringBuilder();
		for (int i = 0; items != null && i < items.length(); i++) {
			ids.append(i == 0 ? "" : ",").append(items.optJSONObject(i).optJSONObject("snippet")
					.optJSONObject("resourceId").optString("channelId"));
		}
		// An empty or failed page ends here, without the second call.
		if (ids.length() == 0) {
			return channels;
		}
		JSONObject found = request("GET", "channels?part=snippet,contentDetails,statistics&maxResults=50&id=" + encode(ids.toString()), null);
		JSONArray details = found == null ? null : found.optJSONArray("items");
		for (int i = 0; details != null && i < details.length(); i++) {
			JSONObject item = details.optJSONObject(i);
			JSONObject snippet = item.optJSONObject("snippet");
			JSONObject statistics = item.optJSONObject("statistics");
			// The last argument is the channel's uploads playlist id. videoCount and viewCount
			// fall back to 0 when statistics are absent.
			channels.add(new PlaylistInfo(item.optString("id"), snippet.optString("title"), "", thumbnail(snippet),
					snippet.optString("publishedAt"), statistics == null ? 0 : statistics.optInt("videoCount"),
					statistics == null ? 0 : statistics.optLong("viewCount"),
					item.optJSONObject("contentDetails").optJSONObject("relatedPlaylists").optString("uploads")));
		}
		return channels;
	}

	/** The id of the channel that uploaded the video, or "" when it cannot be read. */
	public String getChannelId(String videoId) {
		JSONObject found = request("GET", "videos?part=snippet&id=" + encode(videoId), null);
		JSONArray items = found == null ? null : found.optJSONArray("items");
		return items == null || items.length() == 0 ? "" : items.optJSONObject(0).optJSONObject("snippet").optString("channelId");
	}

	/** The id of the account's subscription to this channel, or "" when there is none. */
	public String findSubscription(String channelId) {
		JSONObject found = request("GET", "subscriptions?part=id&mine=true&forChannelId=" + encode(channelId), null);
		JSONArray items = found == null ? null : found.optJSONArray("items");
		return items == null || items.length() == 0 ? "" : items.optJSONObject(0).optString("id");
	}

	/** The id of the new subscription, or null. */
	public String subscribe(String channelId) {
		JSONObject created = request("POST", "subscriptions?part=snippet", "{\"snippet\":{\"resourceId\":"
				+ "{\"kind\":\"youtube#channel\",\"channelId\":" + JSONObject.quote(channelId) + "}}}");
		return created == null ? null : created.optString("id");
	}

	public boolean unsubscribe(String subscriptionId) {
		return request("DELETE", "subscriptions?id=" + encode(subscriptionId), null) != null;
	}

	// Ratings and comments

	/** "like", "dislike" or "none"; null when it cannot be read. */
	public String getRating(String videoId) {
		JSONObject rating = request("GET", "videos/getRating?id=" + encode(videoId), null);
		JSONArray items = rating == null ? null : rating.optJSONArray("items");
		// When the item has no rating field, "none" is returned.
		return items == null || items.length() == 0 ? null : items.optJSONObject(0).optString("rating", "none");
	}

	public boolean rate(String videoId, String rating) {
		return request("POST", "videos/rate?id=" + encode(videoId) + "&rating=" + rating, null) != null;
	}

	public boolean addComment(String videoId, String text) {
		return request("POST", "commentThreads?part=snippet", "{\"snippet\":{\"videoId\":" + JSONObject.quote(videoId)
				+ ",\"topLevelComment\":{\"snippet\":{\"textOriginal\":" + JSONObject.quote(text) + "}}}}") != null;
	}

	// The account's video lists

	public ArrayList<PopupVideoYoutube> getWatchVideos() {
		firstPage = true;
		return getMoreWatchVideos();
	}

	public ArrayList<PopupVideoYoutube> getMoreWatchVideos() {
		ArrayList<String> ids = new ArrayList<String>();
		// The home activity feed mixes kinds of activity, and only those with an upload contribute
		// a video id, so a page can yield fewer than 25 videos.
		JSONObject page = readPage("activities?part=contentDetails&home=true");
		JSONArray items = page == null ? null : page.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject upload = items.optJSONObject(i).optJSONObject("contentDetails").optJSONObject("upload");
			if (upload != null) {
				ids.add(upload.optString("videoId"));
			}
		}
		// The item ids are null because these videos are not in an account list, so
		// thumbnailDefault stays unset.
		return readVideos(ids, null);
	}

	public ArrayList<PopupVideoYoutube> getUploadedVideos() {
		return getListVideos("uploads");
	}

	public ArrayList<PopupVideoYoutube> getMoreUploadedVideos() {
		return getMoreListVideos();
	}

	public ArrayList<PopupVideoYoutube> getLikedVideos() {
		return getListVideos("likes");
	}

	public ArrayList<PopupVideoYoutube> getMoreLikedVideos() {
		return getMoreListVideos();
	}

	public ArrayList<PopupVideoYoutube> getFavoriteVideos() {
		return getListVideos("favorites");
	}

	public ArrayList<PopupVideoYoutube> getMoreFavoriteVideos() {
		return getMoreListVideos();
	}

	/** The first page of one of the channel's related playlists (uploads, likes, favorites). */
	private ArrayList<PopupVideoYoutube> getListVideos(String relatedPlaylist) {
		firstPage = true;
		// Cleared first, so that when the channel lookup fails, getMoreListVideos reads nothing
		// instead of paging an earlier list.
		listPlaylistId = null;
		JSONObject channels = request("GET", "channels?part=contentDetails&mine=true", null);
		JSONArray items = channels == null ? null : channels.optJSONArray("items");
		if (items == null || items.length() == 0) {
			pageSize = 0;
			totalCount = 0;
			return new ArrayList<PopupVideoYoutube>();
		}
		listPlaylistId = items.optJSONObject(0).optJSONObject("contentDetails").optJSONObject("relatedPlaylists")
				.optString(relatedPlaylist);
		// This reads the list's first page, since firstPage was set above.
		return getMoreListVideos();
	}

	private ArrayList<PopupVideoYoutube> getMoreListVideos() {
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> itemIds = new ArrayList<String>();
		if (listPlaylistId != null) {
			JSONObject page = readPage("playlistItems?part=snippet,contentDetails&playlistId=" + encode(listPlaylistId));
			JSONArray items = page == null ? null : page.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				// ids and itemIds are filled in step, so the same index pairs a video id with its
				// playlist item id.
				ids.add(item.optJSONObject("contentDetails").optString("videoId"));
				itemIds.add(item.optString("id"));
			}
		}
		return readVideos(ids, itemIds);
	}

	/**
	 * The videos' details in the app's fields (description holds the thumbnail, channelId the
	 * channel's name, publishedTime the views); thumbnailDefault holds the playlist item id of a
	 * video read from an account list.
	 */
	private ArrayList<PopupVideoYoutube> readVideos(ArrayList<String> ids, ArrayList<String> itemIds) {
		ArrayList<PopupVideoYoutube> videos = new ArrayList<PopupVideoYoutube>();
		// An empty id list skips the network call.
		if (ids.isEmpty()) {
			return videos;
		}
		StringBuilder joined = new StringBuilder();
		for (String id : ids) {
			joined.append(joined.length() == 0 ? "" : ",").append(id);
		}
		// The answer decides the order and which videos appear: ids the API does not return are
		// left out of the result.
		JSONObject details = request("GET", "videos?part=snippet,contentDetails,statistics&maxResults=50&id=" + encode(joined.toString()), null);
		JSONArray items = details == null ? null : details.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			JSONObject snippet = item.optJSONObject("snippet");
			JSONObject statistics = item.optJSONObject("statistics");
			PopupVideoYoutube video = new PopupVideoYoutube();
			video.setVideoId(item.optString("id"));
			video.setTitle(snippet.optString("title"));
			video.setChannelId(snippet.optString("channelTitle"));
			video.setChannelTitle(snippet.optString("description"));
			video.setDescription(thumbnail(snippet));
			video.setThumbnailUrl(thumbnail(snippet));
			video.setDuration(seconds(item.optJSONObject("contentDetails").optString("duration")));
			if (statistics != null) {
				video.setPublishedTime(statistics.optLong("viewCount"));
				video.setViewCount(statistics.optInt("likeCount"));
				video.setLikeCount(statistics.optInt("dislikeCount"));
			}
			if (itemIds != null) {
				// Maps the video back to its playlist item id by position; a video listed twice
				// gets the first item's id.
				video.setThumbnailDefault(itemIds.get(ids.indexOf(video.getVideoId())));
			}
			videos.add(video);
		}
		return videos;
	}

	/** Reads the next page of a list and keeps its paging. */
	private JSONObject readPage(String path) {
		// After a page without a nextPageToken, further calls return null and send no request, so
		// getMoreXxx yields an empty list.
		if (!firstPage && nextPageToken == null) {
			// The last page has been read.
			return null;
		}
		JSONObject page = request("GET", path + "&maxResults=" + PAGE
				+ (firstPage ? "" : "&pageToken=" + encode(nextPageToken)), null);
		firstPage = false;
		// The token is cleared before the answer is checked, so a failed page also ends the list.
		nextPageToken = null;
		if (page == null) {
			pageSize = 0;
			totalCount = 0;
			return null;
		}
		JSONObject pageInfo = page.optJSONObject("pageInfo");
		pageSize = pageInfo == null ? 0 : pageInfo.optInt("resultsPerPage");
		totalCount = pageInfo == null ? 0 : pageInfo.optInt("totalResults");
		// The null fallback keeps the token null when the answer has none, which is how the last
		// page is recognised.
		nextPageToken = page.optString("nextPageToken", null);
		return page;
	}

	/**
	 * One API call with the account's token; once more with a new token after a 401. Returns the
	 * answer's JSON ({} for an empty answer), or null when the call fails.
	 */
	JSONObject request(String method, String path, String body) {
		if (!account.isSignedIn()) {
			return null;
		}
		try {
			JSONObject result = send(method, path, body);
			// UNAUTHORIZED is compared by identity, so an empty answer ({} from a 204 or a blank
			// body) is never mistaken for it.
			if (result == UNAUTHORIZED && account.refreshAccessToken()) {
				result = send(method, path, body);
			}
			// A second 401, or a failed refresh, ends as null.
			return result == UNAUTHORIZED ? null : result;
		} catch (Exception e) {
			// Network, IO and JSON errors all become null after the stack trace is printed.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Marker that send returns for a 401. It is a distinct instance, and request never passes it
	 * on.
	 */
	private static final JSONObject UNAUTHORIZED = new JSONObject();

	private JSONObject send(String method, String path, String body) throws Exception {
		// The API key is appended with "&", so every path must already carry a query string, as
		// all the paths built here do.
		HttpURLConnection conn = (HttpURLConnection) new URL(VideoLoader.apiBase() + "/" + path + "&key="
				+ encode(SessionPreferences.getYoutubeApiKey(context))).openConnection();
		try {
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Authorization", "Bearer " + account.getAccessToken());
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				return UNAUTHORIZED;
			}
			// Any status outside 2xx becomes null, e.g. 403, since 403 / 100 = 4.
			if (status / 100 != 2) {
				return null;
			}
			// 204 No Content, the answer to a DELETE, has no body to read.
			if (status == HttpURLConnection.HTTP_NO_CONTENT) {
				return new JSONObject();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				answer.write(buffer, 0, n);
			}
			in.close();
			String text = answer.toString("UTF-8").trim();
			return text.length() == 0 ? new JSONObject() : new JSONObject(text);
		} finally {
			// disconnect runs on every exit, including the early returns above.
			conn.disconnect();
		}
	}

	private static String thumbnail(JSONObject snippet) {
		JSONObject thumbnails = snippet.optJSONObject("thumbnails");
		// Prefers the medium thumbnail, then the default one, and gives "" when neither exists.
		JSONObject picture = thumbnails == null ? null : thumbnails.optJSONObject("medium");
		if (picture == null && thumbnails != null) {
			picture = thumbnails.optJSONObject("default");
		}
		return picture == null ? "" : picture.optString("url");
	}

	/** An ISO 8601 duration such as PT1H2M3S in seconds. */
	private static int seconds(String duration) {
		// The groups are hours, minutes and seconds, each optional. For PT1H2M3S: 0*60+1 = 1,
		// 1*60+2 = 62, 62*60+3 = 3723. A duration with a day part, such as P1DT2H, does not match
		// and gives 0.
		Matcher m = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(duration);
		if (!m.matches()) {
			return 0;
		}
		int total = 0;
		for (int i = 1; i <= 3; i++) {
			total = total * 60 + (m.group(i) == null ? 0 : Integer.parseInt(m.group(i)));
		}
		return total;
	}

	private static String encode(String value) {
		try {
			// Commas in the joined id lists are sent as %2C; any exception gives "".
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
