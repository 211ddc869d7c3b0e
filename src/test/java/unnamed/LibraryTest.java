/*
 * Robolectric tests run the local library through real host activities: favorites, history, local
 * playlists, cached-file marks, sharing, the badge and view switch, storage order, and the
 * thumbnail cache. Each test stores videos with FavoriteManager or PlaylistManager, opens a drawer
 * screen with openList, acts on rows through pick and the shadow AlertDialog, and checks adapters,
 * sent broadcasts or started activities. host must run first in a test, because it writes the
 * player mode before the activity is built. waitFor covers work that finishes off the main thread.
 * PlayerTest reuses these static helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callevex.popup.tube2.HostActivity;
import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The local library's jobs, through the hosts' drawer screens and the rows' menus. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * Builds an unsaved video whose title is "Title " plus the id, the form PlayerTest's title
	 * checks compare against; the description carries a loopback URL ending in the id and ".png".
	 */
	static PopupVideoYoutube video(String id) {
		PopupVideoYoutube video = new PopupVideoYoutube();
		video.setVideoId(id);
		video.setTitle("Title " + id);
		video.setChannelId("Channel");
		video.setDescription("http://127.0.0.1/thumbs/" + id + ".png");
		return video;
	}

	/**
	 * Polls up to 400 times with 20 ms sleeps, about 8 seconds, and idles the main looper after
	 * each sleep so callbacks posted by background work get delivered. The final assertTrue calls
	 * the condition once more, so a timeout fails the test instead of returning quietly;
	 * conditions must therefore be safe to call repeatedly.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/**
	 * The mode is stored before buildActivity, so the activity already sees it during setup(),
	 * which runs create, start and resume; these tests pair mode 0 with MainActivity and mode 1
	 * with PopupMainStreamActivity.
	 */
	static <T extends HostActivity> T host(Class<T> type, int mode) {
		SessionPreferences.setEnablePlayer(RuntimeEnvironment.getApplication(), mode);
		return Robolectric.buildActivity(type).setup().get();
	}

	/**
	 * Idling after openScreen lets the screen's views be attached before findViewById runs; the
	 * wait then requires exactly rows items, so a list that is still loading, or one that is too
	 * long, fails the test.
	 */
	static ListView openList(final HostActivity host, int screen, int listId, final int rows) throws Exception {
		host.openScreen(screen);
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) host.findViewById(listId);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	/** Opens the row menu of the row at position and picks the option with that label. */
	static void pick(ListView list, int position, String option) throws Exception {
		// A null convertView makes the adapter inflate a fresh row, whose option button opens the
		// dialog that is then read as the latest one; labels must match exactly, and an
		// AssertionError names the missing label.
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(R.id.btnOption).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(option)) {
				shadowOf(dialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(option + " not offered");
	}

	/**
	 * Idling after the click runs whatever the positive button's handler posted to the main thread
	 * before the test checks its effect.
	 */
	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String id(ListView list, int position) {
		return ((PopupVideoYoutube) list.getAdapter().getItem(position)).getVideoId();
	}

	@Test
	public void favoritesAreListedPlayedRemovedAndCleared() throws Exception {
		MainActivity host = host(MainActivity.class, 0);
		FavoriteManager favorites = new FavoriteManager(host);
		favorites.addToFavorites(video("a"));
		favorites.addToFavorites(video("b"));
		// Adding "a" a second time adds no third row: openList waits for 2, and "b" stays first,
		// so a duplicate add neither repeats the video nor moves it to the top.
		favorites.addToFavorites(video("a"));
		ListView list = openList(host, 2, R.id.listViewVideo, 2);
		assertEquals("b", id(list, 0));

		// Under mode 0 a tap sends the SET_LIST broadcast carrying the whole list and the tapped
		// position, here 1 of 2.
		list.performItemClick(null, 1, 1);
		Intent setList = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.popup.playermusic.action.SET_LIST".equals(i.getAction())).findFirst().get();
		assertEquals(1, setList.getIntExtra("pos", -1));
		assertEquals(2, setList.getParcelableArrayListExtra("list").size());

		// Deleting row 0 ("b") leaves only "a"; "Delete all favorites" is offered on any row, and
		// emptying the list shows the no-data layout.
		pick(list, 0, "Delete from favorites");
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("a", id(list, 0));
		pick(list, 0, "Delete all favorites");
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, host.findViewById(R.id.layoutNoData).getVisibility());
	}

	@Test
	public void historyShowsNewestFirstAndPlaysInTheStreamPlayer() throws Exception {
		// Each video is saved with saveVideo and then added to history, so the history rows read
		// c, b, a with the newest first.
		PopupMainStreamActivity host = host(PopupMainStreamActivity.class, 1);
		FavoriteManager library = new FavoriteManager(host);
		for (String id : new String[] {"a", "b", "c"}) {
			library.saveVideo(video(id));
			library.addToHistory(video(id));
		}
		ListView list = openList(host, 3, R.id.listViewVideo, 3);
		assertEquals("c", id(list, 0));
		assertEquals("a", id(list, 2));

		// Under mode 1 a tap starts StreamPopupActivity with the tapped position as key_position,
		// where mode 0 sends a broadcast instead.
		list.performItemClick(null, 2, 2);
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(StreamPopupActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("key_position", -1));

		// Removing row 1 ("b") from c, b, a leaves c, a, so "a" moves up to position 1.
		pick(list, 1, "Delete from history");
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("a", id(list, 1));
		pick(list, 0, "Delete all history");
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void localPlaylistsAreCreatedFilledRenamedAndDeleted() throws Exception {
		MainActivity host = host(MainActivity.class, 0);
		new FavoriteManager(host).addToFavorites(video("a"));
		host.openScreen(1);
		shadowOf(Looper.getMainLooper()).idle();
		host.onOptionsItemSelected(new RoboMenuItem(R.id.actionNew));
		AlertDialog create = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(create).getView()).setText(" Road ");
		ok(create);
		ListView playlists = (ListView) host.findViewById(R.id.listViewPlaylistLocal);
		waitFor(() -> playlists.getAdapter().getCount() == 1);

		// Add the favorite to the new playlist, and to another one made from the picker.
		ListView favorites = openList(host, 2, R.id.listViewVideo, 1);
		// The first pick offers the one existing playlist and item 0 adds the favorite to "Road";
		// the second pick uses the picker's positive button, which opens a new-name dialog that
		// creates "Night" with the video in it.
		pick(favorites, 0, "Add to playlist");
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(picker).clickOnItem(0);
		pick(favorites, 0, "Add to playlist");
		ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog named = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(named).getView()).setText("Night");
		ok(named);
		PlaylistManager store = new PlaylistManager(host);
		assertEquals(1, store.getPlaylistByName("Road").getVideoCount());
		assertEquals(1, store.getPlaylistByName("Night").getVideoCount());

		ListView lists = openList(host, 1, R.id.listViewPlaylistLocal, 2);
		// Tapping a playlist opens its videos in R.id.listView; back then returns to the playlist
		// screen before the long-click menu is used.
		lists.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ListView videos = (ListView) host.findViewById(R.id.listView);
		waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 1);
		pick(videos, 0, "Delete from playlist");
		waitFor(() -> videos.getAdapter().getCount() == 0);
		host.onBackPressed();

		// In a playlist's long-click menu, item 0 renames the playlist and item 1 deletes it;
		// after the rename, "Day" is first in getPlaylists and "Road" no longer resolves.
		lists.getOnItemLongClickListener().onItemLongClick(lists, null, 0, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Day");
		ok(rename);
		assertNull(store.getPlaylistByName("Road"));
		assertEquals("Day", store.getPlaylists().get(0).getName());
		lists.getOnItemLongClickListener().onItemLongClick(lists, null, 1, 1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> lists.getAdapter().getCount() == 1);
	}

	@Test
	public void cachedMarkFollowsTheFileAndItsDeletion() throws Exception {
		PopupMainStreamActivity host = host(PopupMainStreamActivity.class, 1);
		// The row shows tvCached only once three things hold: downloads are enabled, the stored
		// record carries download mark 1, and the file named by the id plus ".mp4" exists under
		// DownloadPaths.baseDirectory.
		SessionPreferences.setDownload(host, 1);
		FavoriteManager library = new FavoriteManager(host);
		PopupVideoYoutube video = video("cached");
		library.addToFavorites(video);
		library.updateDownload(video, 1);
		File file = new File(DownloadPaths.baseDirectory + "cached.mp4");
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		ListView list = openList(host, 2, R.id.listViewVideo, 1);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.tvCached).getVisibility());

		pick(list, 0, "Delete cached file");
		// After the delete, the file is gone and the stored record's height reads 0, which this
		// test treats as the cleared mark; the freshly built row then hides tvCached.
		waitFor(() -> !file.exists() && library.getVideo("cached").getHeight() == 0);
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.tvCached).getVisibility());
	}

	@Test
	public void rowsShareAndOpenTheVideoPage() throws Exception {
		MainActivity host = host(MainActivity.class, 0);
		FavoriteManager library = new FavoriteManager(host);
		library.addToFavorites(video("s"));
		library.addToHistory(video("s"));
		ListView history = openList(host, 3, R.id.listViewVideo, 1);
		// Under mode 0, "Share this video" opens the watch URL with ACTION_VIEW; under mode 1, the
		// same option sends a chooser whose inner intent carries that URL as EXTRA_TEXT.
		pick(history, 0, "Share this video");
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://www.youtube.com/watch?v=s", open.getDataString());

		PopupMainStreamActivity stream = host(PopupMainStreamActivity.class, 1);
		ListView favorites = openList(stream, 2, R.id.listViewVideo, 1);
		pick(favorites, 0, "Share this video");
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("https://www.youtube.com/watch?v=s",
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void badgeCountsAndViewSwitchReachTheScreens() throws Exception {
		MainActivity host = host(MainActivity.class, 0);
		PopupVideoYoutube video = video("n");
		// 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), and the history row prints it
		// in full, while the viewCount of 5 is not what that row shows.
		video.setPublishedTime(3000000000L);
		video.setViewCount(5);
		new FavoriteManager(host).addToFavorites(video);
		new FavoriteManager(host).addToHistory(video);
		shadowOf(Looper.getMainLooper()).idle();
		// The badge counts the newly added favorite; no playlist holds the video, so the playlist
		// count is 0.
		assertEquals("New: 1 favorites, 0 playlist videos", ((TextView) host.findViewById(R.id.tvBadge)).getText().toString());

		ListView list = openList(host, 2, R.id.listViewVideo, 1);
		Class<?> large = list.getAdapter().getClass();
		// actionSort turns listViewMode from true to false, and the open list swaps to a different
		// adapter class.
		host.onOptionsItemSelected(new RoboMenuItem(R.id.actionSort));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(host.listViewMode);
		assertFalse(large.equals(list.getAdapter().getClass()));
		// Small history rows show the stored view count (publishedTime), past the int range too.
		ListView history = openList(host, 3, R.id.listViewVideo, 1);
		assertEquals("3,000,000,000 views", ((TextView) history.getAdapter().getView(0, null, history)
				.findViewById(R.id.tvViewCount)).getText().toString());
	}

	@Test
	public void storageKeepsOrderJoinsPlaylistsAndClears() throws Exception {
		MainActivity host = host(MainActivity.class, 0);
		FavoriteManager library = new FavoriteManager(host);
		PlaylistManager playlists = new PlaylistManager(host);
		Playlist playlist = new Playlist();
		playlist.setName("P");
		// addPlaylist returns the new id, which must be set on the object before addToPlaylist and
		// getPlaylistVideos use it.
		playlist.setId(playlists.addPlaylist(playlist));
		for (String id : new String[] {"a", "b", "c"}) {
			library.addToFavorites(video(id));
			library.addToPlaylist(video(id), playlist);
		}
		// Adding "b" again leaves the playlist at 3 videos; playlists and favorites both list "c",
		// the newest, first.
		library.addToPlaylist(video("b"), playlist);
		List<PopupVideoYoutube> inPlaylist = library.getPlaylistVideos(playlist);
		assertEquals(3, inPlaylist.size());
		assertEquals("c", inPlaylist.get(0).getVideoId());
		assertEquals(3, library.getFavoriteVideos().size());
		assertEquals("c", library.getFavoriteVideos().get(0).getVideoId());

		library.clearFavorites();
		// After clearFavorites, getFavoriteVideos returns null, not an empty list, and a video
		// added afterwards is stored with quality 1.
		assertNull(library.getFavoriteVideos());
		library.addToFavorites(video("a"));
		assertEquals(1, library.getVideo("a").getQuality());
		playlists.deletePlaylist(playlist);
		// Deleting the playlist makes its video query return null, while getPlaylists returns an
		// empty list.
		assertNull(library.getPlaylistVideos(playlist));
		assertTrue(playlists.getPlaylists().isEmpty());
	}

	@Test
	public void aRowThumbnailBrokenOffPartwayIsNotKeptInTheCache() throws Exception {
		// Port 0 picks a free ephemeral port, and the backlog is 1 for the single request.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				// The server reads the request up to the blank line that ends the headers, then
				// declares a chunk of 0x400 (1024) bytes, sends only 3, and closes the socket
				// through try-with-resources, so the body breaks off partway. Errors on this
				// thread are ignored, since only the cached file is checked.
				new Scanner(socket.getInputStream()).findWithinHorizon("\r\n\r\n", 0);
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPNG".getBytes());
			} catch (Exception e) {
			}
		}).start();
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/t.png";
		ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication(), -1);
		loader.displayImage(url, new ImageView(RuntimeEnvironment.getApplication()), false);
		// Shutting down the executor and awaiting it makes the single download task finish before
		// the cache is checked; the 20-second limit turns a hang into a failure.
		loader.executorService.shutdown();
		assertTrue(loader.executorService.awaitTermination(20, TimeUnit.SECONDS));
		server.close();
		assertFalse(loader.fileCache.getFile(url).exists());
	}
}
