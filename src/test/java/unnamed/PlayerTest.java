/*
 * Robolectric tests cover mode 0's embedded player, which loads its video data from a local
 * StubServer serving files under stubs/data at the API path. setUp starts the server, points
 * VideoLoader at it through a system property, and stores two API keys; it then builds
 * MainActivity and waits until the player fragment has its YouTubePlayer. Tests start playback
 * with play(), which sends the same SET_LIST broadcast a list tap sends, and read the current
 * video from the Detail tab's title. videoEnds moves the main looper's clock on. tearDown stops
 * the server and clears the property, so no later test inherits this base URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.LibraryTest.host;
import static unnamed.LibraryTest.openList;
import static unnamed.LibraryTest.video;
import static unnamed.LibraryTest.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import stubs.StubServer;

/** Mode 0's embedded player (PlayerFragment in MainActivity), its tabs, actions, fullscreen and order. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private StubServer server;
	private MainActivity host;
	private PlayerFragment player;

	@Before
	public void setUp() throws Exception {
		// A port of its own, so that runs holding port 80 do not clash; only the thumbnails name port 80.
		for (int i = 0; server == null; i++) {
			// Binding is retried every 100 ms while the port is still held, for example by the
			// previous test's server; the attempt with i at 100, the 101st, rethrows the
			// BindException.
			try {
				server = new StubServer(new File("stubs/data"), 18086);
			} catch (java.net.BindException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		server.start();
		// The property and keys must be set before host() builds the activity, so that its first
		// requests go to the local server; the keys are stored as one comma-separated string.
		System.setProperty(VideoLoader.API_BASE_PROPERTY, "http://127.0.0.1:18086/youtube/v3");
		SessionPreferences.setYoutubeApiKey(RuntimeEnvironment.getApplication(), "stub-key-1,stub-key-2");
		host = host(MainActivity.class, 0);
		player = (PlayerFragment) host.getSupportFragmentManager().findFragmentById(R.id.playerFragment);
		// The player is attached asynchronously, and play() and the player calls need
		// youTubePlayer set, so setUp waits for it.
		waitFor(() -> player.youTubePlayer != null);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty(VideoLoader.API_BASE_PROPERTY);
	}

	/**
	 * Titles come from video(), so the wait matches "Title " plus the id at pos on the Detail tab;
	 * showPlayer is called as well, because the broadcast alone does not open mode 0's panel in
	 * these tests.
	 */
	private void play(int pos, String... ids) throws Exception {
		ArrayList<PopupVideoYoutube> list = new ArrayList<PopupVideoYoutube>();
		for (String id : ids) {
			list.add(video(id));
		}
		// As every list's tap does.
		host.sendBroadcast(new Intent("com.popup.playermusic.action.SET_LIST").putParcelableArrayListExtra("list", list).putExtra("pos", pos));
		host.showPlayer();
		waitFor(() -> ("Title " + ids[pos]).equals(playing()));
	}

	/**
	 * Only fragments added directly to the activity's support manager are searched; the first
	 * instance of the type is returned, or null when none has been added yet.
	 */
	private <T extends Fragment> T page(Class<T> type) {
		for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		return null;
	}

	/** The title on the Detail tab, which the player fills when a video starts. */
	private String playing() {
		DetailFragment detail = page(DetailFragment.class);
		// Returns null when the Detail page or its view does not exist yet, so callers wait on it
		// instead of failing at once.
		return detail == null || detail.getView() == null ? null
				: ((TextView) detail.getView().findViewById(R.id.tvTitle)).getText().toString();
	}

	private void videoEnds() {
		// Advances the main looper by PLAY_MILLIS; the tests expect the next video after this, so
		// each video's playback must fit within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(YouTubePlayerSupportFragment.PLAY_MILLIS));
	}

	private View panel() {
		return host.findViewById(R.id.layoutPlayer);
	}

	@Test
	public void streamHostPlaysAListSentToItsPanel() throws Exception {
		PopupMainStreamActivity stream = host(PopupMainStreamActivity.class, 1);
		ArrayList<PopupVideoYoutube> list = new ArrayList<PopupVideoYoutube>();
		list.add(video("musi0000003"));
		// Under mode 1, the broadcast by itself shows the panel and records the video in history;
		// back then hides the panel.
		stream.sendBroadcast(new Intent("com.popup.playermusic.action.SET_LIST").putParcelableArrayListExtra("list", list).putExtra("pos", 0));
		FavoriteManager library = new FavoriteManager(stream);
		waitFor(() -> library.getHistoryVideos() != null && "musi0000003".equals(library.getHistoryVideos().get(0).getVideoId()));
		assertEquals(View.VISIBLE, stream.findViewById(R.id.layoutPlayer).getVisibility());
		stream.onBackPressed();
		assertEquals(View.GONE, stream.findViewById(R.id.layoutPlayer).getVisibility());
	}

	@Test
	public void tapInAListPlaysThatRowInThePanel() throws Exception {
		host.search("cover");
		ListView list = (ListView) host.findViewById(R.id.listViewVideo);
		// The footer rows are subtracted so that only the 6 results from the local server are
		// counted.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 6);
		assertEquals(View.GONE, panel().getVisibility());

		// Two taps in the same results: each plays its row, and the results keep their rows.
		for (int row : new int[] {0, 3}) {
			String title = ((PopupVideoYoutube) list.getItemAtPosition(row)).getTitle();
			list.performItemClick(null, row, row);
			waitFor(() -> title.equals(playing()));
			assertEquals(View.VISIBLE, panel().getVisibility());
			// Back closes the panel after each tap, so the next tap starts again from a hidden
			// panel.
			host.onBackPressed();
		}
		assertEquals(6, list.getAdapter().getCount() - list.getFooterViewsCount());
	}

	@Test
	public void playbackAdvancesGoesBackAndIsRecordedInHistory() throws Exception {
		// End, next and previous move 1 to 2 to 3 to 2; the library then holds records for both
		// the first and the last video played.
		play(0, "musi0000001", "musi0000002", "musi0000003");
		videoEnds();
		waitFor(() -> "Title musi0000002".equals(playing()));
		player.playNext();
		waitFor(() -> "Title musi0000003".equals(playing()));
		player.playPrevious();
		waitFor(() -> "Title musi0000002".equals(playing()));
		FavoriteManager library = new FavoriteManager(host);
		waitFor(() -> library.getVideo("musi0000001") != null && library.getVideo("musi0000003") != null);
	}

	@Test
	public void tabsShowDetailRelatedCommentsAndTheQueue() throws Exception {
		play(1, "musi0000001", "musi0000002");
		ListView related = (ListView) page(RelatedFragment.class).getView().findViewById(R.id.listView);
		waitFor(() -> related.getAdapter().getCount() > 1);
		int firstPage = related.getAdapter().getCount();
		// The scroll is reported by hand: first visible row firstPage - 1, 2 visible rows,
		// firstPage + 1 in total. Together with the idle state, this asks the Related tab for its
		// next page, which must grow the adapter.
		related.setSelection(firstPage - 1);
		shadowOf(Looper.getMainLooper()).idle();
		page(RelatedFragment.class).onScroll(related, firstPage - 1, 2, firstPage + 1);
		page(RelatedFragment.class).onScrollStateChanged(related, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> related.getAdapter().getCount() > firstPage);
		PopupVideoYoutube relatedVideo = (PopupVideoYoutube) related.getAdapter().getItem(0);
		// Tapping a related row plays that video in place of the list entry.
		related.performItemClick(null, 0, 0);
		waitFor(() -> relatedVideo.getTitle().equals(playing()));

		ListView comments = (ListView) page(CommentFragment.class).getView().findViewById(R.id.lvComment);
		waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() > 0);

		// A new list replaces the queue: it shows 3 rows, and tapping row 2 plays the third video.
		play(0, "musi0000001", "musi0000002", "musi0000003");
		ListView queue = (ListView) page(PlayingListFragment.class).getView().findViewById(R.id.listViewPlaying);
		waitFor(() -> queue.getAdapter().getCount() == 3);
		queue.performItemClick(null, 2, 2);
		waitFor(() -> "Title musi0000003".equals(playing()));
	}

	@Test
	public void menuActsOnTheCurrentVideo() throws Exception {
		play(0, "musi0000001");
		host.onOptionsItemSelected(new RoboMenuItem(R.id.actionFavorite));
		assertEquals("musi0000001", new FavoriteManager(host).getFavoriteVideos().get(0).getVideoId());

		// The picker's positive button leads to a name dialog; naming it "Mine" creates the
		// playlist, and the current video is added to it.
		host.onOptionsItemSelected(new RoboMenuItem(R.id.actionAddPlaylist));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Mine");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Playlist mine = new PlaylistManager(host).getPlaylistByName("Mine");
		assertEquals("musi0000001", new FavoriteManager(host).getPlaylistVideos(mine).get(0).getVideoId());

		host.onOptionsItemSelected(new RoboMenuItem(R.id.actionAddAccount));
		// actionAddAccount sends a broadcast carrying the current video under the key videoObject.
		Intent account = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "wotube.intent.add.video.account".equals(i.getAction())).findFirst().get();
		assertEquals("musi0000001", ((PopupVideoYoutube) account.getParcelableExtra("videoObject")).getVideoId());

		host.onOptionsItemSelected(new RoboMenuItem(R.id.actionBrowser));
		assertEquals("https://www.youtube.com/watch?v=musi0000001", shadowOf(host).getNextStartedActivity().getDataString());
	}

	@Test
	public void rotationFillsTheScreenAndBackLeavesFullscreenThenThePanel() throws Exception {
		// The title is set before playback so that its restoration can be checked once the panel
		// closes.
		host.setTitle("Favorite");
		play(0, "musi0000001");
		host.showPlayer();
		View video = host.findViewById(R.id.youtube_fragment);
		Configuration landscape = new Configuration(host.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A landscape configuration stretches the video view to MATCH_PARENT; the first back only
		// leaves fullscreen, and the second closes the panel without finishing the activity.
		host.onConfigurationChanged(landscape);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);

		host.onBackPressed();
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, video.getLayoutParams().height);
		assertEquals(View.VISIBLE, panel().getVisibility());
		host.onBackPressed();
		assertEquals(View.GONE, panel().getVisibility());
		assertEquals("Favorite", host.currentTitle.toString());
		assertFalse(host.isFinishing());
	}

	@Test
	public void endOfListWrapsAround() throws Exception {
		// The list wraps in both directions: from the last of 2, the end of the video plays the
		// first; from the first, previous plays the last.
		play(1, "musi0000001", "musi0000002");
		videoEnds();
		waitFor(() -> "Title musi0000001".equals(playing()));
		player.playPrevious();
		waitFor(() -> "Title musi0000002".equals(playing()));
	}

	@Test
	public void repeatOneReplaysTheSameVideo() throws Exception {
		player.setRepeatOne(true);
		play(0, "musi0000001", "musi0000002");
		videoEnds();
		// Idle instead of waitFor, since with repeat-one the title stays the same; once repeat-one
		// is off, the next end moves on to video 2.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Title musi0000001", playing());
		player.setRepeatOne(false);
		videoEnds();
		waitFor(() -> "Title musi0000002".equals(playing()));
	}

	@Test
	public void shuffleStaysInTheList() throws Exception {
		player.setShuffle(true);
		play(0, "musi0000001", "musi0000002", "musi0000003");
		Set<String> played = new HashSet<String>();
		// Thirty ends under shuffle must show more than one title, and removeAll must leave
		// nothing; a title outside the list, or a null while Detail is missing, would fail the
		// test.
		for (int i = 0; i < 30; i++) {
			videoEnds();
			shadowOf(Looper.getMainLooper()).idle();
			played.add(playing());
		}
		assertTrue(played.size() > 1);
		played.removeAll(java.util.Arrays.asList("Title musi0000001", "Title musi0000002", "Title musi0000003"));
		assertTrue(played.isEmpty());
	}

	@Test
	public void aRestoredPlayerIsTheOneBothPanelsDrive() throws Exception {
		// A mode 1 host is built with its own panel, then play() drives mode 0's list; both panels
		// are used below.
		PlayerFragment2 streamPanel = (PlayerFragment2) host(PopupMainStreamActivity.class, 1).getSupportFragmentManager()
				.findFragmentById(R.id.playerFragment);
		waitFor(() -> streamPanel.player != null);
		play(0, "musi0000001", "musi0000002");
		ArrayList<String> loaded = new ArrayList<String>();
		// The proxy records the id passed to each loadVideo call and returns null for every
		// method.
		YouTubePlayer restored = (YouTubePlayer) Proxy.newProxyInstance(YouTubePlayer.class.getClassLoader(),
				new Class<?>[] {YouTubePlayer.class}, (proxy, method, args) -> {
					if ("loadVideo".equals(method.getName())) {
						loaded.add((String) args[0]);
					}
					return null;
				});
		// As after a restore of the player's state: it goes on with its own video.
		player.onInitializationSuccess(null, restored, true);
		streamPanel.onInitializationSuccess(null, restored, true);
		assertTrue(loaded.isEmpty());
		player.playNext();
		streamPanel.playNext();
		assertEquals(java.util.Arrays.asList("musi0000002", "musi0000002"), loaded);
	}
}
