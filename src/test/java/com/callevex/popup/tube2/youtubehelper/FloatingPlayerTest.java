/*
 * Exercises the mode-2 floating player, ServicePlayerFloating2, which draws an overlay through
 * WindowManager and receives lists through the SET_LIST broadcast. openHost builds
 * PopupFloatingMainActivity, then creates and starts by hand each service it asked for, and finds
 * the player's view among those added to the window manager. Rows carry HD and SD addresses on the
 * local server, and setUp registers three of them as 60-second media so ShadowMediaPlayer can
 * prepare them. waitStarted reports a 640x360 video size, as a device would, and then waits until
 * the MediaPlayer is playing. Tests drive the overlay's views, the notification's PendingIntents
 * and broadcasts, then check player state, data sources and stored preferences.
 */
package com.callevex.popup.tube2.youtubehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.StreamApi;
import stubs.StubServer;
import unnamed.AppPreferences;
import unnamed.DownloadPaths;
import unnamed.FavoriteManager;
import unnamed.SessionPreferences;
import unnamed.VideoUtils;

/**
 * The floating player (mode 2) as PopupFloatingMainActivity starts it and the lists feed it through
 * SET_LIST, against the YouTube stand-in. MediaPlayer, the window and the notification are the
 * host's (Robolectric): a run registers the media it plays, and reports the video size as a device
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {

	private StubServer server;
	private Application context;
	private ActivityController<PopupFloatingMainActivity> host;
	/**
	 * Set by openHost from the started service; tests read its mediaPlayer field and state
	 * directly.
	 */
	private ServicePlayerFloating2 player;
	/**
	 * The added view that contains layout_root_player; another added view, the close target,
	 * appears once a drag begins.
	 */
	private View window;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new StubServer(new File("stubs/data"), 80);
		server.start();
		System.setProperty("youtube.api.base", "http://127.0.0.1/youtube/v3");
		// Only musi0000001's HD address and musi0000002's HD and SD addresses can play by default;
		// any other source must be registered by the test.
		ShadowMediaPlayer.addMediaInfo(at(hd("musi0000001")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(at(hd("musi0000002")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(at(sd("musi0000002")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Fixed addresses stored on each row, so these rows need no stream lookup, unlike those from
	 * lookUp.
	 */
	private static String hd(String id) {
		return "http://127.0.0.1/stream/" + id + "/hd.mp4?signature=1";
	}

	private static String sd(String id) {
		return "http://127.0.0.1/stream/" + id + "/sd.mp4?signature=1";
	}

	private static PopupVideoYoutube video(String id) {
		PopupVideoYoutube video = new PopupVideoYoutube();
		video.setVideoId(id);
		video.setTitle("Video " + id);
		video.setDescription("http://127.0.0.1/thumbs/music.png");
		video.setMimeType(hd(id));
		// Each row carries both addresses, so the player can start without looking anything up.
		video.setStreamUrl(sd(id));
		return video;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 400 polls of 10 ms, about 4 seconds, idling the main looper each round.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** The host opens and starts the services it names; the window is the player's overlay. */
	private void openHost() {
		// The host runs with mode 2 stored in SessionPreferences.
		SessionPreferences.setEnablePlayer(context, 2);
		host = Robolectric.buildActivity(PopupFloatingMainActivity.class).setup();
		// Drains every service the host asked to start. Robolectric records these requests without
		// creating the services, so each is built and given onStartCommand here.
		Intent started = shadowOf(context).getNextStartedService();
		boolean floating = false;
		for (; started != null; started = shadowOf(context).getNextStartedService()) {
			if (started.getComponent().getClassName().equals(ServicePlayerFloating2.class.getName())) {
				// startCommand(0, 1) passes no flags and start id 1.
				player = Robolectric.buildService(ServicePlayerFloating2.class, started).create().startCommand(0, 1).get();
			} else if (started.getComponent().getClassName().equals(ServiceFloating.class.getName())) {
				Robolectric.buildService(ServiceFloating.class, started).create().startCommand(0, 1);
				floating = true;
			}
		}
		assertNotNull(player);
		assertTrue(floating);
		// The host marks itself as running in AppPreferences; the drag test later expects the
		// player only to hide while the host runs.
		assertTrue(new AppPreferences(context).isActivityRunning());
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Of the added views, the one containing layout_root_player is the player's; if several
		// match, the last one wins.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view.findViewById(R.id.layout_root_player) != null) {
				window = view;
			}
		}
	}

	/** A list row's tap, then the device reporting the video size once it is prepared. */
	private void play(final int pos, String... ids) throws Exception {
		ArrayList<PopupVideoYoutube> list = new ArrayList<PopupVideoYoutube>();
		for (String id : ids) {
			list.add(video(id));
		}
		// SET_LIST carries the rows under "list" and the starting index under "pos".
		Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
		intent.putParcelableArrayListExtra("list", list);
		intent.putExtra("pos", pos);
		context.sendBroadcast(intent);
		waitStarted();
	}

	/** The addresses that the stream lookup finds for id, registered as the media they play. */
	private PopupVideoYoutube lookUp(String id) {
		// Only the watch-page and decode properties are set here; the info-page property is not
		// touched.
		System.setProperty(StreamApi.WATCH_PAGE, "http://127.0.0.1/watch?v=%s");
		System.setProperty(StreamApi.DECODE, "http://127.0.0.1/stream/decode");
		PopupVideoYoutube found = new PopupVideoYoutube();
		found.setVideoId(id);
		assertTrue(VideoUtils.hasStreamUrls(context, found));
		// Only the HD address is registered, the one the player is expected to choose.
		ShadowMediaPlayer.addMediaInfo(at(found.getMimeType()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return found;
	}

	/** A row that holds only its id, so the player looks its addresses up. */
	private void playWithoutAddresses(String id) {
		ArrayList<PopupVideoYoutube> list = new ArrayList<PopupVideoYoutube>();
		// The row holds only its id, so the player must look its addresses up; no pos extra is
		// sent.
		list.add(new PopupVideoYoutube());
		list.get(0).setVideoId(id);
		context.sendBroadcast(new Intent("com.popup.playermusic.action.SET_LIST").putParcelableArrayListExtra("list", list));
	}

	private void waitStarted() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// IDLE means the player has not yet begun preparing its source.
				return player.mediaPlayer != null && player.getPlayerState() != ServicePlayerFloating2.PlayerState.IDLE;
			}
		});
		// The size is reported by hand on the current MediaPlayer, as a device would report it
		// once the video is prepared; playback is then awaited.
		player.onVideoSizeChanged(player.mediaPlayer, 640, 360);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.mediaPlayer.isPlaying();
			}
		});
	}

	private static void waitComments(final ListView list, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Counts only the comment rows, without header and footer views.
				return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n;
			}
		});
	}

	private DataSource playing() {
		return shadowOf(player.mediaPlayer).getDataSource();
	}

	private DataSource at(String url) {
		// Network addresses are compared as Uri data sources, while file paths use the string
		// form, as in the cache tests.
		return DataSource.toDataSource(context, android.net.Uri.parse(url));
	}

	private void touch(int action, float y) {
		View surface = window.findViewById(R.id.activity_stream_player_surface);
		// A touch at x 10 and the given y, with down time and event time both now and meta state
		// 0.
		surface.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	private void click(int id) {
		window.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification() throws Exception {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The player's notification uses id 1.
				return shadowOf(manager).getNotification(1) != null;
			}
		});
		return shadowOf(manager).getNotification(1);
	}

	/** The PendingIntent that the notification's button holds (request code and action). */
	private android.app.PendingIntent button(int code, String action) {
		// FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so this also
		// shows that the notification created that button.
		android.app.PendingIntent intent = android.app.PendingIntent.getBroadcast(context, code, new Intent(action),
				android.app.PendingIntent.FLAG_NO_CREATE);
		assertNotNull(intent);
		return intent;
	}

	@Test
	public void playsTheTappedRowFromTheCachedFileElseTheStoredAddress() throws Exception {
		openHost();
		// Screen 3 shows history; it stays open so its list updates during playback.
		host.get().openScreen(3);
		shadowOf(Looper.getMainLooper()).idle();
		final ListView history = (ListView) host.get().findViewById(R.id.listViewVideo);
		// Index 1 of two plays musi0000002's HD address, and the overlay becomes visible.
		play(1, "musi0000001", "musi0000002");
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals(at(hd("musi0000002")), playing());
		// history bookkeeping after the play, shown by the open History screen
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return history.getAdapter().getCount() == 1;
			}
		});
		// The stored history lists the played video first.
		assertEquals("musi0000002", new FavoriteManager(context).getHistoryVideos().get(0).getVideoId());

		// a cached file comes first
		File file = new File(DownloadPaths.baseDirectory + "musi0000001.mp4");
		// An empty file is enough, since the shadow player only needs its path registered.
		file.getParentFile().mkdirs();
		file.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		FavoriteManager videos = new FavoriteManager(context);
		// The row is saved and then marked downloaded with 1, which makes the player take the
		// file.
		videos.saveVideo(video("musi0000001"));
		videos.updateDownload(video("musi0000001"), 1);
		// Prev from index 1 goes to index 0, musi0000001, which now plays from the file.
		click(R.id.btnPrev);
		waitStarted();
		assertEquals(DataSource.toDataSource(file.getPath()), playing());

		// a row without stored addresses plays the address the stream lookup finds
		final PopupVideoYoutube found = lookUp("musi0000003");
		// Records, for each MediaPlayer created from here on, whether it was created on the main
		// looper's thread.
		final ArrayList<Boolean> onMainThread = new ArrayList<Boolean>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(android.media.MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
				onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
			}
		});
		// The player looks the addresses up itself and must end up playing the HD address that
		// lookUp found.
		playWithoutAddresses("musi0000003");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.mediaPlayer != null && at(found.getMimeType()).equals(playing());
			}
		});
		waitStarted();
		// Each MediaPlayer created since the listener was set was created on the main thread,
		// though the lookup before it blocks.
		assertFalse(onMainThread.contains(false));
	}

	@Test
	public void aVideoCachedBeforeItPlaysShowsAFullBufferBar() throws Exception {
		// musi0000003's media is registered before the host exists, and its cache file is removed
		// so this run must download it.
		lookUp("musi0000003");
		new File(DownloadPaths.baseDirectory + "musi0000003.mp4").delete();
		SessionPreferences.setDownload(context, 1);
		openHost();
		playWithoutAddresses("musi0000003");
		// The stored row's getHeight() reaching 1 marks the download as done, as in
		// StreamPlayerTest.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				PopupVideoYoutube stored = new FavoriteManager(context).getVideo("musi0000003");
				return stored != null && stored.getHeight() == 1;
			}
		});
		waitStarted();
		// Downloaded before playback begins, the video shows a full buffer bar: 60000 of 60000.
		assertEquals(60000, ((SeekBar) window.findViewById(R.id.skProgress)).getSecondaryProgress());
	}

	@Test
	public void aServiceCreatedThenBoundShowsOneWindow() {
		// Created and then bound, without a start command, the service must still add exactly one
		// player window.
		Robolectric.buildService(ServicePlayerFloating2.class).create().bind();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int windows = 0;
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view.findViewById(R.id.layout_root_player) != null) {
				windows++;
			}
		}
		assertEquals(1, windows);
	}

	@Test
	public void bubbleTapExpandsAndOpensTheHostDragToTheBottomCloses() throws Exception {
		openHost();
		play(0, "musi0000001");
		AppPreferences prefs = new AppPreferences(context);
		// Float status 0 is the collapsed bubble; 1 is the expanded player.
		assertEquals(0, prefs.getFloatStatus());

		// A down and an up at the same spot, with no delay between them, count as a tap.
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_UP, 10);
		assertEquals(1, prefs.getFloatStatus());
		// Expanding the player also starts the host activity.
		Intent opened = shadowOf(context).getNextStartedActivity();
		assertEquals(PopupFloatingMainActivity.class.getName(), opened.getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();

		// the host's back collapses the expanded player
		host.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, prefs.getFloatStatus());
		assertFalse(host.get().isFinishing());

		// a drag longer than a tap, down to the bottom, shows and selects the close target
		touch(MotionEvent.ACTION_DOWN, 10);
		// The close target is the added view without layout_root_player; it exists once the down
		// has been handled.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		View target = null;
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view.findViewById(R.id.layout_root_player) == null) {
				target = view;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, target.getVisibility());
		// 300 ms between down and move makes the gesture longer than a tap.
		Thread.sleep(300);
		// y 5000 lies below any screen height, so the drag reaches the bottom and selects the
		// target.
		touch(MotionEvent.ACTION_MOVE, 5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(target.isSelected());
		touch(MotionEvent.ACTION_UP, 5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, target.getVisibility());
		assertEquals(0, prefs.getFloatStatus());
		// with the host running, the player only hides
		assertEquals(View.GONE, window.getVisibility());
		// The media player is released, but the service does not stop itself.
		assertNull(player.mediaPlayer);
		assertFalse(shadowOf(player).isStoppedBySelf());
	}

	@Test
	public void expandedControlsPlayPauseSeekNextShuffleQualityVolume() throws Exception {
		openHost();
		play(0, "musi0000001", "musi0000002");
		// A tap expands the player and shows its bottom controls.
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_UP, 10);
		View bottom = window.findViewById(R.id.layout_bottom);
		assertEquals(View.VISIBLE, bottom.getVisibility());

		click(R.id.btnPlayPause);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !player.mediaPlayer.isPlaying();
			}
		});
		assertEquals(ServicePlayerFloating2.PlayerState.PAUSED, player.getPlayerState());
		click(R.id.btnPlayPause);
		assertEquals(ServicePlayerFloating2.PlayerState.STARTED, player.getPlayerState());

		SeekBar progress = (SeekBar) window.findViewById(R.id.skProgress);
		assertEquals(60000, progress.getMax());
		// setProgress alone does not seek; onStopTrackingTouch is called on the player as the end
		// of a drag.
		progress.setProgress(30000);
		player.onStopTrackingTouch(progress);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.mediaPlayer.getCurrentPosition() >= 30000;
			}
		});
		// 30000 ms shows as 00:30.
		assertEquals("00:30", ((TextView) window.findViewById(R.id.tvNowDuration)).getText().toString());

		click(R.id.btnNext);
		waitStarted();
		assertEquals(at(hd("musi0000002")), playing());

		// quality: off auto, the SD address plays
		click(R.id.btnQuality);
		// The quality button leaves auto mode, and the current video restarts from its SD address.
		waitStarted();
		assertEquals(at(sd("musi0000002")), playing());

		click(R.id.btnShuffle);
		assertTrue(player.isShuffle());

		// volume from the host's keys
		Intent volume = new Intent("intent.intentfilter.INTENT_VOLUME_CHANGE");
		// The key press arrives as a broadcast that carries the new STREAM_MUSIC volume.
		volume.putExtra("volume", 3);
		context.sendBroadcast(volume);
		shadowOf(Looper.getMainLooper()).idle();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// a tap hides the controls, the next shows them, and they hide by themselves
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_UP, 10);
		assertEquals(View.GONE, bottom.getVisibility());
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_UP, 10);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		// Six seconds without a touch hide the controls again.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		assertEquals(View.GONE, bottom.getVisibility());
	}

	@Test
	public void notificationButtonsDriveThePlayerAndItsTapOpensTheHost() throws Exception {
		openHost();
		play(0, "musi0000001", "musi0000002");
		// The notification with id 1 opens the host when tapped and uses notification_layout as
		// its big view.
		Notification notification = notification();
		assertEquals(PopupFloatingMainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(R.layout.notification_layout, notification.bigContentView.getLayoutId());

		// Request codes 1 to 4 belong to back, pause, next and close.
		button(3, "action.notification.next").send();
		shadowOf(Looper.getMainLooper()).idle();
		waitStarted();
		assertEquals(at(hd("musi0000002")), playing());

		button(2, "action.notification.pause").send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServicePlayerFloating2.PlayerState.PAUSED, player.getPlayerState());

		button(1, "action.notification.back").send();
		shadowOf(Looper.getMainLooper()).idle();
		waitStarted();
		assertEquals(at(hd("musi0000001")), playing());

		// Close releases the media player and hides the overlay.
		button(4, "action.notification.close").send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(player.mediaPlayer);
		assertEquals(View.GONE, window.getVisibility());
	}

	@Test
	public void screenOffPausesAndAsksOnceDontShowAgainIsKept() throws Exception {
		openHost();
		play(0, "musi0000001");
		// Screen off pauses playback and shows a dialog with oops_message.
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServicePlayerFloating2.PlayerState.PAUSED, player.getPlayerState());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.oops_message), shadowOf(dialog).getMessage().toString());
		// The negative button stores the don't-show-again choice in AppPreferences.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new AppPreferences(context).isScreenOff());

		// After the reset, any new dialog would become the latest one again; play is resumed
		// before the second screen off.
		ShadowAlertDialog.reset();
		click(R.id.btnPlayPause);
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServicePlayerFloating2.PlayerState.PAUSED, player.getPlayerState());
		// Paused again, but this time no dialog is shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tabsShowInfoRelatedCommentsAndThePlayingList() throws Exception {
		openHost();
		play(1, "musi0000001", "musi0000002");
		final TextView title = (TextView) window.findViewById(R.id.tvNameVideo);
		// The info tab loads musi0000002's title from the API data, and that title contains Piano
		// Lesson 2.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().toString().contains("Piano Lesson 2");
			}
		});
		final ListView related = (ListView) window.findViewById(R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return related.getAdapter().getCount() > 1;
			}
		});
		final ListView comments = (ListView) window.findViewById(R.id.lvComment);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return comments.getAdapter() != null && comments.getAdapter().getCount() > 1;
			}
		});
		ListView playing = (ListView) window.findViewById(R.id.listViewPlaying);
		// The playing list holds exactly the two rows sent.
		assertEquals(2, playing.getAdapter().getCount());

		// a tap in the playing list plays that video; its 30 comments page to the end, each once
		shadowOf(playing).performItemClick(0);
		// The first comment page holds 25 rows. Scrolling to the end loads the last 5, and with
		// all 30 shown the loading footer is removed.
		waitComments(comments, 25);
		comments.setSelection(comments.getAdapter().getCount() - 1);
		shadowOf(comments).getOnScrollListener().onScroll(comments, 0, comments.getAdapter().getCount(), comments.getAdapter().getCount());
		shadowOf(comments).getOnScrollListener().onScrollStateChanged(comments, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitComments(comments, 30);
		assertEquals(0, comments.getFooterViewsCount());

		// subscribe while signed out asks to sign in first
		click(R.id.btSubscribe);
		// Signed out, subscribe opens a sign-in dialog, and its positive button broadcasts
		// wotube.intent.signin.account.
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		boolean asked = false;
		for (Intent sent : shadowOf(context).getBroadcastIntents()) {
			asked |= "wotube.intent.signin.account".equals(sent.getAction());
		}
		assertTrue(asked);

		// a related row plays from the related list
		PopupVideoYoutube row = (PopupVideoYoutube) related.getAdapter().getItem(1);
		// Tapping a related row makes that row the current video straight away.
		shadowOf(related).performItemClick(1);
		assertEquals(row.getVideoId(), player.getCurrentVideo().getVideoId());
	}

	@Test
	public void aLongRelatedListPlaysTheTappedRowAndItsFooterNothing() throws Exception {
		openHost();
		play(0, "musi0000001");
		final ListView related = (ListView) window.findViewById(R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return related.getAdapter().getCount() > 1;
			}
		});
		ArrayList<PopupVideoYoutube> many = new ArrayList<PopupVideoYoutube>();
		// 160 generated rows, named many0000000 to many0000159.
		for (int i = 0; i < 160; i++) {
			many.add(video(String.format("many%07d", i)));
		}
		((ServicePlayerFloating2.VideoListAdapter) ((HeaderViewListAdapter) related.getAdapter()).getWrappedAdapter())
				.setVideos(many);
		// Only row 110's HD address is registered, the one that is going to play.
		ShadowMediaPlayer.addMediaInfo(at(hd("many0000110")), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Position 160 is past the last row, on the footer, and the tap leaves the current video
		// unchanged.
		related.performItemClick(null, 160, 160);
		assertEquals("musi0000001", player.getCurrentVideo().getVideoId());
		related.performItemClick(null, 110, 110);
		assertEquals("many0000110", player.getCurrentVideo().getVideoId());
		assertEquals(51, player.getPlaylist().size());
	}

	@Test
	public void menusAddToFavoritesAndShareOpenInYoutube() throws Exception {
		openHost();
		play(0, "musi0000001");
		click(R.id.btnSetting);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the settings menu adds the video to favorites.
		shadowOf(menu).clickOnItem(2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !new FavoriteManager(context).getFavoriteVideos().isEmpty();
			}
		});
		assertEquals("musi0000001", new FavoriteManager(context).getFavoriteVideos().get(0).getVideoId());

		// Share opens the YouTube watch address, and the logo opens the vnd.youtube: address.
		click(R.id.btnShare);
		assertEquals("https://www.youtube.com/watch?v=musi0000001",
				shadowOf(context).getNextStartedActivity().getDataString());
		click(R.id.img_youtube_logo);
		assertEquals("vnd.youtube:musi0000001", shadowOf(context).getNextStartedActivity().getDataString());
	}

	@Test
	public void repeatCyclesOffOneAllAndOneReplaysTheSameVideo() throws Exception {
		openHost();
		play(0, "musi0000001", "musi0000002");
		assertEquals(0, SessionPreferences.getRepeat(context));
		// Each tap cycles repeat through 0, 1, 2 and back to 0.
		click(R.id.btnRepeat);
		assertEquals(1, SessionPreferences.getRepeat(context));
		// Completion is fired by hand; with repeat 1 the same HD address plays again.
		shadowOf(player.mediaPlayer).invokeCompletionListener();
		waitStarted();
		assertEquals(at(hd("musi0000001")), playing());
		click(R.id.btnRepeat);
		assertEquals(2, SessionPreferences.getRepeat(context));
		// With repeat 2, completion moves on to index 1.
		shadowOf(player.mediaPlayer).invokeCompletionListener();
		waitStarted();
		assertEquals(at(hd("musi0000002")), playing());
		click(R.id.btnRepeat);
		assertEquals(0, SessionPreferences.getRepeat(context));
		// repeat off: the list stops after its last video
		shadowOf(player.mediaPlayer).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
		// With repeat 0, the end of the last video leaves the player paused on the same source.
		assertEquals(ServicePlayerFloating2.PlayerState.PAUSED, player.getPlayerState());
		assertEquals(at(hd("musi0000002")), playing());
	}
}
