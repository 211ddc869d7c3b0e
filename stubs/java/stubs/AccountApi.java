/*
 * Every account route goes through route(), which sends a GET without mine=true to the public
 * handler, answers 401 before any Answer runs when SignInApi rejects the token, runs the Answer
 * while holding the lock on store.data, and maps null to 404, NO_CONTENT to 204 and any thrown
 * exception to 400.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the signed-in account's part of the YouTube Data API (its playlists, subscriptions, ratings, comment posting), served by StubServer from stubs/data.
 *
 * The account is youtube.json's "account": its "channel" (channels?mine=true, with the related
 * playlists uploads, likes and favorites, kept in "playlists"), "home" (the video ids of
 * activities?home=true), "subscriptions" ({id, channelId}) and "ratings" (video id to like or
 * dislike). Its own playlists are the "playlists" with "mine". Every call needs an access token
 * that SignInApi issued (401 otherwise); lists are paged as YoutubeApi pages them, and the changes
 * (playlists, playlist items, subscriptions, ratings with the likes playlist, comments) change the
 * Store in memory.
 */
public class AccountApi {

	static void register(HttpServer server, File dataDir, final Store store) {
		route(store, "GET channels", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				List<JSONObject> mine = new ArrayList<JSONObject>();
				mine.add(YoutubeApi.copy(account(store).getJSONObject("channel")));
				return YoutubeApi.page(mine, params, "youtube#channelListResponse");
			}
		}, new YoutubeApi.Handler() {
			@Override
			JSONObject answer(Map<String, String> params) throws Exception {
				return YoutubeApi.byId(store, "channels", params);
			}
		});
		route(store, "GET playlists", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				List<JSONObject> mine = new ArrayList<JSONObject>();
				for (JSONObject playlist : YoutubeApi.items(store.data.optJSONArray("playlists"))) {
					if (playlist.optBoolean("mine")) {
						JSONObject item = YoutubeApi.copy(playlist);
						item.put("contentDetails", new JSONObject().put("itemCount", playlist.getJSONArray("items").length()));
						item.remove("items");
						item.remove("mine");
						item.remove("ageHours");
						mine.add(item);
					}
				}
				return YoutubeApi.page(mine, params, "youtube#playlistListResponse");
			}
		}, new YoutubeApi.Handler() {
			@Override
			JSONObject answer(Map<String, String> params) throws Exception {
				return YoutubeApi.byId(store, "playlists", params);
			}
		});
		route(store, "POST playlists", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				JSONObject channel = account(store).getJSONObject("channel");
				// publishedAt is a fixed value here, while YouTube stamps a new playlist with the
				// time it was created.
				JSONObject playlist = new JSONObject().put("kind", "youtube#playlist").put("id", "PL" + UUID.randomUUID())
						.put("mine", true).put("items", new JSONArray())
						.put("snippet", new JSONObject().put("title", body.getJSONObject("snippet").getString("title"))
								.put("channelId", channel.getString("id"))
								.put("channelTitle", channel.getJSONObject("snippet").getString("title"))
								.put("publishedAt", "2024-01-01T00:00:00Z"));
				store.data.getJSONArray("playlists").put(playlist);
				return answerOf(playlist);
			}
		}, null);
		route(store, "PUT playlists", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				JSONObject playlist = myPlaylist(store, body.getString("id"));
				if (playlist == null) {
					return null;
				}
				playlist.getJSONObject("snippet").put("title", body.getJSONObject("snippet").getString("title"));
				return answerOf(playlist);
			}
		}, null);
		route(store, "DELETE playlists", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				JSONArray playlists = store.data.getJSONArray("playlists");
				for (int i = 0; i < playlists.length(); i++) {
					if (playlists.getJSONObject(i).optBoolean("mine") && playlists.getJSONObject(i).getString("id").equals(params.get("id"))) {
						playlists.remove(i);
						return NO_CONTENT;
					}
				}
				return null;
			}
		}, null);
		route(store, "POST playlistItems", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				JSONObject snippet = body.getJSONObject("snippet");
				JSONObject playlist = myPlaylist(store, snippet.getString("playlistId"));
				String videoId = snippet.getJSONObject("resourceId").getString("videoId");
				if (playlist == null || !exists(store, "videos", videoId)) {
					return null;
				}
				JSONArray items = playlist.getJSONArray("items");
				items.put(videoId);
				// Item ids here are the playlist id plus a position, so deleting one item shifts
				// the ids of the items after it; YouTube's playlist item ids stay the same.
				return new JSONObject().put("kind", "youtube#playlistItem").put("id", playlist.getString("id") + "." + (items.length() - 1))
						.put("snippet", snippet);
			}
		}, null);
		route(store, "DELETE playlistItems", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				// A playlist item id is the playlist's id and the item's position (see YoutubeApi).
				String id = params.get("id");
				int dot = id.lastIndexOf('.');
				JSONObject playlist = dot < 0 ? null : myPlaylist(store, id.substring(0, dot));
				int position = dot < 0 ? -1 : Integer.parseInt(id.substring(dot + 1));
				if (playlist == null || position < 0 || position >= playlist.getJSONArray("items").length()) {
					return null;
				}
				String videoId = (String) playlist.getJSONArray("items").remove(position);
				if (playlist.getString("id").equals(related(store, "likes"))) {
					account(store).getJSONObject("ratings").remove(videoId);
				}
				return NO_CONTENT;
			}
		}, null);
		route(store, "GET subscriptions", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject subscription : YoutubeApi.items(account(store).getJSONArray("subscriptions"))) {
					String channelId = subscription.getString("channelId");
					if (params.containsKey("forChannelId") && !params.get("forChannelId").equals(channelId)) {
						continue;
					}
					for (JSONObject channel : YoutubeApi.items(store.data.optJSONArray("channels"))) {
						if (channel.getString("id").equals(channelId)) {
							JSONObject snippet = channel.getJSONObject("snippet");
							found.add(new JSONObject().put("kind", "youtube#subscription").put("id", subscription.getString("id"))
									.put("snippet", new JSONObject().put("title", snippet.getString("title"))
											.put("description", snippet.optString("description"))
											.put("thumbnails", snippet.optJSONObject("thumbnails"))
											.put("resourceId", new JSONObject().put("kind", "youtube#channel").put("channelId", channelId))));
						}
					}
				}
				return YoutubeApi.page(found, params, "youtube#subscriptionListResponse");
			}
		}, null);
		route(store, "POST subscriptions", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				String channelId = body.getJSONObject("snippet").getJSONObject("resourceId").getString("channelId");
				if (!exists(store, "channels", channelId)) {
					return null;
				}
				// A repeated subscription ends in 404 here, whereas YouTube answers 400 with the
				// reason subscriptionDuplicate.
				for (JSONObject subscription : YoutubeApi.items(account(store).getJSONArray("subscriptions"))) {
					if (subscription.getString("channelId").equals(channelId)) {
						// subscriptionDuplicate
						return null;
					}
				}
				JSONObject subscription = new JSONObject().put("id", "SU" + UUID.randomUUID()).put("channelId", channelId);
				account(store).getJSONArray("subscriptions").put(subscription);
				return new JSONObject().put("kind", "youtube#subscription").put("id", subscription.getString("id"))
						.put("snippet", body.getJSONObject("snippet"));
			}
		}, null);
		route(store, "DELETE subscriptions", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				JSONArray subscriptions = account(store).getJSONArray("subscriptions");
				for (int i = 0; i < subscriptions.length(); i++) {
					if (subscriptions.getJSONObject(i).getString("id").equals(params.get("id"))) {
						subscriptions.remove(i);
						return NO_CONTENT;
					}
				}
				return null;
			}
		}, null);
		route(store, "POST videos/rate", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				String videoId = params.get("id");
				String rating = params.get("rating");
				// An unknown rating value also ends in 404 here, whereas YouTube answers 400 with
				// the reason invalidRating.
				if (!exists(store, "videos", videoId) || !("like".equals(rating) || "dislike".equals(rating) || "none".equals(rating))) {
					return null;
				}
				JSONObject ratings = account(store).getJSONObject("ratings");
				JSONObject statistics = video(store, videoId).getJSONObject("statistics");
				String old = ratings.optString(videoId, "none");
				if (!old.equals("none")) {
					statistics.put(old + "Count", String.valueOf(statistics.optLong(old + "Count") - 1));
				}
				if (!rating.equals("none")) {
					statistics.put(rating + "Count", String.valueOf(statistics.optLong(rating + "Count") + 1));
					ratings.put(videoId, rating);
				} else {
					ratings.remove(videoId);
				}
				// The likes playlist holds the liked videos, newest first.
				JSONArray likes = myPlaylist(store, related(store, "likes")).getJSONArray("items");
				for (int i = likes.length() - 1; i >= 0; i--) {
					if (likes.getString(i).equals(videoId)) {
						likes.remove(i);
					}
				}
				if (rating.equals("like")) {
					JSONArray newest = new JSONArray().put(videoId);
					for (int i = 0; i < likes.length(); i++) {
						newest.put(likes.get(i));
					}
					myPlaylist(store, related(store, "likes")).put("items", newest);
				}
				return NO_CONTENT;
			}
		}, null);
		route(store, "GET videos/getRating", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				JSONArray items = new JSONArray();
				for (String videoId : params.get("id").split(",")) {
					items.put(new JSONObject().put("videoId", videoId)
							.put("rating", account(store).getJSONObject("ratings").optString(videoId, "none")));
				}
				return new JSONObject().put("kind", "youtube#videoGetRatingResponse").put("items", items);
			}
		}, null);
		route(store, "GET activities", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				List<JSONObject> found = new ArrayList<JSONObject>();
				if ("true".equals(params.get("home"))) {
					for (JSONObject video : YoutubeApi.items(toObjects(account(store).getJSONArray("home"), store))) {
						found.add(new JSONObject().put("kind", "youtube#activity").put("id", "AC" + video.getString("id"))
								.put("snippet", new JSONObject().put("type", "upload").put("title", video.getJSONObject("snippet").getString("title")))
								.put("contentDetails", new JSONObject().put("upload", new JSONObject().put("videoId", video.getString("id")))));
					}
				}
				return YoutubeApi.page(found, params, "youtube#activityListResponse");
			}
		}, null);
		route(store, "POST commentThreads", new Answer() {
			@Override
			JSONObject answer(Map<String, String> params, JSONObject body) throws Exception {
				JSONObject snippet = body.getJSONObject("snippet");
				String videoId = snippet.getString("videoId");
				String text = snippet.getJSONObject("topLevelComment").getJSONObject("snippet").getString("textOriginal");
				if (!exists(store, "videos", videoId) || text.trim().isEmpty()) {
					return null;
				}
				JSONObject author = account(store).getJSONObject("channel").getJSONObject("snippet");
				JSONObject thread = new JSONObject().put("kind", "youtube#commentThread").put("id", "ct" + UUID.randomUUID())
						.put("snippet", new JSONObject().put("videoId", videoId).put("topLevelComment", new JSONObject()
								.put("kind", "youtube#comment").put("snippet", new JSONObject().put("videoId", videoId)
										.put("authorDisplayName", author.getString("title"))
										.put("authorProfileImageUrl", author.getJSONObject("thumbnails").getJSONObject("default").getString("url"))
										.put("textDisplay", text).put("textOriginal", text))));
				JSONObject comments = store.data.optJSONObject("comments");
				JSONArray threads = comments.optJSONArray(videoId) == null ? new JSONArray() : comments.getJSONArray(videoId);
				JSONArray newest = new JSONArray().put(thread);
				for (int i = 0; i < threads.length(); i++) {
					newest.put(threads.get(i));
				}
				comments.put(videoId, newest);
				return thread;
			}
		}, null);
	}

	/** The answer of a call that changed something and returns no body (204). */
	static final JSONObject NO_CONTENT = new JSONObject();

	abstract static class Answer {
		/** The answer, NO_CONTENT, or null for a request that names nothing the account has (404). */
		abstract JSONObject answer(Map<String, String> params, JSONObject body) throws Exception;
	}

	/**
	 * Routes one "METHOD resource" of the account; when "mine" does not ask for the account's own
	 * list, a GET goes to the public reading of the same resource (other) instead.
	 */
	static void route(final Store store, String methodAndResource, final Answer answer, final HttpHandler other) {
		store.route(methodAndResource, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = YoutubeApi.params(exchange);
				if (other != null && !"true".equals(params.get("mine"))) {
					other.handle(exchange);
					return;
				}
				String text = StubServer.readBody(exchange);
				if (!SignInApi.authorized(store, exchange)) {
					// Error bodies here carry only a code and a message, without the list of error
					// reasons the YouTube Data API includes.
					StubServer.send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
					return;
				}
				JSONObject result;
				try {
					synchronized (store.data) {
						result = answer.answer(params, text.trim().isEmpty() ? new JSONObject() : new JSONObject(text));
					}
				} catch (Exception e) {
					StubServer.send(exchange, 400, "{\"error\":{\"code\":400,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}");
					return;
				}
				if (result == null) {
					StubServer.send(exchange, 404, "{\"error\":{\"code\":404}}");
				} else if (result == NO_CONTENT) {
					StubServer.send(exchange, 204, "");
				} else {
					StubServer.send(exchange, 200, result.toString());
				}
			}
		});
	}

	static JSONObject account(Store store) throws Exception {
		return store.data.getJSONObject("account");
	}

	static String related(Store store, String list) throws Exception {
		return account(store).getJSONObject("channel").getJSONObject("contentDetails").getJSONObject("relatedPlaylists").getString(list);
	}

	/** One of the account's playlists: its own ("mine") or a related one. */
	static JSONObject myPlaylist(Store store, String id) throws Exception {
		JSONObject channel = account(store).getJSONObject("channel");
		for (JSONObject playlist : YoutubeApi.items(store.data.optJSONArray("playlists"))) {
			if (playlist.getString("id").equals(id) && (playlist.optBoolean("mine")
					|| channel.getString("id").equals(playlist.getJSONObject("snippet").optString("channelId")))) {
				return playlist;
			}
		}
		return null;
	}

	static JSONObject video(Store store, String id) throws Exception {
		for (JSONObject video : YoutubeApi.items(store.data.optJSONArray("videos"))) {
			if (video.getString("id").equals(id)) {
				return video;
			}
		}
		return null;
	}

	static boolean exists(Store store, String list, String id) throws Exception {
		for (JSONObject item : YoutubeApi.items(store.data.optJSONArray(list))) {
			if (item.getString("id").equals(id)) {
				return true;
			}
		}
		return false;
	}

	static JSONArray toObjects(JSONArray ids, Store store) throws Exception {
		JSONArray videos = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject video = video(store, ids.getString(i));
			if (video != null) {
				videos.put(video);
			}
		}
		return videos;
	}

	static JSONObject answerOf(JSONObject playlist) throws Exception {
		JSONObject answer = YoutubeApi.copy(playlist);
		answer.remove("items");
		answer.remove("mine");
		return answer;
	}
}
