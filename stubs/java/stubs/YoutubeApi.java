/*
 * Answers YouTube Data API list calls and search suggestions on the stub HTTP server from the JSON
 * catalogue that Store holds, locking store.data on every read. register stamps publishedAt values
 * from ageHours once, before any route exists. Each routed Handler then checks credentials and
 * runs its answer method, turning null into 404 and an exception into 400. The list builders hand
 * their items to page, which slices them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the YouTube Data API v3 reading that the app's VideoLoader does (search, videos by
 * id, playlist items, comment threads, video categories, channels and playlists by id) and for the
 * search suggestions (/complete/search?q=, answering [q, [[suggestion, 0], ...]]), served by
 * StubServer from the catalogue of stubs/data/youtube.json (see Store).
 *
 * Lists are filtered and paged for real: q matches titles and descriptions word by word; type,
 * order (relevance, date, viewCount, rating, title), publishedAfter, location with locationRadius,
 * videoCategoryId and relatedToVideoId narrow and sort a search; maxResults (default 5, at most 50)
 * and pageToken / nextPageToken page every list. A request without a key or a bearer token is
 * refused (403). A resource's "ageHours" in the data becomes its publishedAt, counted back from
 * the server's start, so the date filters keep finding the same videos.
 */
public class YoutubeApi {

	static void register(HttpServer server, File dataDir, final Store store) {
		try {
			datePublished(store.data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		store.route("GET search", new Handler() {
			@Override
			JSONObject answer(Map<String, String> params) throws Exception {
				return search(store, params);
			}
		});
		store.route("GET videos", new Handler() {
			@Override
			JSONObject answer(Map<String, String> params) throws Exception {
				return byId(store, "videos", params);
			}
		});
		store.route("GET channels", new Handler() {
			@Override
			JSONObject answer(Map<String, String> params) throws Exception {
				return byId(store, "channels", params);
			}
		});
		store.route("GET playlists", new Handler() {
			@Override
			JSONObject answer(Map<String, String> params) throws Exception {
				return byId(store, "playlists", params);
			}
		});
		store.route("GET videoCategories", new Handler() {
			@Override
			JSONObject answer(Map<String, String> params) throws Exception {
				return byId(store, "categories", params);
			}
		});
		store.route("GET playlistItems", new Handler() {
			@Override
			JSONObject answer(Map<String, String> params) throws Exception {
				return playlistItems(store, params);
			}
		});
		store.route("GET commentThreads", new Handler() {
			@Override
			JSONObject answer(Map<String, String> params) throws Exception {
				return commentThreads(store, params);
			}
		});
		server.createContext("/complete/search", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String q = params(exchange).get("q");
				try {
					StubServer.send(exchange, 200, suggestions(store, q == null ? "" : q).toString());
				} catch (Exception e) {
					StubServer.send(exchange, 500, "");
				}
			}
		});
	}

	/** A handler of one resource: 403 without credentials, else the answer as JSON (404 if none). */
	abstract static class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			// This stub ignores the part parameter and returns every stored field. The real API
			// refuses a request without part with 400 and returns only the parts it names.
			Map<String, String> params = params(exchange);
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (StubServer.isEmpty(params.get("key")) && (auth == null || !auth.startsWith("Bearer "))) {
				StubServer.send(exchange, 403, "{\"error\":{\"code\":403,\"message\":\"The request is missing a valid API key.\"}}");
				return;
			}
			JSONObject answer;
			try {
				answer = answer(params);
			} catch (Exception e) {
				StubServer.send(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"" + e.getMessage() + "\"}}");
				return;
			}
			if (answer == null) {
				StubServer.send(exchange, 404, "{\"error\":{\"code\":404}}");
			} else {
				StubServer.send(exchange, 200, answer.toString());
			}
		}

		abstract JSONObject answer(Map<String, String> params) throws Exception;
	}

	static Map<String, String> params(HttpExchange exchange) {
		String query = exchange.getRequestURI().getRawQuery();
		return StubServer.parseForm(query == null ? "" : query);
	}

	// ------------------------------------------------------------------ resources

	/**
	 * A resource list by id (comma-separated, answered in the order asked), or by channelId for
	 * playlists; paged.
	 */
	static JSONObject byId(Store store, String list, Map<String, String> params) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (store.data) {
			List<JSONObject> all = items(store.data.optJSONArray(list));
			// With neither id nor channelId, this stub gives videos, channels and playlists an
			// empty page and gives categories the whole list. The real API answers 400 when no
			// filter is given.
			if (params.containsKey("id")) {
				for (String id : params.get("id").split(",")) {
					for (JSONObject item : all) {
						if (item.optString("id").equals(id)) {
							found.add(copy(item));
						}
					}
				}
			} else if (params.containsKey("channelId")) {
				for (JSONObject item : all) {
					if (params.get("channelId").equals(item.optJSONObject("snippet").optString("channelId"))) {
						found.add(copy(item));
					}
				}
			} else if ("categories".equals(list)) {
				for (JSONObject item : all) {
					found.add(copy(item));
				}
			}
		}
		for (JSONObject item : found) {
			if ("playlists".equals(list)) {
				JSONObject details = new JSONObject();
				details.put("itemCount", item.optJSONArray("items") == null ? 0 : item.optJSONArray("items").length());
				item.put("contentDetails", details);
				item.remove("items");
				item.remove("mine");
			}
			item.remove("ageHours");
		}
		return page(found, params, "youtube#" + ("categories".equals(list) ? "videoCategory" : list.substring(0, list.length() - 1)) + "ListResponse");
	}

	/** The items of a playlist, or of a channel's uploads playlist (UU + the channel id's tail), newest first. */
	static JSONObject playlistItems(Store store, Map<String, String> params) throws Exception {
		String playlistId = params.get("playlistId");
		// A missing playlistId gives 404 here, where the real API answers 400 because no filter
		// was given. The same holds for a missing videoId in commentThreads.
		if (playlistId == null) {
			return null;
		}
		List<JSONObject> videos = new ArrayList<JSONObject>();
		synchronized (store.data) {
			List<JSONObject> all = items(store.data.optJSONArray("videos"));
			JSONArray ids = null;
			for (JSONObject playlist : items(store.data.optJSONArray("playlists"))) {
				if (playlist.optString("id").equals(playlistId)) {
					ids = playlist.optJSONArray("items");
				}
			}
			if (ids != null) {
				for (int i = 0; i < ids.length(); i++) {
					for (JSONObject video : all) {
						if (video.optString("id").equals(ids.optString(i))) {
							videos.add(video);
						}
					}
				}
			} else {
				boolean uploads = false;
				for (JSONObject channel : items(store.data.optJSONArray("channels"))) {
					if (playlistId.equals(channel.optJSONObject("contentDetails").optJSONObject("relatedPlaylists").optString("uploads"))) {
						uploads = true;
						for (JSONObject video : all) {
							if (channel.optString("id").equals(video.optJSONObject("snippet").optString("channelId"))) {
								videos.add(video);
							}
						}
					}
				}
				if (!uploads) {
					return null;
				}
				sort(videos, "date");
			}
		}
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < videos.size(); i++) {
			JSONObject video = videos.get(i);
			JSONObject snippet = video.optJSONObject("snippet");
			JSONObject item = new JSONObject();
			item.put("kind", "youtube#playlistItem");
			item.put("id", playlistId + "." + i);
			item.put("snippet", new JSONObject()
					.put("playlistId", playlistId)
					.put("position", i)
					.put("title", snippet.optString("title"))
					.put("description", snippet.optString("description"))
					.put("channelTitle", snippet.optString("channelTitle"))
					.put("thumbnails", snippet.optJSONObject("thumbnails"))
					.put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", video.optString("id"))));
			item.put("contentDetails", new JSONObject().put("videoId", video.optString("id")));
			items.add(item);
		}
		return page(items, params, "youtube#playlistItemListResponse");
	}

	/** The comment threads of a video, in their stored order. */
	static JSONObject commentThreads(Store store, Map<String, String> params) throws Exception {
		String videoId = params.get("videoId");
		if (videoId == null) {
			return null;
		}
		List<JSONObject> threads = new ArrayList<JSONObject>();
		synchronized (store.data) {
			JSONObject comments = store.data.optJSONObject("comments");
			for (JSONObject thread : items(comments == null ? null : comments.optJSONArray(videoId))) {
				JSONObject item = copy(thread);
				item.remove("ageHours");
				threads.add(item);
			}
		}
		return page(threads, params, "youtube#commentThreadListResponse");
	}

	// ------------------------------------------------------------------ search

	static JSONObject search(Store store, Map<String, String> params) throws Exception {
		String type = params.containsKey("type") ? params.get("type") : "video,channel,playlist";
		String[] terms = words(params.get("q"));
		String order = params.containsKey("order") ? params.get("order") : "relevance";
		String related = params.get("relatedToVideoId");
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (store.data) {
			JSONObject relatedTo = null;
			if (related != null) {
				for (JSONObject video : items(store.data.optJSONArray("videos"))) {
					if (video.optString("id").equals(related)) {
						relatedTo = video;
					}
				}
				if (relatedTo == null) {
					return null;
				}
			}
			String[][] kinds = {{"video", "videos"}, {"channel", "channels"}, {"playlist", "playlists"}};
			for (String[] kind : kinds) {
				if (!type.contains(kind[0]) || (related != null && !"video".equals(kind[0]))) {
					continue;
				}
				for (JSONObject item : items(store.data.optJSONArray(kind[1]))) {
					JSONObject snippet = item.optJSONObject("snippet");
					if ("playlist".equals(kind[0]) && "private".equals(status(item))) {
						continue;
					}
					int score = relatedTo != null ? relatedScore(relatedTo, item) : score(terms, snippet);
					if (score <= 0 || !matches(item, kind[0], params)) {
						continue;
					}
					JSONObject result = new JSONObject();
					result.put("kind", "youtube#searchResult");
					result.put("id", new JSONObject().put("kind", "youtube#" + kind[0]).put(kind[0] + "Id", item.optString("id")));
					JSONObject resultSnippet = new JSONObject()
							.put("publishedAt", snippet.optString("publishedAt"))
							.put("channelId", "channel".equals(kind[0]) ? item.optString("id") : snippet.optString("channelId"))
							.put("title", snippet.optString("title"))
							.put("description", snippet.optString("description"))
							.put("thumbnails", snippet.optJSONObject("thumbnails"))
							.put("channelTitle", "channel".equals(kind[0]) ? snippet.optString("title") : snippet.optString("channelTitle"));
					result.put("snippet", resultSnippet);
					// kept out of the answer by page(): the values the order sorts by
					result.put("_score", score);
					result.put("_views", count(item, "viewCount"));
					result.put("_likes", count(item, "likeCount"));
					found.add(result);
				}
			}
		}
		sort(found, order);
		for (JSONObject result : found) {
			result.remove("_score");
			result.remove("_views");
			result.remove("_likes");
		}
		return page(found, params, "youtube#searchListResponse");
	}

	/** publishedAfter, location/locationRadius and videoCategoryId, which only videos have. */
	static boolean matches(JSONObject item, String kind, Map<String, String> params) {
		JSONObject snippet = item.optJSONObject("snippet");
		String after = params.get("publishedAfter");
		if (after != null && snippet.optString("publishedAt").compareTo(after) <= 0) {
			return false;
		}
		String category = params.get("videoCategoryId");
		if (category != null && !category.isEmpty() && !(kind.equals("video") && category.equals(snippet.optString("categoryId")))) {
			return false;
		}
		String location = params.get("location");
		if (location != null && !location.isEmpty()) {
			JSONObject recording = item.optJSONObject("recordingDetails");
			JSONObject at = recording == null ? null : recording.optJSONObject("location");
			if (at == null) {
				return false;
			}
			String[] centre = location.split(",");
			double distance = distanceKm(Double.parseDouble(centre[0].trim()), Double.parseDouble(centre[1].trim()),
					at.optDouble("latitude"), at.optDouble("longitude"));
			// Without locationRadius the radius is 0 here, so only an exact position matches. The
			// real API refuses a location that has no locationRadius with 400.
			if (distance > radiusKm(params.get("locationRadius"))) {
				return false;
			}
		}
		return true;
	}

	/** How many times the words of q occur in the title (counted twice) and the description; 1 for an empty q. */
	static int score(String[] terms, JSONObject snippet) {
		if (terms.length == 0) {
			return 1;
		}
		int score = 0;
		List<String> title = java.util.Arrays.asList(words(snippet.optString("title")));
		List<String> description = java.util.Arrays.asList(words(snippet.optString("description")));
		for (String term : terms) {
			int hits = 2 * Collections.frequency(title, term) + Collections.frequency(description, term);
			if (hits == 0) {
				return 0;
			}
			score += hits;
		}
		return score;
	}

	/** Related videos: same channel, same category and shared title words count; never the video itself. */
	static int relatedScore(JSONObject video, JSONObject other) {
		if (video.optString("id").equals(other.optString("id"))) {
			return 0;
		}
		JSONObject a = video.optJSONObject("snippet");
		JSONObject b = other.optJSONObject("snippet");
		int score = 0;
		if (a.optString("channelId").equals(b.optString("channelId"))) {
			score += 2;
		}
		if (a.optString("categoryId").equals(b.optString("categoryId"))) {
			score += 1;
		}
		List<String> words = java.util.Arrays.asList(words(b.optString("title")));
		for (String word : words(a.optString("title"))) {
			if (words.contains(word)) {
				score += 1;
			}
		}
		return score;
	}

	static void sort(List<JSONObject> items, final String order) {
		Collections.sort(items, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c;
				if ("date".equals(order)) {
					c = published(b).compareTo(published(a));
				} else if ("viewCount".equals(order)) {
					c = Long.compare(number(b, "_views", "viewCount"), number(a, "_views", "viewCount"));
				} else if ("rating".equals(order)) {
					c = Long.compare(number(b, "_likes", "likeCount"), number(a, "_likes", "likeCount"));
				} else if ("title".equals(order)) {
					c = a.optJSONObject("snippet").optString("title").compareTo(b.optJSONObject("snippet").optString("title"));
				} else {
					c = Integer.compare(b.optInt("_score"), a.optInt("_score"));
					if (c == 0) {
						c = Long.compare(number(b, "_views", "viewCount"), number(a, "_views", "viewCount"));
					}
				}
				return c;
			}
		});
	}

	// ------------------------------------------------------------------ suggestions

	/** Titles in the catalogue with a word starting with q (lower case), each once, at most 10. */
	static JSONArray suggestions(Store store, String q) throws Exception {
		String prefix = q.trim().toLowerCase(Locale.US);
		JSONArray entries = new JSONArray();
		List<String> seen = new ArrayList<String>();
		synchronized (store.data) {
			for (String list : new String[]{"videos", "playlists", "channels"}) {
				for (JSONObject item : items(store.data.optJSONArray(list))) {
					String title = item.optJSONObject("snippet").optString("title").toLowerCase(Locale.US);
					boolean hit = !prefix.isEmpty() && (" " + title).contains(" " + prefix);
					if (hit && !seen.contains(title) && seen.size() < 10) {
						seen.add(title);
						entries.put(new JSONArray().put(title).put(0));
					}
				}
			}
		}
		return new JSONArray().put(q).put(entries);
	}

	// ------------------------------------------------------------------ helpers

	/** One page: maxResults items (default 5, at most 50) from the offset that pageToken names. */
	static JSONObject page(List<JSONObject> items, Map<String, String> params, String kind) throws Exception {
		int max = 5;
		try {
			max = Math.max(0, Math.min(50, Integer.parseInt(params.get("maxResults"))));
		} catch (Exception e) {
		}
		int start = 0;
		String token = params.get("pageToken");
		if (token != null) {
			try {
				start = Integer.parseInt(token.substring(1));
			} catch (Exception e) {
				// An unparsable pageToken gives 404 here, where the real API answers 400.
				return null;
			}
		}
		JSONObject answer = new JSONObject();
		answer.put("kind", kind);
		JSONArray page = new JSONArray();
		for (int i = start; i < items.size() && i < start + max; i++) {
			page.put(items.get(i));
		}
		if (start + max < items.size()) {
			answer.put("nextPageToken", "P" + (start + max));
		}
		if (start > 0) {
			answer.put("prevPageToken", "P" + Math.max(0, start - max));
		}
		answer.put("pageInfo", new JSONObject().put("totalResults", items.size()).put("resultsPerPage", max));
		answer.put("items", page);
		return answer;
	}

	/** Turns each "ageHours" of the catalogue into its snippet's publishedAt, counted back from now. */
	static void datePublished(JSONObject data) throws Exception {
		synchronized (data) {
			List<JSONObject> dated = new ArrayList<JSONObject>();
			for (String list : new String[]{"videos", "channels", "playlists"}) {
				dated.addAll(items(data.optJSONArray(list)));
			}
			JSONObject comments = data.optJSONObject("comments");
			if (comments != null) {
				for (String videoId : comments.keySet()) {
					dated.addAll(items(comments.optJSONArray(videoId)));
				}
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			long now = System.currentTimeMillis();
			for (JSONObject item : dated) {
				if (!item.has("ageHours")) {
					continue;
				}
				String published = format.format(new Date(now - (long) (item.optDouble("ageHours") * 3600000L)));
				JSONObject snippet = item.optJSONObject("snippet");
				if (snippet != null && snippet.has("topLevelComment")) {
					snippet = snippet.optJSONObject("topLevelComment").optJSONObject("snippet");
				}
				if (snippet != null && !snippet.has("publishedAt")) {
					snippet.put("publishedAt", published);
				}
			}
		}
	}

	static List<JSONObject> items(JSONArray array) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			items.add(array.optJSONObject(i));
		}
		return items;
	}

	static JSONObject copy(JSONObject item) throws Exception {
		return new JSONObject(item.toString());
	}

	static String[] words(String text) {
		if (text == null || text.trim().isEmpty()) {
			return new String[0];
		}
		return text.toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ");
	}

	static String status(JSONObject item) {
		JSONObject status = item.optJSONObject("status");
		return status == null ? "" : status.optString("privacyStatus");
	}

	static long count(JSONObject item, String field) {
		JSONObject statistics = item.optJSONObject("statistics");
		return statistics == null ? 0 : statistics.optLong(field);
	}

	static long number(JSONObject item, String own, String statistic) {
		return item.has(own) ? item.optLong(own) : count(item, statistic);
	}

	static String published(JSONObject item) {
		JSONObject snippet = item.optJSONObject("snippet");
		return snippet == null ? "" : snippet.optString("publishedAt");
	}

	static double radiusKm(String radius) {
		if (radius == null) {
			return 0;
		}
		String r = radius.trim().toLowerCase(Locale.US);
		if (r.endsWith("km")) {
			return Double.parseDouble(r.substring(0, r.length() - 2));
		} else if (r.endsWith("mi")) {
			return Double.parseDouble(r.substring(0, r.length() - 2)) * 1.609344;
		} else if (r.endsWith("ft")) {
			return Double.parseDouble(r.substring(0, r.length() - 2)) * 0.0003048;
		} else if (r.endsWith("m")) {
			return Double.parseDouble(r.substring(0, r.length() - 1)) / 1000;
		}
		return Double.parseDouble(r);
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
