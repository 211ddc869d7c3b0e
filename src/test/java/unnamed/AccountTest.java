package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.LibraryTest.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.account.PopupOAuthActivity;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

/** The account's jobs (sign-in, logout, lists, playlists, subscriptions, comments) against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	static {
		// Set once when the class loads, before any setUp runs, and never cleared in tearDown,
		// unlike the API base property.
		System.setProperty("oauth.auth.url", "http://127.0.0.1/o/oauth2/auth");
		System.setProperty("oauth.token.url", "http://127.0.0.1/o/oauth2/token");
	}

	/**
	 * Fresh for each test; tests change its store.data JSON directly to grow lists before the app
	 * asks for them.
	 */
	private StubServer server;
	/**
	 * Every helper drives this activity; it is rebuilt in each setUp only after the server and the
	 * API properties are in place.
	 */
	private MainActivity host;

	@Before
	public void setUp() throws Exception {
		server = new StubServer(new File("stubs/data"), 80);
		server.start();
		System.setProperty(VideoLoader.API_BASE_PROPERTY, "http://127.0.0.1/youtube/v3");
		// The same key is passed to VideoLoader in commentsPageAndPostAfterSignIn to read comments
		// back from the server.
		SessionPreferences.setYoutubeApiKey(RuntimeEnvironment.getApplication(), "stub-key");
		host = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Stopping the server frees port 80 for the next test's StubServer.
		server.stop();
		System.clearProperty(VideoLoader.API_BASE_PROPERTY);
	}

	/**
	 * Scans every broadcast the application has sent during the test and keeps the last one with a
	 * matching action, so a later send of the same action wins; it returns null when none matched.
	 * Robolectric records these whether or not a receiver handled them.
	 */
	private static Intent lastSent(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	private static boolean sent(String action) {
		return lastSent(action) != null;
	}

	/** Signs in through the sign-in screen: its page redirects with a code, which it swaps for tokens. */
	private PopupOAuthActivity signIn(String code) throws Exception {
		// Robolectric's WebView loads no page, so the flow is driven by hand from the view the
		// activity set up.
		PopupOAuthActivity oauth = Robolectric.buildActivity(PopupOAuthActivity.class).setup().get();
		WebView web = (WebView) oauth.findViewById(R.id.webview);
		String redirect = "http://localhost/?code=" + code;
		// With a null code the helper fetches the page the WebView last loaded with redirects
		// turned off, so the Location header it reads is the server's own redirect, code included.
		// A given code builds the redirect by hand, which lets refusedCodeSignsNothingIn pass an
		// arbitrary one such as "forged".
		if (code == null) {
			HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			page.setInstanceFollowRedirects(false);
			redirect = page.getHeaderField("Location");
		}
		// The client's onPageFinished is called directly with the redirect URL. The activity is
		// expected to be finishing at once, before any token swap has been awaited.
		shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
		assertTrue(oauth.isFinishing());
		return oauth;
	}

	private void signIn() throws Exception {
		signIn(null);
		// The account-state broadcast marks the finished token swap; the refused-code test shows
		// it is not sent when the swap fails, so callers rely on this wait before touching account
		// screens.
		waitFor(() -> sent(IntentActions.ACTION_ACCOUNT_STATE));
	}

	/** Opens the account drawer's row, as its tap does, and returns the screen it shows. */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T row(int position) {
		host.openAccountRow(position);
		// The cast is unchecked, so a caller that names the wrong fragment type fails with a
		// ClassCastException at its own assignment.
		return (T) host.getSupportFragmentManager().findFragmentById(R.id.root);
	}

	private <T extends Fragment> T show(T fragment) {
		host.getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();
		// Running the pending transaction now means the fragment's view exists when the caller
		// looks up its lists.
		host.getSupportFragmentManager().executePendingTransactions();
		return fragment;
	}

	private static void waitForRows(final ListView list, final int n) throws Exception {
		// Counts only data rows. For example, with 25 items and a loading footer the adapter
		// reports 26; minus 1 footer and 0 headers gives 25. A null adapter means nothing has
		// loaded yet, so the condition stays false instead of throwing.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount()
				- list.getHeaderViewsCount() == n);
	}

	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		// The listener is called directly with first visible 0 and as many visible rows as the
		// adapter holds, so the end counts as on screen. The IDLE state follows, and the tests
		// expect the next page to load after these two calls.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void clickDialog(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Idling the main looper runs whatever the button click posted, such as dismissal and the
		// request that follows it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signInStoresTokensAndTellsTheScreens() throws Exception {
		assertFalse(new AccountManager(host).isSignedIn());
		PopupOAuthActivity oauth = signIn(null);
		// The sign-in screen returns the code to its caller as an OK result with a non-empty
		// "code" extra; the later broadcast, not this result, marks stored tokens.
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		assertFalse(shadowOf(oauth).getResultIntent().getStringExtra("code").isEmpty());
		waitFor(() -> sent(IntentActions.ACTION_ACCOUNT_STATE));
		assertTrue(new AccountManager(host).isSignedIn());

		// A second sign-in screen closed with back must broadcast the cancel action, the signal
		// cancelledSignInForgetsItsAdd depends on.
		PopupOAuthActivity again = Robolectric.buildActivity(PopupOAuthActivity.class).setup().get();
		again.onBackPressed();
		assertTrue(sent("wotube.intent.canceel.signin.account"));
	}

	@Test
	public void refusedCodeSignsNothingIn() throws Exception {
		signIn("forged");
		// Waiting for the "Network Error" toast makes sure the refused swap has ended before
		// checking that nothing was stored or broadcast.
		waitFor(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new AccountManager(host).isSignedIn());
		assertFalse(sent(IntentActions.ACTION_ACCOUNT_STATE));
	}

	@Test
	public void logoutShowsTheLoginRowAgain() throws Exception {
		ListView drawer = (ListView) host.findViewById(R.id.drawerAccount);
		// Signed out, the drawer holds one row whose tap starts the sign-in screen. Signed in, it
		// holds seven, and row 6 logs out, shrinking it back to one and broadcasting the logout
		// action.
		assertEquals("Login Youtube", drawer.getAdapter().getItem(0));
		host.openAccountRow(0);
		assertEquals(PopupOAuthActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		signIn();
		assertEquals(7, drawer.getAdapter().getCount());
		row(6);
		assertEquals(1, drawer.getAdapter().getCount());
		assertTrue(sent("wotube.intent.logout.account"));
	}

	@Test
	public void accountListPagesToItsEndAndPlays() throws Exception {
		signIn();
		YoutubeVideosFragment watch = row(0);
		ListView list = (ListView) watch.getView().findViewById(R.id.listView);
		// The first page holds 25 rows plus a loading footer; scrolling to the end brings the last
		// 5, and with nothing left the footer goes.
		waitForRows(list, 25);
		assertEquals(1, list.getFooterViewsCount());
		scrollToEnd(list);
		waitForRows(list, 30);
		assertEquals(0, list.getFooterViewsCount());

		// Position 3 sends all 30 loaded rows with pos 3, so the player gets every page loaded so
		// far, not just the first.
		list.performItemClick(null, 3, 3);
		Intent play = lastSent("com.popup.playermusic.action.SET_LIST");
		assertEquals(30, play.getParcelableArrayListExtra("list").size());
		assertEquals(3, play.getIntExtra("pos", -1));

		// The category switch reuses the same ListView. A remove broadcast for the first liked
		// video takes it from 3 rows to 2.
		watch.loadCategory("Liked Videos", 0);
		waitForRows(list, 3);
		PopupVideoYoutube liked = (PopupVideoYoutube) list.getAdapter().getItem(0);
		host.sendBroadcast(new Intent("wotube.intent.remove.video.account").putExtra("videoObject", liked));
		waitForRows(list, 2);

		// Row 3 opens Favorites with 22 rows and sets the host's title.
		YoutubeVideosFragment favorites = row(3);
		waitForRows((ListView) favorites.getView().findViewById(R.id.listView), 22);
		assertEquals("Favorites", host.currentTitle);
	}

	@Test
	public void myPlaylistsOpenRenameAndDelete() throws Exception {
		signIn();
		PlaylistsFragment playlists = row(4);
		ListView list = (ListView) playlists.getView().findViewById(R.id.listView);
		waitForRows(list, 3);
		assertEquals("Road Trip", ((YoutubePlaylist) list.getAdapter().getItem(0)).getTitle());

		// Edit and delete are requested by broadcasts carrying the row position; their dialogs
		// appear only after the main looper runs, hence the idle before reading them.
		host.sendBroadcast(new Intent("wotube.intent.edit.youtube.playlist").putExtra("this.Position", 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The rename dialog's custom view is the EditText itself.
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		name.setText("Long Drive");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The rename keeps three rows and changes row 0's title in place.
		waitFor(() -> list.getAdapter().getCount() == 3 && "Long Drive".equals(((YoutubePlaylist) list.getAdapter().getItem(0)).getTitle()));

		host.sendBroadcast(new Intent("wotube.intent.delete.youtube.playlist").putExtra("this.Position", 2));
		shadowOf(Looper.getMainLooper()).idle();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForRows(list, 2);

		// Opening a playlist replaces the root fragment with its detail screen, titled with the
		// new name. Back pops to the same PlaylistsFragment instance and restores its title.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment detail = host.getSupportFragmentManager().findFragmentById(R.id.root);
		assertTrue(detail instanceof AccountPlaylistDetailFragment);
		waitForRows((ListView) detail.getView().findViewById(R.id.listViewVideo), 7);
		assertEquals("Long Drive", host.currentTitle);
		host.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(playlists, host.getSupportFragmentManager().findFragmentById(R.id.root));
		assertEquals("My Playlists", host.currentTitle);
	}

	@Test
	public void myPlaylistsPageToTheEnd() throws Exception {
		JSONArray all = server.store.data.getJSONArray("playlists");
		for (int i = 0; i < 30; i++) {
			// Thirty copies of the last playlist, each with a new id and marked mine, bring the
			// account to 33 playlists: the 3 seen elsewhere plus 30.
			all.put(new JSONObject(all.getJSONObject(all.length() - 1).toString()).put("id", "PLmore" + i).put("mine", true));
		}
		signIn();
		PlaylistsFragment playlists = show(new PlaylistsFragment());
		// The fragment is shown directly and asked to reload, then reloaded again by broadcast.
		// Both times the list must restart at a 25-row first page with one footer rather than
		// append.
		playlists.reloadPlaylists();
		ListView list = (ListView) playlists.getView().findViewById(R.id.listView);
		waitForRows(list, 25);
		host.sendBroadcast(new Intent("wotube.intent.reload.youtube.playlist"));
		shadowOf(Looper.getMainLooper()).idle();
		waitForRows(list, 25);
		assertEquals(1, list.getFooterViewsCount());
		scrollToEnd(list);
		// The next page brings the remaining 8, making 33, and removes the footer.
		waitForRows(list, 33);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void subscriptionsOpenTheChannel() throws Exception {
		signIn();
		SubscriptionsFragment subscriptions = row(5);
		ListView list = (ListView) subscriptions.getView().findViewById(R.id.listView);
		// Two subscriptions by default; tapping one opens that channel's PlaylistDetailFragment
		// with 20 videos and a loading footer at position 20.
		waitForRows(list, 2);
		assertEquals("Stub Music", ((PlaylistInfo) list.getAdapter().getItem(0)).getName());
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment channel = host.getSupportFragmentManager().findFragmentById(R.id.root);
		assertTrue(channel instanceof PlaylistDetailFragment);
		ListView videos = (ListView) channel.getView().findViewById(R.id.listViewVideo);
		waitForRows(videos, 20);
		videos.performItemClick(null, 20, 20); // the loading footer
		// Clicking the footer must not start playback.
		assertFalse(sent("com.popup.playermusic.action.SET_LIST"));
	}

	@Test
	public void addVideoToAccountPlaylist() throws Exception {
		PopupVideoYoutube video = new PopupVideoYoutube();
		video.setVideoId("news0000006");
		// Signed out, the host asks for the sign-in first and adds the video after it.
		host.sendBroadcast(new Intent("wotube.intent.add.video.account").putExtra("videoObject", video));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PopupOAuthActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		signIn();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Picks item 2 of the playlist picker; after the reload broadcast, the account's third
		// playlist must hold 1 video.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Built here only to read back the account's playlists.
		CommentPoster poster = new CommentPoster(host);
		waitFor(() -> sent("wotube.intent.reload.video.account"));
		assertEquals(1, poster.getPlaylists().get(2).getVideoCount());
	}

	private ListView search(String query) throws Exception {
		host.search(query);
		ListView results = (ListView) host.findViewById(R.id.listViewVideo);
		// More than one row, because the adapter's count includes any footer view.
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 1);
		return results;
	}

	/** A result row's "Add to Youtube Account": the titles of the picker, or null when none shows. */
	private static List<String> picker(ListView results, int row) throws Exception {
		LibraryTest.pick(results, row, "Add to Youtube Account");
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The account action may open some other dialog, so anything but the playlist picker
		// yields null and callers can poll until the picker appears.
		if (!"Add to Youtube playlist".equals(String.valueOf(dialog.getTitle()))) {
			return null;
		}
		List<String> titles = new ArrayList<String>();
		for (CharSequence title : dialog.getItems()) {
			titles.add(title.toString());
		}
		return titles;
	}

	@Test
	public void accountPickerFollowsPlaylistEdits() throws Exception {
		signIn();
		PlaylistsFragment playlists = row(4);
		ListView list = (ListView) playlists.getView().findViewById(R.id.listView);
		waitForRows(list, 3);
		// Creating from the New action adds a fourth row; "Empty List" at row 2 is then deleted.
		// The picker must reflect both edits: Road Trip, Watch Later and the new list.
		host.onOptionsItemSelected(new RoboMenuItem(R.id.actionNew));
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Jazz Evenings");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForRows(list, 4);
		assertEquals("Empty List", ((YoutubePlaylist) list.getAdapter().getItem(2)).getTitle());
		host.sendBroadcast(new Intent("wotube.intent.delete.youtube.playlist").putExtra("this.Position", 2));
		shadowOf(Looper.getMainLooper()).idle();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForRows(list, 3);

		ListView results = search("cover");
		waitFor(() -> Arrays.asList("Road Trip", "Watch Later", "Jazz Evenings").equals(picker(results, 0)));
	}

	@Test
	public void cancelledSignInForgetsItsAdd() throws Exception {
		ListView results = search("cover");
		final String cancelled = ((PopupVideoYoutube) results.getItemAtPosition(0)).getVideoId();
		// The add on row 0 is requested while signed out, then the sign-in screen is backed out.
		LibraryTest.pick(results, 0, "Add to Youtube Account");
		Robolectric.buildActivity(PopupOAuthActivity.class).setup().get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		signIn();
		// A picker shows once the host holds the account's playlists, when a kept add is sent again.
		waitFor(() -> picker(results, 1) != null);
		int adds = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("wotube.intent.add.video.account".equals(intent.getAction())
					&& cancelled.equals(((PopupVideoYoutube) intent.getParcelableExtra("videoObject")).getVideoId())) {
				adds++;
			}
		}
		// The single match is the pick's own broadcast, so the cancelled add was not sent again
		// after the later sign-in.
		assertEquals(1, adds);
	}

	@Test
	public void commentsPageAndPostAfterSignIn() throws Exception {
		CommentFragment comments = show(new CommentFragment());
		comments.setVideoId("musi0000004");
		ListView list = (ListView) comments.getView().findViewById(R.id.lvComment);
		// Three comments load for this video while signed out.
		waitForRows(list, 3);

		// Signed out: the send asks to sign in and posts nothing until the sign-in is done.
		((EditText) list.findViewById(R.id.editTextComment)).setText("Nice lesson");
		list.findViewById(R.id.btSend).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(sent("wotube.intent.signin.account"));
		// Reading the server's comments through VideoLoader confirms nothing was posted: still 3.
		assertEquals(3, new VideoLoader(host).getComments("musi0000004", "stub-key").size());

		signIn();
		// After sign-in the held comment is posted, and the list shows 4 with the new text at
		// adapter position 1.
		waitForRows(list, 4);
		assertEquals("Nice lesson", ((Comment) list.getAdapter().getItem(1)).getText());
	}

	@Test
	public void commentsPageToTheEnd() throws Exception {
		CommentFragment comments = show(new CommentFragment());
		comments.setVideoId("musi0000001");
		ListView list = (ListView) comments.getView().findViewById(R.id.lvComment);
		// 25 comments on the first page, 30 after paging, and then no footer.
		waitForRows(list, 25);
		scrollToEnd(list);
		waitForRows(list, 30);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void myPlaylistVideosPageToTheEndAndPlay() throws Exception {
		// Marks the first playlist as the account's own, so My Playlists shows 4 rows; its row is
		// then found by title rather than by assumed position.
		server.store.data.getJSONArray("playlists").getJSONObject(0).put("mine", true); // Music Mix, 24 videos
		signIn();
		PlaylistsFragment playlists = row(4);
		ListView list = (ListView) playlists.getView().findViewById(R.id.listView);
		waitForRows(list, 4);
		int row = 0;
		while (!"Music Mix".equals(((YoutubePlaylist) list.getAdapter().getItem(row)).getTitle())) {
			row++;
		}
		list.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
		ListView videos = (ListView) host.getSupportFragmentManager().findFragmentById(R.id.root).getView()
				.findViewById(R.id.listViewVideo);
		// 20 videos with the loading footer at position 20; paging brings all 24. Clicking 22
		// sends every row with pos 22.
		waitForRows(videos, 20);
		videos.performItemClick(null, 20, 20); // the loading footer
		assertFalse(sent("com.popup.playermusic.action.SET_LIST"));
		scrollToEnd(videos);
		waitForRows(videos, 24);
		videos.performItemClick(null, 22, 22);
		Intent play = lastSent("com.popup.playermusic.action.SET_LIST");
		assertEquals(24, play.getParcelableArrayListExtra("list").size());
		assertEquals(22, play.getIntExtra("pos", -1));
	}

	@Test
	public void subscriptionsReloadedAtTheListEndShowTheirFirstPageUnderOneFooter() throws Exception {
		JSONArray channels = server.store.data.getJSONArray("channels");
		JSONArray subscribed = server.store.data.getJSONObject("account").getJSONArray("subscriptions");
		// Adds 25 channels and matching subscriptions to the 2 already there, 27 in all, so the
		// first page is full at 25 with a footer.
		for (int i = 0; i < 25; i++) {
			channels.put(new JSONObject(channels.getJSONObject(0).toString()).put("id", "UCmore" + i));
			subscribed.put(new JSONObject().put("id", "SUmore" + i).put("channelId", "UCmore" + i));
		}
		signIn();
		SubscriptionsFragment subscriptions = row(5);
		ListView list = (ListView) subscriptions.getView().findViewById(R.id.listView);
		android.view.View loading = subscriptions.getView().findViewById(R.id.layoutLoading);
		waitForRows(list, 25);
		assertEquals(1, list.getFooterViewsCount());
		// A restart and a next-page request overlap. Once loading hides, the list must show the
		// first 25 rows under exactly one footer.
		subscriptions.loadVideos();
		scrollToEnd(list);
		waitFor(() -> loading.getVisibility() == android.view.View.GONE);
		waitForRows(list, 25);
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void accountListsReloadedEarlyOrAtTheListEndShowTheirOwnRows() throws Exception {
		signIn();
		// An account reload before the screen has a list leaves it as it is.
		show(new YoutubeVideosFragment());
		host.sendBroadcast(new Intent("wotube.intent.reload.video.account"));
		shadowOf(Looper.getMainLooper()).idle();

		YoutubeVideosFragment watch = row(0);
		ListView list = (ListView) watch.getView().findViewById(R.id.listView);
		android.view.View loading = watch.getView().findViewById(R.id.layoutLoading);
		waitForRows(list, 25);
		// Switching to Liked Videos and scrolling to the end at once must leave Liked's 3 rows,
		// not the watch list's second page.
		watch.loadCategory("Liked Videos", 0);
		scrollToEnd(list);
		waitFor(() -> loading.getVisibility() == android.view.View.GONE);
		waitForRows(list, 3);
	}
}
