/*
 * Exercises the mode-1 player: StreamPopupActivity started with a list and a position, bound to
 * MyService. A StubServer serving stubs/data handles stream lookups and YouTube API calls, which
 * system properties route to it. ShadowMediaPlayer prepares only sources registered with
 * addMediaInfo. Each test therefore first resolves its videos' HD and SD addresses through
 * VideoUtils and registers them with a 10-second length. A create listener records every
 * MediaPlayer shadow so playing() can read the newest one's source. open() creates the service
 * once per test and sets it as the bind target before the activity starts. waitFor and idleFor
 * advance real and looper time until the service reaches the expected index and state.
 */
package com.callevex.popup.tube2.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;
import com.callevex.popup.tube2.stream.playerservice.MyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.StreamApi;
import stubs.StubServer;
import unnamed.DownloadPaths;
import unnamed.FavoriteManager;
import unnamed.RelatedFragment2;
import unnamed.SessionPreferences;
import unnamed.VideoLoader;
import unnamed.VideoUtils;

/**
 * Mode 1's player: StreamPopupActivity as the lists start it, bound to MyService, against the
 * stream stand-in. MediaPlayer, the service's binding and the notification are the host's
 * (Robolectric): a run registers the media it plays and binds the service as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {

	/**
	 * Every registered media item lasts 10000 ms. The progress check relies on this (total 00:10),
	 * and so do the repeat tests (idleFor LENGTH + 100 runs past the end).
	 */
	private static final int LENGTH = 10000;

	private StubServer server;
	private Application context;
	private ActivityController<StreamPopupActivity> screen;
	private ServiceController<MyService> service;
	/**
	 * Filled in creation order by the create listener; its last element is the newest player.
	 */
	private final ArrayList<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new StubServer(new File("stubs/data"), 80);
		server.start();
		System.setProperty(StreamApi.WATCH_PAGE, "http://127.0.0.1/watch?v=%s");
		System.setProperty(StreamApi.DECODE, "http://127.0.0.1/stream/decode");
		System.setProperty(StreamApi.DECODE_INFO, "http://127.0.0.1/stream/decode_info");
		System.setProperty("youtube.api.base", "http://127.0.0.1/youtube/v3");
		SessionPreferences.setIntertitialId(context, "http://127.0.0.1/get_video_info?video_id=");
		// Mode 1 and the HD setting are stored before any screen starts, so the player is expected
		// to pick the HD address.
		SessionPreferences.setEnablePlayer(context, 1);
		SessionPreferences.setHd(context, 1);
		// The create listener is static in ShadowMediaPlayer, so it catches every player created
		// during the test.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static PopupVideoYoutube video(String id) {
		PopupVideoYoutube video = new PopupVideoYoutube();
		video.setVideoId(id);
		video.setTitle("Video " + id);
		return video;
	}

	private static ArrayList<PopupVideoYoutube> list(String... ids) {
		ArrayList<PopupVideoYoutube> list = new ArrayList<PopupVideoYoutube>();
		for (String id : ids) {
			list.add(video(id));
		}
		return list;
	}

	/** The host's part: media for the addresses the stand-in gives these videos. */
	private void registerMedia(String... ids) {
		for (String id : ids) {
			PopupVideoYoutube video = video(id);
			// The lookup must succeed, or there is nothing to register.
			assertTrue(VideoUtils.hasStreamUrls(context, video));
			// HD address first, then SD. An empty one is skipped: for news0000001 the HD address
			// is "" and only its SD address is registered.
			for (String url : new String[] { video.getMimeType(), video.getStreamUrl() }) {
				if (!url.isEmpty()) {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
				}
			}
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round. The
		// final assert fails if the condition is still false after that.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	private void waitPlaying(final int index) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				MyService player = service.get();
				// Requires both the expected index and the STARTED state, so a switch that is
				// still preparing does not count.
				return player.getCurrentIndex() == index && player.getState() == MyService.PlaybackState.STARTED;
			}
		});
	}

	/** A list's tap: the screen starts, and the system creates and binds the service it asks for. */
	private StreamPopupActivity open(int position, ArrayList<PopupVideoYoutube> videos) throws Exception {
		// key_list_Song and key_position are the extras that carry the screen's list and its
		// starting row.
		Intent intent = new Intent(context, StreamPopupActivity.class);
		intent.putParcelableArrayListExtra("key_list_Song", videos);
		intent.putExtra("key_position", position);
		return open(intent);
	}

	private StreamPopupActivity open(Intent intent) throws Exception {
		Intent started = new Intent(context, MyService.class);
		// The service is created once per test; a second open in the same test reuses it, as the
		// system would a running service.
		if (service == null) {
			service = Robolectric.buildService(MyService.class, started).create();
		}
		// Registers the binder from onBind, so the screen's bindService connects to this instance.
		shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MyService.class),
				service.get().onBind(started));
		screen = Robolectric.buildActivity(StreamPopupActivity.class, intent).setup();
		// The screen must also start MyService, not only bind to it.
		assertEquals(MyService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}

	private DataSource playing() {
		// Reads the source of the player created last.
		return players.get(players.size() - 1).getDataSource();
	}

	private void click(int id) {
		screen.get().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	/**
	 * Opens the settings dialog and taps each row whose text equals option; if none matches,
	 * nothing is tapped.
	 */
	private void chooseOption(String option) {
		click(R.id.btnSetting);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (option.equals(dialog.getListView().getItemAtPosition(i))) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsTheTappedRowWithItsControls() throws Exception {
		registerMedia("musi0000001", "musi0000002", "musi0000003");
		StreamPopupActivity activity = open(1, list("musi0000001", "musi0000002", "musi0000003"));
		waitPlaying(1);
		// Position 1 plays the second video, and with HD set to 1 it plays that video's HD
		// address.
		assertEquals(DataSource.toDataSource(hd("musi0000002")), playing());
		assertEquals("Video musi0000002", text(R.id.tvSongName));

		// progress each second; the controls hide by themselves
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// After 2000 ms of looper time the position reads 00:02, and the total reads LENGTH as
		// 00:10.
		assertEquals("00:02", text(R.id.tvNowDuration));
		assertEquals("00:10", text(R.id.tvDuration));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());
		// Three more seconds, five since the start, and the bottom controls have hidden
		// themselves; a tap on the surface brings them back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(View.GONE, activity.findViewById(R.id.layout_bottom).getVisibility());
		click(R.id.activity_stream_player_surface);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());

		// pause and play; seek
		click(R.id.btnPlayPause);
		assertEquals(MyService.PlaybackState.PAUSED, service.get().getState());
		click(R.id.btnPlayPause);
		assertEquals(MyService.PlaybackState.STARTED, service.get().getState());
		SeekBar progress = (SeekBar) activity.findViewById(R.id.skProgress);
		progress.setProgress(1000);
		// setProgress alone does not seek. The seek happens in onStopTrackingTouch, called here as
		// the end of a drag; progress 1000 seeks to 1000 ms.
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1000, service.get().getCurrentPosition());

		// next, previous; repeat is stored; shuffle
		click(R.id.btnNext);
		waitPlaying(2);
		click(R.id.btnPrev);
		waitPlaying(1);
		// The repeat state lives in SessionPreferences; the first tap sets it to 1.
		click(R.id.btnRepeat);
		assertEquals(1, SessionPreferences.getRepeat(context));
		click(R.id.btnShuffle);
		assertTrue(service.get().isShuffle());

		// 360P plays the SD stream from where the HD one was
		click(R.id.btn360);
		// 360P restarts the same index from its SD address.
		waitPlaying(1);
		assertFalse(service.get().isHighQuality());
		assertEquals("360P", text(R.id.btnQuality));
		assertEquals(DataSource.toDataSource(sd("musi0000002")), playing());

		// volume
		SeekBar volume = (SeekBar) activity.findViewById(R.id.skVoice);
		// The volume bar sets STREAM_MUSIC directly: progress 3 gives volume 3.
		volume.setProgress(3);
		assertEquals(3, ((android.media.AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE))
				.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
		assertEquals(android.media.AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());

		// landscape: the video fills the screen
		android.content.res.Configuration landscape = new android.content.res.Configuration(activity.getResources().getConfiguration());
		landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(landscape);
		// In landscape the tab pager is hidden while the title stays visible.
		assertEquals(View.GONE, activity.findViewById(R.id.layoutViewpager).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvSongName).getVisibility());
	}

	/**
	 * Runs a fresh lookup on each call against the same server data, giving the address the player
	 * is expected to use.
	 */
	private String hd(String id) {
		PopupVideoYoutube video = video(id);
		VideoUtils.hasStreamUrls(context, video);
		return video.getMimeType();
	}

	private String sd(String id) {
		PopupVideoYoutube video = video(id);
		VideoUtils.hasStreamUrls(context, video);
		return video.getStreamUrl();
	}

	@Test
	public void playingTabJumpsAndTheMenusAddAndShare() throws Exception {
		registerMedia("musi0000001", "musi0000002", "musi0000003");
		StreamPopupActivity activity = open(0, list("musi0000001", "musi0000002", "musi0000003"));
		waitPlaying(0);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_stream_view_pager);
		// Page 3 of the pager is the Playing tab, which lists the current queue.
		assertEquals("Playing", pager.getAdapter().getPageTitle(3).toString());
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		ListView queue = (ListView) activity.findViewById(R.id.listViewPlaying);
		assertEquals(3, queue.getCount());
		// Row 2 of the queue, the third video.
		queue.performItemClick(null, 2, 2);
		waitPlaying(2);
		assertEquals("Video musi0000003", text(R.id.tvSongName));

		// the Related tab: a tap plays its list from the tapped video
		final ListView related = (ListView) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter())
				.getItem(1).getView().findViewById(R.id.listView);
		// Page 1's fragment holds the related list, which loads in the background, so the test
		// waits for more than one row.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return related.getAdapter() != null && related.getAdapter().getCount() > 1;
			}
		});
		// The first related row is not among the registered videos, so its media is registered
		// before the tap.
		PopupVideoYoutube tapped = (PopupVideoYoutube) related.getItemAtPosition(0);
		registerMedia(tapped.getVideoId());
		related.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Right after the tap the service already points at the tapped video, before that video
		// has started.
		assertEquals(tapped.getVideoId(), service.get().getCurrentVideo().getVideoId());
		waitPlaying(0);

		chooseOption("Add to favorites");
		// The favorites row is read back through FavoriteManager and checked through getQuality().
		assertTrue(new FavoriteManager(context).getVideo(tapped.getVideoId()).getQuality() > 0);

		click(R.id.btnShare);
		// Share goes out as a chooser: the started intent wraps the share intent in EXTRA_INTENT,
		// and that intent's text is the watch address.
		Intent share = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://www.youtube.com/watch?v=" + tapped.getVideoId(), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cachesThePlayedVideoAndPlaysTheFileNextTime() throws Exception {
		// With download mode on, the played stream is also saved to a file under
		// DownloadPaths.baseDirectory, named by the video id.
		SessionPreferences.setDownload(context, 1);
		registerMedia("musi0000001");
		final File file = new File(DownloadPaths.baseDirectory + "musi0000001.mp4");
		// Any file left from an earlier run is removed, so the save must happen in this run.
		file.delete();
		StreamPopupActivity activity = open(0, list("musi0000001"));
		waitPlaying(0);
		// Completion shows in the stored row: its getHeight() becomes 1 once the download is done.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				PopupVideoYoutube stored = new FavoriteManager(context).getVideo("musi0000001");
				return stored != null && stored.getHeight() == 1;
			}
		});
		assertTrue(file.isFile());
		assertEquals(100, service.get().getDownloadProgress());

		// Registers the file path so that replaying from the file can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		service.get().playAt(0);
		waitPlaying(0);
		// The second play takes the file, not the network address.
		assertEquals(DataSource.toDataSource(file.getPath()), playing());
		SeekBar progress = (SeekBar) activity.findViewById(R.id.skProgress);
		// Played from the file, the secondary progress equals the full length: 10000 of 10000.
		assertEquals(LENGTH, progress.getSecondaryProgress());
		click(R.id.btn360);
		// Played from a file, the 360P button leaves quality high.
		assertTrue(service.get().isHighQuality());
	}

	@Test
	public void backgroundKeepsPlayingWithTheNotificationAndCloseStops() throws Exception {
		registerMedia("musi0000001", "musi0000002");
		open(0, list("musi0000001", "musi0000002"));
		waitPlaying(0);

		// Pausing and stopping the screen puts the service in the foreground with its
		// notification, and playback goes on.
		screen.pause().stop();
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals(MyService.PlaybackState.STARTED, service.get().getState());
		// The big content view is inflated from its RemoteViews so its next button can be clicked
		// like an ordinary view.
		View controls = notification.bigContentView.apply(context, null);
		controls.findViewById(R.id.pb_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitPlaying(1);

		// Back on screen, the service leaves background mode and drops its foreground status.
		screen.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.get().isInBackground());
		assertTrue(shadowOf(service.get()).isForegroundStopped());

		chooseOption("Close Player");
		assertTrue(screen.get().isFinishing());
		// Close Player also sets PopupMainStreamActivity's static exitedToMain flag.
		assertTrue(PopupMainStreamActivity.exitedToMain);
		screen.pause().stop().destroy();
		// onUnbind is delivered directly after the screen is destroyed. With the player closed,
		// the service stops itself and getNowPlaying returns null.
		service.get().onUnbind(new Intent(context, MyService.class));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(service.get().getNowPlaying());
	}

	@Test
	public void aLostServiceOrAScreenWithoutListTakesResumeAndVideoChanges() throws Exception {
		registerMedia("musi0000001");
		StreamPopupActivity activity = open(0, list("musi0000001"));
		waitPlaying(0);
		// the service's process dies; the screen stops (its surface goes) and resumes; the service comes back
		ServiceConnection connection = shadowOf(context).getBoundServiceConnections().get(0);
		ComponentName name = new ComponentName(context, MyService.class);
		connection.onServiceDisconnected(name);
		screen.pause().stop();
		// surfaceDestroyed is called by hand, as the real surface would go away with the stopped
		// window.
		activity.surfaceDestroyed(((SurfaceView) activity.findViewById(R.id.activity_stream_player_surface)).getHolder());
		screen.restart().resume();
		// Reconnecting with a new binder must resume playback at the same index.
		connection.onServiceConnected(name, service.get().onBind(new Intent(context, MyService.class)));
		waitPlaying(0);

		// a screen opened without a list hears of a video change
		Robolectric.buildActivity(StreamPopupActivity.class, new Intent(context, StreamPopupActivity.class)
				.putExtra("key_position", 0)).setup();
		// A second screen that has only a position and no list receives the video-changed
		// broadcast. Nothing is asserted, so this part passes as long as no exception is thrown.
		context.sendBroadcast(new Intent("action.media.video.changed"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aVideoWithoutStreamShowsTheHintAndTheListGoesOn() throws Exception {
		registerMedia("musi0000001");
		// news0000006 has no stream (see the lookup test), so the first row fails and playback
		// must go on to row 1.
		open(0, list("news0000006", "musi0000001"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.get().getState() == MyService.PlaybackState.ERROR;
			}
		});
		AlertDialog hint = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		// The hint shows error_hint_1. After 3 seconds of looper time the next row plays and the
		// hint is gone.
		assertEquals(context.getString(R.string.error_hint_1), shadowOf(hint).getMessage().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		waitPlaying(1);
		assertFalse(hint.isShowing());
	}

	@Test
	public void streamLookupTakesTheWatchPageElseTheInfoPage() throws Exception {
		PopupVideoYoutube watch = video("musi0000001");
		assertTrue(VideoUtils.hasStreamUrls(context, watch));
		// The watch page yields an HD address with itag=22 and a signature parameter, and an SD
		// address with itag=18.
		assertTrue(watch.getMimeType().contains("itag=22") && watch.getMimeType().contains("signature="));
		assertTrue(watch.getStreamUrl().contains("itag=18"));

		// game0000001 still yields both itags, which the test's name attributes to the info page.
		PopupVideoYoutube info = video("game0000001");
		assertTrue(VideoUtils.hasStreamUrls(context, info));
		assertTrue(info.getMimeType().contains("itag=22") && info.getStreamUrl().contains("itag=18"));

		// A video with SD only: the lookup succeeds and the HD address is empty.
		PopupVideoYoutube sdOnly = video("news0000001");
		assertTrue(VideoUtils.hasStreamUrls(context, sdOnly));
		assertEquals("", sdOnly.getMimeType());

		// A video with no stream, and an unknown id, both give false.
		assertFalse(VideoUtils.hasStreamUrls(context, video("news0000006")));
		assertFalse(VideoUtils.hasStreamUrls(context, video("nosuchvideo")));
	}

	@Test
	public void endOfListFollowsRepeatAndShuffle() throws Exception {
		registerMedia("musi0000001", "musi0000002");
		open(1, list("musi0000001", "musi0000002"));
		waitPlaying(1);

		// no repeat: the list stops after its last video
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
		assertEquals(1, service.get().getCurrentIndex());
		assertEquals(MyService.PlaybackState.PAUSED, service.get().getState());

		// repeat all: it starts again
		SessionPreferences.setRepeat(context, 2);
		// Repeat is read from SessionPreferences, so changing it needs no call to the service.
		// play resumes the last video, and with repeat 2 its end wraps to index 0.
		service.get().play();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
		waitPlaying(0);

		// repeat one: the same video again
		SessionPreferences.setRepeat(context, 1);
		// Repeat 1 replays index 0 on a new MediaPlayer, so the count of created players grows.
		int created = players.size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
		waitPlaying(0);
		assertTrue(players.size() > created);

		// shuffle without repeat: always another video of the list
		SessionPreferences.setRepeat(context, 0);
		// With two videos and shuffle on, each of four video ends in a row must start playback
		// again at an index inside the list, even with repeat off.
		service.get().setShuffle(true);
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return service.get().getState() == MyService.PlaybackState.STARTED;
				}
			});
			assertTrue(service.get().getCurrentIndex() < 2);
		}
	}

	@Test
	public void relatedTabShowsTheNextVideosListWhenScrolledToTheEndMeanwhile() throws Exception {
		registerMedia("musi0000001");
		StreamPopupActivity activity = open(0, list("musi0000001"));
		waitPlaying(0);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_stream_view_pager);
		// The Related fragment is page 1; its onScroll and onScrollStateChanged are called
		// directly below.
		final RelatedFragment2 tab = (RelatedFragment2) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		final ListView related = (ListView) tab.getView().findViewById(R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return related.getAdapter() != null && related.getAdapter().getCount() > 1;
			}
		});

		// Another video; the user reaches the end of the list shown while the new one loads.
		tab.setVideo(video("game0000001"));
		// A scroll that reports the last row visible, followed by idle, asks for more rows while
		// the new video's list is loading. The tab must end up showing exactly the new video's
		// related list.
		tab.onScroll(related, 0, related.getCount(), related.getCount());
		tab.onScrollStateChanged(related, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tab.getView().findViewById(R.id.layoutLoading).getVisibility() == View.GONE;
			}
		});
		// The expected list comes from a direct VideoLoader call against the same server; footer
		// rows are left out of the count.
		ArrayList<PopupVideoYoutube> expected = new VideoLoader(context).getRelatedVideos("game0000001");
		assertEquals(expected.size(), related.getCount() - related.getFooterViewsCount());
		assertEquals(expected.get(0).getVideoId(), ((PopupVideoYoutube) related.getItemAtPosition(0)).getVideoId());
	}
}
