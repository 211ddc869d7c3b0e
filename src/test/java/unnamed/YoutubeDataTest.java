/*
 * Runs the app's search, popular-video, suggestion and detail screens under Robolectric against a
 * StubServer on port 80 that serves stubs/data. setUp starts the server, points the API base and
 * suggestion URL properties at it, stores two API keys and builds a MainActivity host; each test
 * then drives radio buttons, spinners, row clicks and the fragments' scroll listeners and polls
 * with LibraryTest.waitFor until rows, messages or the fragment in R.id.root settle. The race
 * tests hold the lock on server.store.data so a request waits at the server while the UI switches,
 * then check that the older result does not overwrite the newer screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.LibraryTest.waitFor;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.callevex.popup.tube2.HostActivity;
import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServer;

/** The YouTube data jobs of the search, popular and detail screens against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeDataTest {

	/**
	 * Used only as a system property name; setUp maps it to the local suggestion URL template,
	 * whose %s takes the typed word.
	 */
	public static final String SUGGEST_CONSTANT = "07dDI3di+GHfcChhLKmRblYe0rUhgzKwy3yLg9DCu8oBQ8fuKac3ffRw3uUwTi79uXV7QYBVya5HSdL9lLlDr6SLTK8rAs747sdzoiqjojJB8hRIGDG6J3um4xTdTKgk2vxsFZtvk90Tv1dxENFUzQ==";
	/**
	 * The text tvNoVideo must show, compared verbatim, both when a search matches nothing and when
	 * the request fails.
	 */
	static final String NO_RESULT = "No result. Please check internet and try again!";

	/**
	 * Created anew in every setUp and stopped in tearDown, so each test starts from the unchanged
	 * data files; tests may also read or lock its store.
	 */
	private StubServer server;
	/**
	 * The activity built in setUp; the recreation test replaces it with the one its own controller
	 * produces.
	 */
	private MainActivity host;

	@Before
	public void setUp() throws Exception {
		// Port 80 is the one the catalogue's thumbnails name; wait while another run holds it.
		for (int i = 0; server == null; i++) {
			try {
				server = new StubServer(new File("stubs/data"), 80);
			} catch (java.net.BindException e) {
				// Retries every 200 ms up to 600 times, about two minutes, before letting the
				// BindException fail the test.
				if (i == 600) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		server.start();
		// Set before the host is built so that every request made by its screens, including those
		// of the first screen created by setup(), goes to the local server.
		System.setProperty(VideoLoader.API_BASE_PROPERTY, "http://127.0.0.1/youtube/v3");
		System.setProperty(SUGGEST_CONSTANT, "http://127.0.0.1/complete/search?client=youtube&ds=yt&q=%s");
		// Two comma-separated keys, stored before MainActivity is built in the next line.
		SessionPreferences.setYoutubeApiKey(RuntimeEnvironment.getApplication(), "stub-key-1,stub-key-2");
		host = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Frees port 80 so the next setUp can bind without waiting in its retry loop.
		server.stop();
		System.clearProperty(VideoLoader.API_BASE_PROPERTY);
	}

	/**
	 * The screen on display: whatever fragment R.id.root holds now, which changes as detail
	 * screens are pushed or popped.
	 */
	private Fragment shown() {
		return host.getSupportFragmentManager().findFragmentById(R.id.root);
	}

	/** The rows of a list, footer aside, once their count has settled at n. */
	private static void waitForRows(final ListView list, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Subtracts footer views because the lists keep a loading footer row; for example
				// 20 videos plus one footer make an adapter count of 21, which matches n = 20.
				return list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == n;
			}
		});
	}

	/** Scrolls a list to its end and lets it settle, as a user's fling does. */
	private static void scrollToEnd(ListView list, AbsListView.OnScrollListener listener) {
		// Reports the first visible row as 0 and the visible count as the total, so the last row
		// counts as visible, then reports the idle state; the fragments under test receive both
		// calls directly as their own scroll listener.
		int total = list.getAdapter().getCount();
		listener.onScroll(list, 0, total, total);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The menu items that the host's action bar shows now. */
	private static List<Integer> menu(HostActivity host) {
		// A fresh menu is inflated and passed through onPrepareOptionsMenu each time, so the
		// result reflects the host's current state; the visible ids keep menu order, so two
		// results compare equal only with the same items in the same order.
		RoboMenu menu = new RoboMenu(host);
		host.getMenuInflater().inflate(R.menu.main, menu);
		host.onPrepareOptionsMenu(menu);
		List<Integer> shown = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				shown.add(menu.getItem(i).getItemId());
			}
		}
		return shown;
	}

	/** Waits for the search that a switch of the result type starts again: one search at a time. */
	private static void searchEnds(Fragment search) throws Exception {
		// Returns as soon as the loading layout is GONE, so it must be called after the action
		// that starts the search.
		waitFor(() -> search.getView().findViewById(R.id.layoutLoading).getVisibility() == android.view.View.GONE);
	}

	/** The row of the channel "Stub Music" (22 videos) among channel results. */
	private static int musicRow(ListView list) {
		// Scans by name because the order of the three channel rows is not fixed by the test.
		int row = 0;
		while (!((PlaylistInfo) list.getItemAtPosition(row)).getName().equals("Stub Music")) {
			row++;
		}
		return row;
	}

	private static PopupVideoYoutube video(ListView list, int row) {
		// Throws ClassCastException for a row that is not a video, such as a playlist or channel
		// row.
		return (PopupVideoYoutube) list.getItemAtPosition(row);
	}

	@Test
	public void searchVideosInEachOrderPagesAndPlaysFromTheRow() throws Exception {
		SearchFragment search = (SearchFragment) shown();
		ListView list = (ListView) search.getView().findViewById(R.id.listViewVideo);
		// "stub" fills a first page of 20 with one footer; the scroll then appends a second page
		// of 16, giving 36.
		host.search("stub");
		waitForRows(list, 20);
		assertEquals(1, list.getFooterViewsCount());
		scrollToEnd(list, search);
		waitForRows(list, 36);

		((RadioGroup) search.getView().findViewById(R.id.radioGroup)).check(R.id.button_viewcount);
		// Waits for the reordered list to be back to one page of 20 and for row 0 to be at least
		// as new as row 19, then the loop checks all 19 neighbouring pairs.
		waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 20
				&& video(list, 0).getPublishedTime() >= video(list, 19).getPublishedTime());
		for (int i = 1; i < 20; i++) {
			assertTrue(video(list, i - 1).getPublishedTime() >= video(list, i).getPublishedTime());
		}
		((RadioGroup) search.getView().findViewById(R.id.radioGroup)).check(R.id.button_published);
		// Published order puts "Piano Lesson 1" first among the "stub" results.
		waitFor(() -> video(list, 0).getTitle().equals("Piano Lesson 1"));

		search.search("piano");
		// "piano" matches 8 videos, fewer than a page, so no second page is involved in the click
		// below.
		waitForRows(list, 8);
		// Switching to playlists searches again; until that ends, the rows shown are still videos.
		((RadioGroup) search.getView().findViewById(R.id.radioGroup)).check(R.id.button_playlists);
		list.performItemClick(null, 3, 3);
		// The play request is the most recent broadcast the application sent.
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		// The broadcast carries the clicked position and the whole result list of 8, whose element
		// 3 is the video of row 3.
		assertEquals("com.popup.playermusic.action.SET_LIST", play.getAction());
		assertEquals(3, play.getIntExtra("pos", -1));
		List<PopupVideoYoutube> sent = play.getParcelableArrayListExtra("list");
		assertEquals(8, sent.size());
		assertEquals(video(list, 3).getVideoId(), sent.get(3).getVideoId());
	}

	@Test
	public void playlistAndChannelResultsOpenTheirVideosWithPaging() throws Exception {
		final SearchFragment search = (SearchFragment) shown();
		final ListView list = (ListView) search.getView().findViewById(R.id.listViewVideo);
		((RadioGroup) search.getView().findViewById(R.id.radioGroup)).check(R.id.button_playlists);
		// The playlist type is checked before the search, so "music" returns playlists from the
		// start.
		search.search("music");
		waitFor(() -> list.getAdapter().getCount() > 0 && list.getItemAtPosition(0) instanceof YoutubePlaylist);
		YoutubePlaylist mix = (YoutubePlaylist) list.getItemAtPosition(0);
		assertEquals("Music Mix", mix.getTitle());
		// Music Mix has 24 videos: the detail screen below shows 20, then 4 more after the scroll.
		assertEquals(24, mix.getVideoCount());

		list.performItemClick(null, 0, 0);
		waitFor(() -> shown() instanceof SearchPlaylistDetailFragment && shown().getView() != null);
		ListView videos = (ListView) shown().getView().findViewById(R.id.listViewVideo);
		waitForRows(videos, 20);
		scrollToEnd(videos, (AbsListView.OnScrollListener) shown());
		waitForRows(videos, 24);
		// With a detail open, canExit() is expected to return false and close the detail, after
		// which the search screen is shown again and its search action is visible.
		assertFalse(search.canExit());
		waitFor(() -> shown() == search);
		assertTrue(menu(host).contains(R.id.actionSearch));

		((RadioGroup) search.getView().findViewById(R.id.radioGroup)).check(R.id.button_channels);
		// Switching the type repeats the last search; waiting for it keeps the next search from
		// overlapping it.
		searchEnds(search);
		search.search("stub");
		// "stub" gives exactly 3 channel rows with no footer counted.
		waitFor(() -> list.getAdapter().getCount() == 3 && list.getItemAtPosition(0) instanceof PlaylistInfo);
		int row = 0;
		while (!((PlaylistInfo) list.getItemAtPosition(row)).getName().equals("Stub Music")) {
			row++;
		}
		// Stub Music's 22 videos fill the first detail page with 20 and a second page with 2.
		assertEquals(22, ((PlaylistInfo) list.getItemAtPosition(row)).getVideoCount());
		list.performItemClick(null, row, row);
		waitFor(() -> shown() instanceof ChannelDetailFragment && shown().getView() != null);
		videos = (ListView) shown().getView().findViewById(R.id.listViewVideo);
		waitForRows(videos, 20);
		scrollToEnd(videos, (AbsListView.OnScrollListener) shown());
		waitForRows(videos, 22);
		// Row 21 comes from the second page and still belongs to the opened channel.
		assertEquals("Stub Music", video(videos, 21).getChannelId());
		assertFalse(search.canExit());
		waitFor(() -> shown() == search);
	}

	@Test
	public void streamSearchStartsTheStreamPlayerAndBackClosesADetail() throws Exception {
		SessionPreferences.setEnablePlayer(host, 1);
		// The stream host is built after the player setting is stored, so it reads the stored
		// value when created.
		PopupMainStreamActivity stream = Robolectric.buildActivity(PopupMainStreamActivity.class).setup().get();
		StreamSearchFragment search = (StreamSearchFragment) stream.getSupportFragmentManager().findFragmentById(R.id.root);
		ListView list = (ListView) search.getView().findViewById(R.id.listViewVideo);
		stream.search("piano");
		waitForRows(list, 8);
		// In the stream host a row click starts StreamPopupActivity directly instead of sending a
		// broadcast.
		list.performItemClick(null, 2, 2);
		Intent play = shadowOf(stream).getNextStartedActivity();
		assertEquals(StreamPopupActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(2, play.getIntExtra("key_position", -1));
		assertEquals(8, play.getParcelableArrayListExtra("key_list_Song").size());

		((RadioGroup) search.getView().findViewById(R.id.radioGroup)).check(R.id.button_playlists);
		searchEnds(search);
		stream.search("music");
		waitFor(() -> list.getAdapter().getCount() > 0 && list.getItemAtPosition(0) instanceof YoutubePlaylist
				&& "Music Mix".equals(((YoutubePlaylist) list.getItemAtPosition(0)).getTitle()));
		// Recorded before the detail opens so it can be compared with the menu after back returns
		// to the search screen.
		List<Integer> searchMenu = menu(stream);
		list.performItemClick(null, 0, 0);
		// Runs the pending fragment transaction so the detail screen is in R.id.root before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(stream.getSupportFragmentManager().findFragmentById(R.id.root) instanceof SearchPlaylistDetailFragment);
		ListView videos = (ListView) stream.getSupportFragmentManager().findFragmentById(R.id.root).getView()
				.findViewById(R.id.listViewVideo);
		waitForRows(videos, 20);
		// Position 20 is the footer once 20 rows are shown; clicking it must start no activity.
		videos.performItemClick(null, 20, 20); // the loading footer
		assertNull(shadowOf(stream).getNextStartedActivity());
		// Back pops the playlist detail and restores the search screen, its title and its menu
		// items.
		stream.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(search, stream.getSupportFragmentManager().findFragmentById(R.id.root));
		assertEquals("Search", stream.currentTitle);
		assertEquals(searchMenu, menu(stream));

		((RadioGroup) search.getView().findViewById(R.id.radioGroup)).check(R.id.button_channels);
		searchEnds(search);
		stream.search("stub");
		waitFor(() -> list.getAdapter().getCount() == 3 && list.getItemAtPosition(0) instanceof PlaylistInfo);
		// Only the position is used to pick the row; the id argument is passed as 0.
		list.performItemClick(null, musicRow(list), 0);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment channel = stream.getSupportFragmentManager().findFragmentById(R.id.root);
		assertTrue(channel instanceof StreamChannelDetailFragment);
		ListView channelVideos = (ListView) channel.getView().findViewById(R.id.listViewVideo);
		waitForRows(channelVideos, 20);
		channelVideos.performItemClick(null, 20, 20); // the loading footer
		assertNull(shadowOf(stream).getNextStartedActivity());
	}

	@Test
	public void suggestionsFollowTheTypedWord() throws Exception {
		// Runs the query on the test thread, fetching from the suggestion URL set in setUp; "guit"
		// yields 6 rows whose first "name" is "guitar cover 1".
		Cursor rows = new SuggestionAdapter(host).runQueryOnBackgroundThread("guit");
		assertEquals(6, rows.getCount());
		rows.moveToFirst();
		assertEquals("guitar cover 1", rows.getString(rows.getColumnIndex("name")));
		rows.close();
	}

	@Test
	public void popularVideosFollowCountryDateAndSortAndPage() throws Exception {
		host.openPopular(0);
		// Runs the transaction now so that shown() returns the popular screen.
		host.getSupportFragmentManager().executePendingTransactions();
		final ViralVideoFragment popular = (ViralVideoFragment) shown();
		final ListView list = (ListView) popular.getView().findViewById(R.id.listView);
		final Spinner country = (Spinner) popular.getView().findViewById(R.id.spinnerCountry);
		final android.view.View loading = popular.getView().findViewById(R.id.layoutLoading);
		// Waits for all 7 countries to load and for the first loading to end before looking at
		// rows.
		waitFor(() -> country.getAdapter() != null && country.getAdapter().getCount() == 7
				&& loading.getVisibility() == android.view.View.GONE);
		waitForRows(list, 20);
		scrollToEnd(list, popular);
		waitForRows(list, 36);

		country.setSelection(3); // Vietnam
		((Spinner) popular.getView().findViewById(R.id.spinnerSortBy)).setSelection(1); // View count
		// A new country and sort order replace the list; this compares the whole adapter count,
		// footer included.
		waitFor(() -> list.getAdapter().getCount() == 9);
		for (int i = 1; i < 9; i++) {
			assertTrue(video(list, i - 1).getPublishedTime() >= video(list, i).getPublishedTime());
		}
		((Spinner) popular.getView().findViewById(R.id.spinnerDate)).setSelection(5); // This year
		// The "This year" date filter must leave fewer rows than the 9 before it.
		waitFor(() -> list.getAdapter().getCount() < 9);

		// Opening a category replaces the screen; its title and all 8 rows follow the Gaming
		// category.
		host.openPopular(6); // Gaming
		host.getSupportFragmentManager().executePendingTransactions();
		assertEquals("Gaming", host.currentTitle);
		ListView games = (ListView) shown().getView().findViewById(R.id.listView);
		waitFor(() -> games.getAdapter().getCount() - games.getFooterViewsCount() == 8);
		for (int i = 0; i < 8; i++) {
			assertEquals("Stub Games", video(games, i).getChannelId());
		}
	}

	@Test
	public void emptyOrFailedSearchShowsNoResult() throws Exception {
		final SearchFragment search = (SearchFragment) shown();
		final TextView message = (TextView) search.getView().findViewById(R.id.tvNoVideo);
		// The message shown before any search.
		assertEquals("Search on Youtube", message.getText().toString());
		search.search("nothing matches this");
		waitFor(() -> NO_RESULT.equals(message.getText().toString()));

		// With the server stopped the request fails, and the screen must show the same message as
		// for an empty result.
		server.stop();
		search.search("stub");
		waitFor(() -> NO_RESULT.equals(message.getText().toString()));
	}

	@Test
	public void detailScreensIgnoreTheirFooterAndCloseWhenTheHostIsRecreated() throws Exception {
		// Builds its own controller instead of using setUp's host, since recreate() needs the
		// controller.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		host = controller.get();
		SearchFragment search = (SearchFragment) shown();
		ListView list = (ListView) search.getView().findViewById(R.id.listViewVideo);
		((RadioGroup) search.getView().findViewById(R.id.radioGroup)).check(R.id.button_channels);
		searchEnds(search);
		search.search("stub");
		waitFor(() -> list.getAdapter().getCount() == 3 && list.getItemAtPosition(0) instanceof PlaylistInfo);
		list.performItemClick(null, musicRow(list), 0);
		waitFor(() -> shown() instanceof ChannelDetailFragment && shown().getView() != null);
		ListView videos = (ListView) shown().getView().findViewById(R.id.listViewVideo);
		waitForRows(videos, 20);
		// Counts broadcasts before the footer click so the check shows that the click sent none.
		int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		videos.performItemClick(null, 20, 20); // the loading footer
		assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());

		// As after process death: the host restores its screens, then opens its search screen.
		controller.recreate();
		host = controller.get();
		// Lets the restored transactions and the opening of the search screen run before checking
		// what is shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof SearchFragment);

		// The same for the other detail screens (empty ids: they load nothing).
		PlaylistInfo channel = new PlaylistInfo("", "", "", "", "", 0, 0, "");
		YoutubePlaylist playlist = new YoutubePlaylist("", "", "", "", "", 0);
		// Each of the four detail screens is pushed, recreated and must be replaced by the search
		// screen.
		for (Fragment detail : new Fragment[] {new PlaylistDetailFragment(channel), new AccountPlaylistDetailFragment(playlist),
				new StreamChannelDetailFragment(channel), new SearchPlaylistDetailFragment(playlist)}) {
			new FragmentTransactionHelper(host, R.id.root).addFragment(detail, true);
			shadowOf(Looper.getMainLooper()).idle();
			controller.recreate();
			host = controller.get();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shown() instanceof SearchFragment);
		}
	}

	/** Waits, holding the main thread, until the screens' tasks are done: their results wait in its queue. */
	private static void tasksDone() throws Exception {
		// Polls every 20 ms, at most 400 times (about 8 seconds), while any WorkerThread is alive;
		// it returns without failing on timeout. Since the test holds the main thread, finished
		// results stay queued on the main looper until the next idle().
		for (int i = 0; i < 400 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof WorkerThread); i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void aTypeSwitchAsAResultArrivesShowsTheNewType() throws Exception {
		// Each search screen, switched to each type as the last type's result arrives: the new
		// type's list is not loaded yet.
		int[][] switches = {{R.id.button_relevance, R.id.button_playlists},
				{R.id.button_playlists, R.id.button_channels}, {R.id.button_channels, R.id.button_relevance}};
		// rows[k] is the row class expected after switches[k][1]: playlists give YoutubePlaylist,
		// channels PlaylistInfo, relevance PopupVideoYoutube.
		Class<?>[] rows = {YoutubePlaylist.class, PlaylistInfo.class, PopupVideoYoutube.class};
		// Runs 0 to 2 use a MainActivity and runs 3 to 5 a PopupMainStreamActivity, each cycling
		// through the three switches by run % 3; run 4, for example, switches playlists to
		// channels on the stream host and expects PlaylistInfo rows.
		for (int run = 0; run < 6; run++) {
			HostActivity screen = run < 3 ? LibraryTest.host(MainActivity.class, 0) : LibraryTest.host(PopupMainStreamActivity.class, 1);
			Fragment search = screen.getSupportFragmentManager().findFragmentById(R.id.root);
			RadioGroup types = (RadioGroup) search.getView().findViewById(R.id.radioGroup);
			ListView list = (ListView) search.getView().findViewById(R.id.listViewVideo);
			TextView message = (TextView) search.getView().findViewById(R.id.tvNoVideo);
			types.check(switches[run % 3][0]);
			screen.search("music");
			// The old type's result is now queued but not yet delivered.
			tasksDone();
			synchronized (server.store.data) { // the new type's search waits at the stand-in meanwhile
				types.check(switches[run % 3][1]);
				// Delivers the queued result of the old type after the switch, while the new
				// type's request is still blocked by the held lock.
				shadowOf(Looper.getMainLooper()).idle();
			}
			Class<?> shown = rows[run % 3];
			// After the lock is released the new type's rows must show, with the message empty.
			waitFor(() -> list.getAdapter().getCount() > 0 && shown.isInstance(list.getItemAtPosition(0))
					&& message.getText().length() == 0);
		}
	}

	@Test
	public void aSearchDropsTheNextPageOfTheLastOne() throws Exception {
		// Adds 20 copies of the first stored playlist that differ only in id, so the playlist
		// search fills a first page of 20 and has a next page to load.
		org.json.JSONArray playlists = server.store.data.getJSONArray("playlists");
		for (int i = 0; i < 20; i++) {
			playlists.put(new org.json.JSONObject(playlists.getJSONObject(0).toString()).put("id", "PLmix" + i));
		}
		for (int run = 0; run < 2; run++) {
			HostActivity screen = run == 0 ? host : LibraryTest.host(PopupMainStreamActivity.class, 1);
			Fragment search = screen.getSupportFragmentManager().findFragmentById(R.id.root);
			RadioGroup types = (RadioGroup) search.getView().findViewById(R.id.radioGroup);
			ListView list = (ListView) search.getView().findViewById(R.id.listViewVideo);
			screen.search("music");
			searchEnds(search);
			// The number of video rows, which the list must return to after the switch back to
			// videos.
			int videos = list.getAdapter().getCount() - list.getFooterViewsCount();
			types.check(R.id.button_playlists);
			searchEnds(search);
			waitForRows(list, 20);
			// Back to videos while the playlists' next page loads: that page is dropped.
			synchronized (server.store.data) { // the page waits at the stand-in meanwhile
				scrollToEnd(list, (AbsListView.OnScrollListener) search);
				types.check(R.id.button_relevance);
			}
			// Lets the delayed page finish before checking that the list holds only the earlier
			// video rows.
			tasksDone();
			waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == videos
					&& list.getItemAtPosition(0) instanceof PopupVideoYoutube);
		}
	}

	@Test
	public void popularVideosOfAnotherCountryAtTheListEndShowTheirFirstPage() throws Exception {
		host.openPopular(0);
		host.getSupportFragmentManager().executePendingTransactions();
		final ViralVideoFragment popular = (ViralVideoFragment) shown();
		final ListView list = (ListView) popular.getView().findViewById(R.id.listView);
		final Spinner country = (Spinner) popular.getView().findViewById(R.id.spinnerCountry);
		final android.view.View loading = popular.getView().findViewById(R.id.layoutLoading);
		waitFor(() -> country.getAdapter() != null && country.getAdapter().getCount() == 7
				&& loading.getVisibility() == android.view.View.GONE);
		waitForRows(list, 20);
		// Vietnam, picked while the emptied list rests at its end.
		popular.onItemSelected(country, null, 3, 3);
		scrollToEnd(list, popular);
		waitFor(() -> loading.getVisibility() == android.view.View.GONE);
		// 9 rows are the new country's first page, not a next page appended to the old country's
		// rows.
		waitForRows(list, 9);
	}
}
