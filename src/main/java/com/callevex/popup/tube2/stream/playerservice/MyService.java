package com.callevex.popup.tube2.stream.playerservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.RemoteViews;

import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import unnamed.AppPreferences;
import unnamed.DownloadPaths;
import unnamed.FavoriteManager;
import unnamed.NetworkUtils;
import unnamed.SessionPreferences;
import unnamed.VideoDownloader;
import unnamed.VideoUtils;

/**
 * The player of StreamPopupActivity: plays a list of videos one after another with a MediaPlayer
 * on the activity's SurfaceView. A video plays from its cached file when it has one, else from its
 * HD or SD stream, looked up when the video has none yet; while it streams it is cached when the
 * config allows downloads. At the end of a video the stored repeat mode (0 none, 1 this video,
 * 2 the list) and shuffle pick the next. The activity follows it through broadcasts:
 * action.play.at.position, action.media.waiting.for.loading and action.media.video.changed when a
 * video is chosen, action.media.ready when it can play, action.media.progress.updated every second
 * while it plays, action.media.buffering.updated ("percent"), action.buffer.100 when a cached file plays,
 * action.media.controller.ui.reloaded when it starts or pauses, action.media.completed at its end,
 * action.show.error.hint when it cannot play (the list goes on after a moment),
 * action.update.surface.view when the activity shows again and action.finish.activity when the
 * notification closes the player. In the background a notification holds its controls.
 */
public class MyService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnErrorListener, DownloadPaths {

	public enum PlaybackState {
		IDLE, PREPARED, STARTED, PAUSED, END, ERROR
	}

	public class ServiceBinder extends Binder {
		public MyService getService() {
			return MyService.this;
		}
	}

	private static final int NOTIFICATION_ID = 2;
	private static final int PROGRESS_INTERVAL_MS = 1000;
	/** How long the error hint shows before the list goes on. */
	static final int ERROR_NEXT_DELAY_MS = 3000;

	private final IBinder binder = new ServiceBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Random random = new Random();
	private Context context;
	private MediaPlayer mediaPlayer;
	private PlaybackState state = PlaybackState.END;
	private SurfaceHolder surfaceHolder;
	private ArrayList<PopupVideoYoutube> playlist;
	private int currentIndex;
	private PopupVideoYoutube nowPlaying;
	private boolean shuffle;
	private boolean highQuality = true;
	private boolean cached;
	private float volume = 1f;
	private int resumePosition;
	private int loadCount;
	private boolean inBackground;
	private boolean bound;

	public MyService() {
	}

	/**
	 * An instance that is not the running service: the activity holds one until it is bound. It
	 * has no list, so it plays nothing.
	 */
	public MyService(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		volume = new AppPreferences(this).getVolume();
		IntentFilter filter = new IntentFilter("action.notification.back");
		filter.addAction("action.notification.next");
		filter.addAction("action.notification.pause");
		filter.addAction("action.notification.close");
		filter.addAction("action.download.done.hehe");
		registerReceiver(receiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
	}

	/**
	 * The activity has gone. After "Close Player" the player stops; otherwise it keeps playing in
	 * the background with its notification.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		if (SessionPreferences.isClose(this)) {
			SessionPreferences.setClose(this, false);
			stopPlayer();
			stopSelf();
		} else if (getCurrentVideo() != null) {
			showNotification(true);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		stopPlayer();
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void stopPlayer() {
		playlist = null;
		handler.removeCallbacksAndMessages(null);
		loadCount++;
		stopDownload();
		releasePlayer();
		showNotification(false);
	}

	public void setPlaylist(ArrayList<PopupVideoYoutube> playlist) {
		this.playlist = playlist;
	}

	/** A new list from the activity: the background session and its notification end. */
	public void prepareSession() {
		showNotification(false);
	}

	public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
		if (mediaPlayer != null) {
			try {
				mediaPlayer.setDisplay(surfaceHolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public SurfaceHolder getSurfaceHolder() {
		return surfaceHolder;
	}

	/** Plays the video at index; past either end of the list it wraps around. */
	public void playAt(int index) {
		if (playlist == null || playlist.isEmpty()) {
			return;
		}
		if (index >= playlist.size()) {
			index = 0;
		} else if (index < 0) {
			index = playlist.size() - 1;
		}
		handler.removeCallbacks(nextAfterError);
		loadCount++;
		stopDownload();
		releasePlayer();
		currentIndex = index;
		resumePosition = 0;
		send("action.play.at.position");
		send("action.media.waiting.for.loading");
		send("action.media.video.changed");
		load(getCurrentVideo());
		refreshNotification();
	}

	private void load(final PopupVideoYoutube video) {
		String path = getCachedPath(video);
		cached = path != null;
		if (cached) {
			prepare(video, path);
			return;
		}
		if (!TextUtils.isEmpty(getStreamUrl(video))) {
			prepare(video, getStreamUrl(video));
			downloadIfAllowed(video);
			return;
		}
		final int load = loadCount;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean found = VideoUtils.hasStreamUrls(context, video);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (load != loadCount) {
							return;
						}
						if (found) {
							prepare(video, getStreamUrl(video));
							downloadIfAllowed(video);
						} else {
							nowPlaying = video;
							onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
						}
					}
				});
			}
		}).start();
	}

	/** The cached file of the video: its stored row says cached (height 1) and the file is there. */
	private String getCachedPath(PopupVideoYoutube video) {
		PopupVideoYoutube stored = new FavoriteManager(context).getVideo(video.getVideoId());
		String path = baseDirectory + video.getVideoId() + ".mp4";
		if (stored != null && stored.getHeight() == 1 && new File(path).exists()) {
			return path;
		}
		return null;
	}

	/** The HD stream (getMimeType) in high quality, else the SD one (getStreamUrl); either stands in for the other. */
	private String getStreamUrl(PopupVideoYoutube video) {
		String first = highQuality ? video.getMimeType() : video.getStreamUrl();
		String second = highQuality ? video.getStreamUrl() : video.getMimeType();
		return TextUtils.isEmpty(first) ? second : first;
	}

	private void prepare(PopupVideoYoutube video, String source) {
		nowPlaying = video;
		state = PlaybackState.IDLE;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnErrorListener(this);
		setSurfaceHolder(surfaceHolder);
		try {
			mediaPlayer.setDataSource(source);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(progress);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		nowPlaying = null;
		state = PlaybackState.END;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		state = PlaybackState.PREPARED;
		mediaPlayer.setVolume(volume, volume);
		if (resumePosition > 0) {
			mediaPlayer.seekTo(resumePosition);
			resumePosition = 0;
		}
		recordHistory(nowPlaying);
		send("action.media.ready");
		play();
		if (cached) {
			send("action.buffer.100");
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (percent > 0 && percent <= 100) {
			Intent intent = new Intent("action.media.buffering.updated");
			intent.putExtra("percent", percent);
			context.sendBroadcast(intent);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (state == PlaybackState.ERROR) {
			return;
		}
		handler.removeCallbacks(progress);
		state = PlaybackState.PAUSED;
		send("action.media.completed");
		if (SessionPreferences.getRepeat(context) == 1) {
			playAt(currentIndex);
		} else if (!goOn()) {
			send("action.media.controller.ui.reloaded");
			refreshNotification();
		}
	}

	/**
	 * Plays the next video after one that ended or failed: a random one when shuffling, else the
	 * following one; after the last only when the whole list repeats. False at the end.
	 */
	private boolean goOn() {
		if (shuffle) {
			playAt(random.nextInt(playlist.size()));
		} else if (currentIndex < playlist.size() - 1) {
			playAt(currentIndex + 1);
		} else if (SessionPreferences.getRepeat(context) == 2) {
			playAt(0);
		} else {
			return false;
		}
		return true;
	}

	private final Runnable nextAfterError = new Runnable() {
		@Override
		public void run() {
			goOn();
		}
	};

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		handler.removeCallbacks(progress);
		state = PlaybackState.ERROR;
		send("action.show.error.hint");
		refreshNotification();
		handler.postDelayed(nextAfterError, ERROR_NEXT_DELAY_MS);
		return true;
	}

	public boolean isPlayable() {
		return mediaPlayer != null
				&& (state == PlaybackState.PREPARED || state == PlaybackState.STARTED || state == PlaybackState.PAUSED);
	}

	public void play() {
		if (isPlayable() && state != PlaybackState.STARTED) {
			mediaPlayer.start();
			state = PlaybackState.STARTED;
			handler.removeCallbacks(progress);
			handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
			send("action.media.controller.ui.reloaded");
			refreshNotification();
		}
	}

	public void pause() {
		if (state == PlaybackState.STARTED) {
			mediaPlayer.pause();
			state = PlaybackState.PAUSED;
			handler.removeCallbacks(progress);
			send("action.media.controller.ui.reloaded");
			refreshNotification();
		}
	}

	private final Runnable progress = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.STARTED) {
				send("action.media.progress.updated");
				handler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	public void playNext() {
		if (playlist != null && playlist.size() > 0) {
			playAt(shuffle ? random.nextInt(playlist.size()) : currentIndex + 1);
		}
	}

	public void playPrevious() {
		if (playlist != null && playlist.size() > 0) {
			playAt(shuffle ? random.nextInt(playlist.size()) : currentIndex - 1);
		}
	}

	public void seekTo(int position) {
		if (isPlayable()) {
			mediaPlayer.seekTo(position);
		}
	}

	/** In ms; 0 until the video can play. */
	public int getDuration() {
		return isPlayable() ? mediaPlayer.getDuration() : 0;
	}

	/** In ms. */
	public int getCurrentPosition() {
		return isPlayable() ? mediaPlayer.getCurrentPosition() : 0;
	}

	public PlaybackState getState() {
		return state;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public PopupVideoYoutube getCurrentVideo() {
		return playlist != null && currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
	}

	/** The video loaded in the player, null when none is. */
	public PopupVideoYoutube getNowPlaying() {
		return nowPlaying;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public boolean isHighQuality() {
		return highQuality;
	}

	/** Switches the streaming video to the other quality where it is. */
	public void setHighQuality(boolean highQuality) {
		if (this.highQuality == highQuality) {
			return;
		}
		this.highQuality = highQuality;
		PopupVideoYoutube video = nowPlaying;
		if (isPlayable() && !cached) {
			int position = getCurrentPosition();
			loadCount++;
			releasePlayer();
			resumePosition = position;
			send("action.media.waiting.for.loading");
			load(video);
		}
	}

	/** 0..1 */
	public void setVolume(float volume) {
		this.volume = volume;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume, volume);
		}
	}

	/** How much of the current video is cached, 0..100. */
	public int getDownloadProgress() {
		PopupVideoYoutube video = getCurrentVideo();
		if (cached) {
			return 100;
		}
		VideoDownloader downloader = VideoDownloader.getInstance(context);
		if (video != null && video.getVideoId().equals(downloader.getVideoId())) {
			return downloader.getProgress();
		}
		return 0;
	}

	private void downloadIfAllowed(PopupVideoYoutube video) {
		if (SessionPreferences.getDownload(context) == 1 && NetworkUtils.isConnected(context)) {
			FavoriteManager videoDb = new FavoriteManager(context);
			if (videoDb.getVideo(video.getVideoId()) == null) {
				videoDb.saveVideo(video);
			}
			VideoDownloader.getInstance(context).startDownload(video);
		}
	}

	private void stopDownload() {
		VideoDownloader.getInstance(context).setRunning(false);
	}

	/** The played video goes to the top of the history. */
	private void recordHistory(final PopupVideoYoutube video) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FavoriteManager videoDb = new FavoriteManager(context);
				PopupVideoYoutube stored = videoDb.getVideo(video.getVideoId());
				if (stored == null) {
					videoDb.saveVideo(video);
				}
				videoDb.addToHistory(video);
				send("com.popup.playermusic.action.UPDATE_HISTORY");
				send("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL");
			}
		}).start();
	}

	public boolean isInBackground() {
		return inBackground;
	}

	/** The activity shows again: the notification goes and the activity gives its surface back. */
	public void resumeAfterBackground() {
		showNotification(false);
		send("action.update.surface.view");
	}

	/** true: the player goes on in the background with its notification; false: the notification goes. */
	public void showNotification(boolean show) {
		inBackground = show;
		if (show) {
			refreshNotification();
		} else if (context instanceof Service) {
			stopForeground(true);
		}
	}

	/** Redraws the notification (title, play or pause) while in the background. */
	public void refreshNotification() {
		PopupVideoYoutube video = getCurrentVideo();
		if (!inBackground || video == null || !(context instanceof Service)) {
			return;
		}
		boolean playing = state == PlaybackState.STARTED;

		Intent open = new Intent(this, StreamPopupActivity.class);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		open.putExtra("Click_controller", true);
		open.putExtra("repeat", SessionPreferences.getRepeat(this) != 0);
		open.putExtra("shuffle", shuffle);
		open.putExtra("hd_quality", highQuality);
		open.putParcelableArrayListExtra("key_list_Song", playlist);
		open.putExtra("key_position", currentIndex);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 200, open,
				PendingIntent.FLAG_UPDATE_CURRENT);

		PendingIntent back = PendingIntent.getBroadcast(this, 11, new Intent("action.notification.back"),
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pause = PendingIntent.getBroadcast(this, 12, new Intent("action.notification.pause"),
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent next = PendingIntent.getBroadcast(this, 13, new Intent("action.notification.next"),
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent close = PendingIntent.getBroadcast(this, 14, new Intent("action.notification.close"),
				PendingIntent.FLAG_UPDATE_CURRENT);

		String title = state == PlaybackState.ERROR ? getString(R.string.error_hint_1) : video.getTitle();
		RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.notification);
		smallView.setTextViewText(R.id.tvTitle, title);
		smallView.setOnClickPendingIntent(R.id.btnClose, close);

		RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.notification_layout);
		bigView.setTextViewText(R.id.song_name, title);
		bigView.setImageViewResource(R.id.pb_play,
				playing ? R.drawable.pb_pause_selector : R.drawable.pb_play_selector);
		bigView.setOnClickPendingIntent(R.id.pb_back, back);
		bigView.setOnClickPendingIntent(R.id.pb_play, pause);
		bigView.setOnClickPendingIntent(R.id.pb_next, next);
		bigView.setOnClickPendingIntent(R.id.pb_close, close);

		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
		notification.contentView = smallView;
		notification.bigContentView = bigView;
		startForeground(NOTIFICATION_ID, notification);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("action.notification.back".equals(action)) {
				playPrevious();
			} else if ("action.notification.next".equals(action)) {
				playNext();
			} else if ("action.notification.pause".equals(action)) {
				if (state == PlaybackState.STARTED) {
					pause();
				} else {
					play();
				}
			} else if ("action.notification.close".equals(action)) {
				stopPlayer();
				send("action.finish.activity");
				stopSelf();
			} else if ("action.download.done.hehe".equals(action)) {
				markCached(intent.getStringExtra("SONG_TO_UPDATE_DOWNLOAD"));
			}
		}
	};

	/** The stored video of a finished download is marked cached (height 1). */
	private void markCached(final String videoId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FavoriteManager videoDb = new FavoriteManager(context);
				PopupVideoYoutube stored = videoDb.getVideo(videoId);
				if (stored != null) {
					videoDb.updateDownload(stored, 1);
					send("action.reload.playlist");
				}
			}
		}).start();
	}

	private void send(String action) {
		context.sendBroadcast(new Intent(action));
	}
}
