package com.callevex.popup.tube2.youtubehelper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.widget.SegmentedRadioGroup;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import unnamed.AccountManager;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseVideoAdapter;
import unnamed.Comment;
import unnamed.CommentAdapter;
import unnamed.DownloadPaths;
import unnamed.FavoriteManager;
import unnamed.FileUtils;
import unnamed.IntentActions;
import unnamed.ImageLoader2;
import unnamed.NetworkUtils;
import unnamed.NotificationHelper2;
import unnamed.Playlist;
import unnamed.PlaylistManager;
import unnamed.SessionPreferences;
import unnamed.SubscriptionManager;
import unnamed.TimeUtils;
import unnamed.VideoDownloader;
import unnamed.VideoLoader;
import unnamed.VideoUtils;
import unnamed.WeakHandler;
import unnamed.WorkerThread;

/**
 * Implements the MediaPlayer, surface, click, touch, tab, seek bar and HardwareReceiver.Listener
 * callbacks itself, so all of them run on this one instance and share its fields; DownloadPaths
 * supplies the baseDirectory used to build every cached-file path below.
 */
@SuppressLint({"ClickableViewAccessibility", "InflateParams", "SimpleDateFormat"})
public class ServicePlayerFloating2 extends Service implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener, HardwareReceiver.Listener, DownloadPaths {
	// True while the overlay uses its full-size layout and false for the small draggable window;
	// updateLayout builds the layout from it and onTouch branches on it.
	private boolean expanded = false;
	private LinearLayout floatingView;
	// dragWidth and dragHeight are the small window's size, read from dimension resources in
	// bindViews; the screen sizes are refreshed on each updateLayout call.
	int dragWidth = 0, dragHeight = 0, screenHeight = 0, screenWidth = 0;
	private WindowManager windowManager;
	private LayoutInflater inflater;
	// Layout params of the overlay in WindowManager; resizeWindow, hideFloating and the drag code
	// all write into this same object before calling updateViewLayout.
	WindowManager.LayoutParams windowParams;
	public MediaPlayer mediaPlayer;
	private long lastTouchTime;
	private int touchStartX, touchStartY;
	float touchStartRawX, touchStartRawY;
	// Longest press, in milliseconds, that still counts as a tap on the small window; for example
	// a 150 ms press expands the overlay, while a 250 ms press only ends a drag.
	private static int clickTimeout = 200;
	public int selectedIndex;
	// Returned from onBind; LocalBinder declares no members, so a bound client gets nothing beyond
	// the bind itself.
	private LocalBinder binder = new LocalBinder();
	// Guards initialize so that onBind after onCreate does not add a second overlay view or
	// register the receiver a second time.
	private boolean initialized = false;
	// Assigned the same object as windowParams at every touch event, so drag offsets change the
	// overlay's real params directly.
	WindowManager.LayoutParams dragParams;
	// Raised while a drag of the small window reaches the lower limit in onTouch; releasing the
	// finger while it is set closes the overlay.
	boolean nearBottomHint = false;
	private boolean landscape = false;
	private LinearLayout playerRoot;
	private LinearLayout topLayout;
	private RelativeLayout bottomLayout;
	private LinearLayout spaceLayout;
	private LinearLayout viewPagerLayout;
	private Context appContext;
	// Dispatches the broadcasts listed in registerActionReceiver; the receiver is registered on
	// the service, so onReceive runs on the main thread and can touch the overlay views directly.
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();

			// Takes a new list and start index from another component, shows the overlay and
			// starts playback; an empty list leaves the overlay visible with nothing loaded.
			if ("com.popup.playermusic.action.SET_LIST".equals(action)) {
				if (getAppContext() != null) {

					// The services flag is raised here only when the preferences say the activity
					// is running.
					if (floatingPrefs.isActivityRunning()) {
						floatingPrefs.setServicesEnabled(true);
					}
					floatingView.setVisibility(View.VISIBLE);
					playlist = intent.getParcelableArrayListExtra("list");
					int currentIndex = intent.getIntExtra("pos", 0);
					if (playlist.size() > 0) {
						playIndex(currentIndex);
						updateLayout();
					}
				}
			} else if ("intent.intentfilter.INTENT_FLOAT_SHOW".equals(action)) {

				// Collapses only when the stored status is above minFloatMode (0), that is when
				// fullFloatMode (1) was stored by an expanded layout.
				if (floatingPrefs.getFloatStatus() > minFloatMode) {
					floatingPrefs.setFloatStatus(minFloatMode);
					expanded = false;
					updateLayout();
				}
			} else if ("action.media.ready".equals(action)) {
				// This action is also sent by the service itself from notifyReadyAndSeek,
				// onSeekComplete and onInfo, so those paths come back here; togglePlayback then
				// starts any playable state except PAUSED, which stays paused with the play icon
				// shown.
				if (getAppContext() != null) {
					togglePlayback();
				}
			} else if ("action.media.progress.updated".equals(action)) {
				// progress is driven by the player's own timer

			} else if ("action.media.buffering.updated".equals(action)) {

				// Stream buffering percentages drive the secondary progress only when the download
				// setting is 0; with setting 1 the cache download percentages handled below are
				// used instead.
				int download = SessionPreferences.getDownload(getApplicationContext());
				if (download == 0) {
					int percent = intent.getIntExtra("percent", 0);
					if (percent > 0) {
						updateBuffer(percent);
					}
				}

			} else if ("action.update.download.status".equals(action)) {
				int percent = intent.getIntExtra("percent", 0);
				int download = SessionPreferences.getDownload(getApplicationContext());
				// With download setting 1 the cache download progress becomes the buffer level;
				// storing it in bufferPercent lets onPlayStarted redraw it after a resume.
				if (download == 1) {
					setBufferPercent(percent);
					updateBuffer(percent);
				}
			} else if ("action.buffer.100".equals(action)) {
				// startPlayback sends this once after a cached file begins playing, which fills
				// the secondary bar to the full duration.
				int download = SessionPreferences.getDownload(getApplicationContext());
				if (download == 1) {
					setBufferPercent(100);
					updateBuffer(100);
				}
			} else if ("intent.intentfilter.INTENT_VOLUME_CHANGE".equals(action)) {
				int volume = intent.getIntExtra("volume", 0);
				// Moving the bar also fires onProgressChanged, which writes the same level back to
				// the music stream and updates the speaker icon.
				volumeSeek.setProgress(volume);
			} else if (action.equals("wotube.intent.reload.subscription.account")) {
				// Clearing subscribeBusy lets the subscribe button accept taps again once the new
				// state is drawn.
				subscribed = intent.getBooleanExtra("isSubscribeKey", false);
				subscribeBusy = false;
				setSubscribeState(subscribed);

			} else if (action.equals("wotube.intent.reload.info.root")) {
				subscribeBusy = false;
				// Replaces currentVideo with the object carried in the broadcast and refetches its
				// details; the entry in playlist is left as it was.
				currentVideo = intent.getParcelableExtra("videoObject");
				loadVideoInfo();

			} else if (action.equals("wotube.intent.logout.account")) {
				// Clears the value that unsubscribeChannel later passes to the subscription
				// manager, then reloads info for the signed-out state.
				currentVideo.setThumbnailHigh("");
				loadVideoInfo();

			} else if (action.equals("wotube.intent.canceel.signin.account")) {
				// A cancelled sign-in drops every pending account action, so like, dislike,
				// subscribe and a queued comment are not replayed later.
				subscribeBusy = false;
				likeBusy = false;
				dislikeBusy = false;
				commentPending = false;

			} else if (action.equals(IntentActions.ACTION_ACCOUNT_STATE)) {
				// After an account change a pending subscribe tap is replayed, info is reloaded
				// while signedIn is false (it is set only in bindInfoViews), and a comment whose
				// earlier post failed is posted again.
				if (subscribeBusy) {
					toggleSubscribe();
				}

				if (!signedIn) {
					loadVideoInfo();
				}
				if (commentPending) {
					postComment(pendingComment);
				}

			} else if (action.equals("action.reload.playlist")) {
				// Both lists are redrawn so their cached labels, computed in bindData, follow the
				// changed download state.
				if (relatedAdapter != null) {
					relatedAdapter.notifyDataSetChanged();
				}
				if (relatedAdapter != null) {
					playingAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL")) {
				// Reloads cachedVideos off the main thread; the adapters pick up the new data when
				// they next bind rows.
				reloadLocalVideos();

			} else if ("action.show.start.caching".equals(action)) {
				int download = SessionPreferences.getDownload(getApplicationContext());
				if (download == 1) {
					showCachingToast();
				}

			} else if ("action.download.complete".equals(action)) {
				int download = SessionPreferences.getDownload(getApplicationContext());
				if (download == 1) {
					Toast.makeText(getApplicationContext(), "Cached complete", Toast.LENGTH_SHORT).show();
				}

			} else if ("action.download.done.hehe".equals(action)) {
				// Marks the finished video as downloaded through markVideo on a background thread;
				// an id not found in the database leaves nothing to mark.
				String id = intent.getStringExtra("SONG_TO_UPDATE_DOWNLOAD");
				videoDb = new FavoriteManager(getApplicationContext());
				PopupVideoYoutube video = videoDb.getVideo(id);
				if (video != null) {
					markVideo(video, getApplicationContext());
				}
			} else if ("action.change.to.play.local".equals(action)) {

				// Acts only while playing: it forces auto quality, restarts the current item so
				// playVideo can pick the cached file, and asks seekTo for the position saved just
				// before.
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						autoQuality = true;

						int localPos = getCurrentPosition();
						playVideo(playlist.get(currentIndex));
						seekTo(localPos);
					}
				}
			} else if (action.equals("wotube.intent.add.comment.success")) {
				// The reload is delayed one second through uiHandler message 4, and
				// commentProgress stays visible until reloadComments finishes.
				commentProgress.setVisibility(View.VISIBLE);
				requestCommentReload();
			} else if (action.equals("android.intent.action.SCREEN_OFF")) {
				handleScreenOff();
			} else if (action.equals("action.notification.close")) {
				// With the activity running the overlay is only hidden and the service kept;
				// otherwise hideFloating goes on to stopAndExit.
				hideFloating(floatingPrefs.isActivityRunning());
			} else if (action != null && action.equals("action.notification.pause")) {
				// The notification's pause action toggles, so the same button both pauses and
				// resumes.
				togglePlay();
			} else if (action != null && action.equals("action.notification.next")) {
				playNext();
			} else if (action != null && action.equals("action.notification.back")) {
				playPrevious();
			}

		}

	};

	// Keeps a second screen-off dialog from stacking on the first; either dialog button clears it.
	private boolean oopsDialogShown = false;
	// Set when screen-off pauses playback; updateNotification then uses the
	// updateNotificationPlaying form, and startPlayback clears it.
	private boolean pausedByScreen = false;
	// Snapshot of playlist videos from the database, replaced by reloadLocalVideos on a worker
	// thread; VideoListAdapter copies matching entries into list items while binding rows.
	public List<PopupVideoYoutube> cachedVideos = new ArrayList<PopupVideoYoutube>();

	@Override
	public IBinder onBind(Intent intent) {
		// onCreate has already run initialize, so this check normally skips it and only returns
		// the binder.
		if (!initialized) {
			initialize();
		}

		return binder;
	}

	public Context getAppContext() {

		return getApplicationContext();
	}

	public class LocalBinder extends Binder {
	}

	// Managers come first because floatingPrefs and the notification helper are used by later
	// steps, then the overlay views, and the receiver is registered only after the views exist
	// because its handlers touch them; the volume bar is configured last since bindViews created
	// it.
	private void initialize() {
		appContext = getApplicationContext();
		initManagers();
		initFloatingView();
		registerActionReceiver();
		initialized = true;

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The bar's range is the music stream's own 0..max scale, so a progress value can be
		// passed straight to setStreamVolume in onProgressChanged.
		volumeSeek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeek.setKeyProgressIncrement(1);
		volumeSeek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

	}

	private AppPreferences floatingPrefs;
	private FavoriteManager videoDb;
	private PlaylistManager playlistManager;
	private NotificationHelper2 notificationController;

	private void initManagers() {
		floatingPrefs = new AppPreferences(this);
		videoDb = new FavoriteManager(this);
		playlistManager = new PlaylistManager(this);
		notificationController = new NotificationHelper2(appContext);
		// The hardware receiver reports back through onHardwareIdle and onHardwareResume on this
		// service.
		initHardwareReceiver();
	}

	HardwareReceiver hardwareReceiver;

	private void initHardwareReceiver() {

		// The null check keeps a single registration; onDestroy stops the receiver and nulls the
		// field.
		if (hardwareReceiver == null) {

			hardwareReceiver = new HardwareReceiver(this);
			hardwareReceiver.setListener(this);

			hardwareReceiver.register();
		}
	}

	// Changes only the window size, keeping its position, and applies it at once through
	// updateViewLayout.
	private void resizeWindow(int w, int h) {

		windowParams.width = w;
		windowParams.height = h;
		windowManager.updateViewLayout(floatingView, windowParams);
	}

	private void initFloatingView() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// A TYPE_PHONE overlay that wraps its content; FLAG_NOT_FOCUSABLE keeps key input with the
		// app underneath and FLAG_NOT_TOUCH_MODAL lets touches outside the window pass through to
		// it.
		windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		floatingView = (LinearLayout) inflater.inflate(R.layout.floating_activity_stream, null);
		playerRoot = (LinearLayout) floatingView.findViewById(R.id.layout_root_player);
		playerRoot.setOnClickListener(this);
		// The overlay is added hidden; the SET_LIST broadcast makes it visible once there is
		// something to play.
		floatingView.setVisibility(View.GONE);
		windowManager.addView(floatingView, windowParams);

		// Both binders search the same inflated tree: bindViews binds the player surface and
		// controls, bindTabViews the info, related, comment and playing panels.
		bindViews(floatingView);
		bindTabViews(floatingView);
	}

	View blackView;

	private void bindViews(View view) {
		// Black cover over the video; hideFloating shows it and scheduleProgressUpdate hides it
		// once playback passes 200 ms.
		blackView = view.findViewById(R.id.view_black);
		youtubeLogo = (ImageView) view.findViewById(R.id.img_youtube_logo);
		youtubeLogo.setOnClickListener(this);
		surfaceContainer = (RelativeLayout) view.findViewById(R.id.layoutSurfaceView);
		surfaceView = (SurfaceView) view.findViewById(R.id.activity_stream_player_surface);
		// The surface both drags the window through onTouch and receives clicks, so taps on the
		// video reach both handlers.
		surfaceView.setOnTouchListener(this);
		surfaceView.setOnClickListener(this);

		viewPagerLayout = (LinearLayout) view.findViewById(R.id.layoutViewpager);
		spaceLayout = (LinearLayout) view.findViewById(R.id.layoutSpace);
		spaceLayout.setVisibility(View.GONE);
		topLayout = (LinearLayout) view.findViewById(R.id.layout_top);
		bottomLayout = (RelativeLayout) view.findViewById(R.id.layout_bottom);
		topLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);

		// Pixel size of the collapsed window, applied to playerRoot in updateLayout's collapsed
		// branch.
		dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
		dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);

		bindPlayerViews(view);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

	private void openMainActivity() {
		Intent intent = new Intent(getApplicationContext(), PopupFloatingMainActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context, and
		// SINGLE_TOP reuses the activity if it is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getApplicationContext().startActivity(intent);

	}

	// Filled by updateLayout and read by onTouch's move branch, so updateLayout must have run
	// before the first drag.
	DisplayMetrics displayMetrics;

	// Drags the overlay and tells a tap from a drag by press duration; returning false leaves the
	// event to the view's own handling as well.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		dragParams = windowParams;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchTime = System.currentTimeMillis();

			if (!expanded) {
				// In the small window a press broadcasts the show action and release the matching
				// hide action, so another component can react to a drag in progress.
				sendBroadcast(new Intent("intent.intentfilter.show.delete.fl"));
			}
			// The window's start position and the finger's raw screen position are both kept, so
			// each move is computed from the start rather than added step by step.
			touchStartX = dragParams.x;
			touchStartY = dragParams.y;
			touchStartRawX = event.getRawX();
			touchStartRawY = event.getRawY();

			break;
		case MotionEvent.ACTION_UP:
			if (!expanded) {
				sendBroadcast(new Intent("intent.intentfilter.hidden.delete.fl"));
				// Releasing while the lower limit was reached closes the small window just like
				// the notification's close action.
				if (nearBottomHint) {
					hideFloating(floatingPrefs.isActivityRunning());
					nearBottomHint = false;
				}
			}

			if (!expanded) {
				// A quick tap on the small window expands it and brings the main activity forward
				// at the same time.
				if (System.currentTimeMillis() - lastTouchTime < clickTimeout) {

					expanded = true;
					updateLayout();
					openMainActivity();

				}
			} else {
				// In the expanded window every release toggles the control bars instead of
				// expanding.
				if (!controlsShown) {
					showControls();
				} else {
					hideControls();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:

			// New position is the start position plus the finger's travel; for example a window at
			// y 100 and a finger moving from 400 to 650 gives y 350.
			dragParams.x = touchStartX + (int) (event.getRawX() - touchStartRawX);
			dragParams.y = touchStartY + (int) (event.getRawY() - touchStartRawY);
			windowManager.updateViewLayout(floatingView, dragParams);
			// Lower drag limit: half the screen height minus half the touched view's height; for a
			// 1920 px screen and a 300 px view that is 960 minus 150, or 810.
			int height = (displayMetrics.heightPixels / 2) - (v.getHeight() / 2);

			// At or past the limit the small window raises the close hint and broadcasts the move
			// action.
			if (dragParams.y >= height) {
				dragParams.y = height;

				if (!expanded) {
					sendBroadcast(new Intent("intent.intentfilter.move.to.fl"));
					nearBottomHint = true;
				}
			} else if (dragParams.y < height - 50) {
				if (!expanded) {
					sendBroadcast(new Intent("intent.intentfilter.remove.to.fl"));
					nearBottomHint = false;
				}
			}

			break;

		}
		return false;
	}

	// Stops playback and the notification, shows the black cover and recenters the window; passing
	// true only hides the overlay so the service stays alive, while false goes on to stopAndExit.
	private void hideFloating(boolean paused) {
		floatingPrefs.setServicesEnabled(false);
		blackView.setVisibility(View.VISIBLE);
		// Resetting gravity and offsets means the next time the overlay appears it starts centred
		// rather than where it was dragged.
		windowParams.gravity = Gravity.CENTER;
		windowParams.x = 0;
		windowParams.y = 0;
		windowManager.updateViewLayout(floatingView, windowParams);
		stopPlayback();
		clearNotification();
		if (paused) {
			floatingView.setVisibility(View.GONE);
		} else {
			stopAndExit();

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation rebuilds the layout, so an expanded window switches between the landscape and
		// portrait arrangements; before initialize the views do not exist yet.
		if (initialized) {
			updateLayout();

		}
	}

	// Values stored through setFloatStatus for the small and the expanded layouts;
	// INTENT_FLOAT_SHOW compares the stored value against minFloatMode.
	private int minFloatMode = 0;
	private int fullFloatMode = 1;

	// Broadcasts whether the overlay is expanded, sent at the start of every updateLayout.
	private void sendScreenState(boolean screen) {
		Intent intent = new Intent("intent.intentfilter.is.screen");
		intent.putExtra("isScreen", screen);
		sendBroadcast(intent);
	}

	// Rebuilds the overlay for the current expanded flag and orientation. Expanded gives a window
	// of full screen size with controls shown: landscape hides the tabs and lets the video fill
	// it, portrait keeps the tabs below a video box whose height comes from
	// NetworkUtils.getHeightForWidth. Collapsed gives a wrap-content window around a root fixed at
	// dragWidth by dragHeight, with both bars hidden and the auto-hide message removed.
	private void updateLayout() {
		displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playerRoot.getLayoutParams();
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;

		sendScreenState(expanded);
		if (expanded) {
			// An exception in the expanded branch is only printed, leaving whichever steps already
			// ran in place.
			try {

				showControls();
				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParams.setMargins(0, 0, 0, 0);
				floatingPrefs.setFloatStatus(fullFloatMode);
				if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					landscape = true;
					voiceButton.setVisibility(View.VISIBLE);
					volumeSeek.setVisibility(View.VISIBLE);
					songNameText.setVisibility(View.VISIBLE);
					spaceLayout.setVisibility(View.VISIBLE);
					viewPagerLayout.setVisibility(View.GONE);
					resizeWindow(screenWidth, screenHeight);
					// In landscape the bars hide again 5 seconds after being shown; any earlier
					// hide message is removed first.
					uiHandler.removeMessages(1);
					uiHandler.sendEmptyMessageDelayed(1, 5000);
					ViewGroup.LayoutParams lp = surfaceContainer.getLayoutParams();
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					surfaceContainer.setLayoutParams(lp);

				} else {
					landscape = false;
					viewPagerLayout.setVisibility(View.VISIBLE);
					songNameText.setVisibility(View.GONE);
					voiceButton.setVisibility(View.GONE);
					volumeSeek.setVisibility(View.GONE);
					spaceLayout.setVisibility(View.GONE);
					// In portrait the window is the screen height minus the status bar, so it sits
					// below the bar instead of under it.
					resizeWindow(screenWidth, (screenHeight - NetworkUtils.getStatusBarHeight(getAppContext())));
					ViewGroup.LayoutParams lp = surfaceContainer.getLayoutParams();
					lp.height = NetworkUtils.getHeightForWidth(screenWidth);
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					surfaceContainer.setLayoutParams(lp);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {

			viewPagerLayout.setVisibility(View.GONE);

			floatingPrefs.setFloatStatus(minFloatMode);
			resizeWindow(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			// controlsShown is cleared directly since the bars are hidden here without
			// hideControls' animations.
			controlsShown = false;
			uiHandler.removeMessages(1);
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			ViewGroup.LayoutParams lp = surfaceContainer.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			surfaceContainer.setLayoutParams(lp);

			// The root is pinned to the drag size, and the wrap-content window shrinks to fit it.
			layoutParams = new LinearLayout.LayoutParams(dragWidth, dragHeight);
			playerRoot.setLayoutParams(layoutParams);

		}

	}

	// Shown at most once at a time and not at all after "Don't show again" stores the screen-off
	// preference. The dialog is built from the application context, so it needs a system window
	// type to be shown from a service.
	private void showOopsDialog() {
		if (!floatingPrefs.isScreenOff()) {
			if (!oopsDialogShown) {
				oopsDialogShown = true;
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						new ContextThemeWrapper(appContext, android.R.style.Theme_Holo_Light_Dialog));

				alertDialog.setTitle("Oops");
				alertDialog.setCancelable(false);

				alertDialog.setMessage(getResources().getString(R.string.oops_message));
				alertDialog.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						floatingPrefs.setScreenOff(true);
						oopsDialogShown = false;
					}
				});

				alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						oopsDialogShown = false;
					}
				});

				// Showing Alert Message
				AlertDialog dialog = alertDialog.create();
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
				dialog.show();
			}
		}
	}

	@Override
	public void onHardwareIdle() {
	}

	// Acts only when the player is prepared, started or paused: it records that the pause came
	// from screen-off, shows the dialog, pauses and refreshes the notification.
	private void handleScreenOff() {
		if (isPlayable()) {

			pausedByScreen = true;

			showOopsDialog();
			onPlayPaused();
			updateNotification();
		}

	}

	private void showCachingToast() {
		Toast.makeText(this, "Start caching ...", Toast.LENGTH_LONG).show();
	}

	// Database read on a plain thread; the NOTIFY_ALL_VIDEO broadcast then tells listeners the new
	// snapshot is in cachedVideos.
	private void reloadLocalVideos() {

		Thread loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				cachedVideos = videoDb.getAllPlaylistVideos();

				sendBroadcast(new Intent("com.popup.playermusic.action.NOTIFY_ALL_VIDEO"));

			}
		});

		loadThread.start();

	}

	// From Android 13 (TIRAMISU) a runtime receiver must declare whether it is exported;
	// RECEIVER_NOT_EXPORTED limits delivery to this app's broadcasts plus system broadcasts such
	// as SCREEN_OFF.
	public void registerActionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		filter.addAction("com.popup.playermusic.action.SET_LIST");
		filter.addAction("intent.intentfilter.INTENT_FLOAT_SHOW");
		filter.addAction("action.media.ready");
		filter.addAction("intent.intentfilter.INTENT_VOLUME_CHANGE");
		filter.addAction("action.media.buffering.updated");
		filter.addAction("action.update.download.status");
		filter.addAction("action.buffer.100");
		filter.addAction("wotube.intent.reload.subscription.account");
		filter.addAction("wotube.intent.reload.info.root");
		filter.addAction(IntentActions.ACTION_ACCOUNT_STATE);
		filter.addAction("wotube.intent.canceel.signin.account");
		filter.addAction("wotube.intent.logout.account");
		filter.addAction("action.reload.playlist");
		filter.addAction("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL");
		filter.addAction("action.show.start.caching");
		filter.addAction("action.download.complete");

		filter.addAction("action.download.done.hehe");
		filter.addAction("action.change.to.play.local");

		filter.addAction("wotube.intent.add.comment.success");
		filter.addAction("android.intent.action.SCREEN_OFF");
		filter.addAction("action.notification.close");
		filter.addAction("action.notification.pause");
		filter.addAction("action.notification.back");
		filter.addAction("action.notification.next");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, filter);
		}

	}

	@Override
	public void onDestroy() {
		// hideFloating(false) stops playback, clears the notification and calls stopAndExit before
		// the receiver and overlay are removed.
		super.onDestroy();
		hideFloating(false);
		try {

			if (actionReceiver != null)
				unregisterReceiver(actionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (floatingView != null)
			windowManager.removeView(floatingView);
		// Also stops the companion ServiceFloating and clears the services flag stored in
		// preferences.
		stopService(new Intent(this, ServiceFloating.class));

		floatingPrefs.setServicesEnabled(false);
		// stop then null, so initHardwareReceiver would register a fresh receiver if the service
		// were initialized again.
		hardwareReceiver.stop();
		hardwareReceiver = null;
	}

	// Timed UI messages for the service: 1 hides the control bars, 2 hides the logo and clears
	// logoShown, 3 shows the deleted-cache toast from worker threads, 4 reloads comments. Each
	// message is dropped when getReference returns null.
	static class UiHandler extends WeakHandler<ServicePlayerFloating2> {
		public UiHandler(ServicePlayerFloating2 owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			ServicePlayerFloating2 owner = getReference();
			if (owner == null) {
				return;
			}
			switch (msg.what) {

			case 1:
				owner.hideControls();

				break;
			case 2:

				owner.hideLogo();
				owner.logoShown = false;
				break;
			case 3:
				Toast.makeText(owner, "This cached file has been deleted", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				owner.reloadComments();
				break;
			default:
				break;
			}
		}
	}

	// Removes the black cover once playback has visibly started; called from the progress tick.
	private void hideBlackView() {
		blackView.setVisibility(View.GONE);
	}

	// Clears controlsShown, which the expanded-tap toggle in onTouch reads, and attaches slide-out
	// animations to both bars as they are hidden.
	public void hideControls() {
		controlsShown = false;
		bottomLayout.setVisibility(View.GONE);

		Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_top_to_bottom);
		slideDown.setDuration(300);

		bottomLayout.setAnimation(slideDown);
		bottomLayout.animate();

		topLayout.setVisibility(View.GONE);

		Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_to_top);
		slideUp.setDuration(300);

		topLayout.setAnimation(slideUp);
		topLayout.animate();

	}

	// Shows both bars with slide-in animations and re-arms auto-hide: any earlier message 1 is
	// removed before a new one is posted hideDelayMs (5000 ms) ahead, so the bars stay 5 seconds
	// after the last show.
	public void showControls() {

		controlsShown = true;
		bottomLayout.setVisibility(View.VISIBLE);

		Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_to_top);
		slideDown.setDuration(300);

		bottomLayout.setAnimation(slideDown);
		bottomLayout.animate();
		slideDown.start();

		topLayout.setVisibility(View.VISIBLE);

		Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_top_to_bottom);
		slideUp.setDuration(300);

		topLayout.setAnimation(slideUp);
		topLayout.animate();
		slideUp.start();

		uiHandler.removeMessages(1);
		uiHandler.sendEmptyMessageDelayed(1, hideDelayMs);

	}

	// Starts true; updateLayout's collapsed branch clears it directly and the show/hide methods
	// keep it in step with the bars.
	private boolean controlsShown = true;
	private int hideDelayMs = 5000;
	private final UiHandler uiHandler = new UiHandler(this);

	// /////////////////////////////////////////////////////////////////////////////////////////
	// #TAB
	// ////////////////////////////////////////////////////////
	private SegmentedRadioGroup tabGroup;
	View relatedContainer;
	View infoContainer;
	View commentContainer;
	View playingContainer;
	// Tab numbers compared in showTab and checkTab and by the list adapter, which colours the
	// playing row only while currentTab equals tabPlaying.
	private int tabInfo = 0;
	private int tabRelated = 1;
	private int tabComment = 2;
	private int tabPlaying = 3;
	private int currentTab = 0;

	// checkTab checks the button for currentTab, which starts at 0 (info), before the panels are
	// bound; any checked-change callback goes through onCheckedChanged to showTab.
	private void bindTabViews(View view) {
		relatedContainer = view.findViewById(R.id.containerRelated);
		infoContainer = view.findViewById(R.id.containerInfo);
		commentContainer = view.findViewById(R.id.containerComment);
		playingContainer = view.findViewById(R.id.containerPlaying);
		tabGroup = (SegmentedRadioGroup) view.findViewById(R.id.radioGroup);
		tabGroup.setOnCheckedChangeListener(this);

		checkTab();
		bindInfoViews(view);
		bindRelatedViews(view);
		initFragmentComment(view);
		bindPlayingViews(view);
	}

	// Records the tab and shows exactly one of the four containers; a number outside 0..3 only
	// updates currentTab.
	private void showTab(int position) {
		currentTab = position;
		if (position == tabInfo) {
			infoContainer.setVisibility(View.VISIBLE);
			relatedContainer.setVisibility(View.GONE);
			commentContainer.setVisibility(View.GONE);
			playingContainer.setVisibility(View.GONE);
		} else if (position == tabRelated) {
			infoContainer.setVisibility(View.GONE);
			relatedContainer.setVisibility(View.VISIBLE);
			commentContainer.setVisibility(View.GONE);
			playingContainer.setVisibility(View.GONE);

		} else if (position == tabComment) {
			infoContainer.setVisibility(View.GONE);
			relatedContainer.setVisibility(View.GONE);
			commentContainer.setVisibility(View.VISIBLE);
			playingContainer.setVisibility(View.GONE);
		} else if (position == tabPlaying) {
			infoContainer.setVisibility(View.GONE);
			relatedContainer.setVisibility(View.GONE);
			commentContainer.setVisibility(View.GONE);
			playingContainer.setVisibility(View.VISIBLE);
		}

	}

	private void checkTab() {
		if (currentTab == tabInfo) {
			tabGroup.check(R.id.button_info);

		} else if (currentTab == tabRelated) {
			tabGroup.check(R.id.button_related);

		} else if (currentTab == tabComment) {
			tabGroup.check(R.id.button_comment);

		}

		else if (currentTab == tabPlaying) {
			tabGroup.check(R.id.button_playing);

		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// The service listens to a single radio group, but the check keeps other groups from
		// switching tabs.
		if (group == tabGroup) {

			if (checkedId == R.id.button_info) {

				showTab(tabInfo);

			} else if (checkedId == R.id.button_related) {
				showTab(tabRelated);
			} else if (checkedId == R.id.button_comment) {
				showTab(tabComment);

			} else if (checkedId == R.id.button_playing) {
				showTab(tabPlaying);

			}

		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// #INFO
	// ////////////////////////////////////////////////////////
	private ScrollView infoScroll;

	private TextView titleText;
	private TextView viewsText;
	private TextView likesText;
	private TextView dislikesText;

	private TextView channelText;
	private TextView subscribedText;

	private TextView infoText;
	private TextView categoryText;
	private TextView dateText;
	private ImageView likeButton;
	private ImageView dislikeButton;
	private ImageView thumbImage;

	private Button subscribeButton;
	private LinearLayout likeLayout, dislikeLayout;

	private VideoLoader videoLoader;
	private SubscriptionManager subscriptionManager;
	private AccountManager accountManager;
	private ImageView channelImage;
	private ProgressBar infoProgress;

	// Busy flags are set when the matching button is tapped and cleared when its worker finishes
	// or sign-in is cancelled; a tap while the flag is set is ignored, and loadVideoInfo replays a
	// pending like or dislike after refreshing info.
	private boolean subscribeBusy = false;
	private boolean likeBusy = false;
	private boolean dislikeBusy = false;

	// The subscription manager is created once and reused, while a new VideoLoader is made on each
	// call.
	private void bindInfoViews(View view) {
		videoLoader = new VideoLoader(appContext);
		if (subscriptionManager == null) {
			subscriptionManager = new SubscriptionManager(appContext);
		}

		infoScroll = (ScrollView) view.findViewById(R.id.scrollView);
		infoScroll.setVisibility(View.GONE);

		likeLayout = (LinearLayout) view.findViewById(R.id.layoutLike);
		dislikeLayout = (LinearLayout) view.findViewById(R.id.layoutDislike);

		titleText = (TextView) view.findViewById(R.id.tvNameVideo);
		viewsText = (TextView) view.findViewById(R.id.tvViews);
		likesText = (TextView) view.findViewById(R.id.tvLikes);
		dislikesText = (TextView) view.findViewById(R.id.tvDislikes);

		channelText = (TextView) view.findViewById(R.id.tvChannel);
		subscribedText = (TextView) view.findViewById(R.id.tvSubscribed);

		infoText = (TextView) view.findViewById(R.id.tvInfomation);
		categoryText = (TextView) view.findViewById(R.id.tvCategory);
		dateText = (TextView) view.findViewById(R.id.tvDateAdded);

		likeButton = (ImageView) view.findViewById(R.id.btLike);
		dislikeButton = (ImageView) view.findViewById(R.id.btDislike);
		thumbImage = (ImageView) view.findViewById(R.id.imgThumb);
		channelImage = (ImageView) view.findViewById(R.id.circularImageView);
		infoProgress = (ProgressBar) view.findViewById(R.id.progressBar);

		subscribeButton = (Button) view.findViewById(R.id.btSubscribe);
		subscribeButton.setOnClickListener(this);

		dislikeLayout.setOnClickListener(this);
		likeLayout.setOnClickListener(this);

		accountManager = new AccountManager(this);
		// Read once here at bind time; later account changes come in through broadcasts rather
		// than this field.
		signedIn = accountManager.isSignedIn();

	}

	private boolean signedIn = false;

	// Video the info, comment, like and subscribe actions work on; playIndex sets it from the
	// list, and loadVideoInfo or the reload.info broadcast may replace it.
	PopupVideoYoutube currentVideo = new PopupVideoYoutube();
	private boolean subscribed = false;

	// Shows the spinner, resets subscribed to false so a signed-out load shows the unsubscribed
	// icon, then fetches details and, when signed in, the subscription state in doWork; onFinished
	// draws the info and retries a pending like or dislike.
	public void loadVideoInfo() {
		infoProgress.setVisibility(View.VISIBLE);
		infoScroll.setVisibility(View.GONE);
		subscribed = false;

		new WorkerThread(appContext) {
			@Override
			protected void doWork() {
				// fetchDetails replaces currentVideo with its result; a null result skips all
				// drawing in onFinished and leaves the spinner visible.
				currentVideo = videoLoader.fetchDetails(appContext, currentVideo);

				if (accountManager.isSignedIn()) {
					subscribed = subscriptionManager.isSubscribed(currentVideo);
					subscriptionManager.loadSubscription(currentVideo);

				}

			}

			@Override
			protected void onFinished() {
				super.onFinished();

				if (currentVideo != null) {
					showVideoInfo(currentVideo);

					setSubscribeState(subscribed);
					if (likeBusy) {
						likeVideo(currentVideo);
					}

					if (dislikeBusy) {
						dislikeVideo(currentVideo);
					}

				}

			}

		}.start();
	}

	// The date parsed as year-month-day is reprinted as day/month/year; three y letters still
	// print the full year in SimpleDateFormat.
	SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyy");

	// Hides the spinner, shows the scroll view and fills each label from the getter written beside
	// it; thumbnail and channel image are loaded only when their source strings are non-empty.
	private void showVideoInfo(PopupVideoYoutube video) {
		String uploaderImage = video.getDescription();

		infoProgress.setVisibility(View.GONE);
		infoScroll.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(uploaderImage)) {

			ImageLoader2.with(appContext).load(uploaderImage).placeholder(R.drawable.shape_thumb_background)
					.error(R.drawable.shape_thumb_background).into(thumbImage);
		}
		if (!TextUtils.isEmpty(video.getCountry())) {
			ImageLoader2.with(appContext).load(video.getCountry()).placeholder(R.drawable.shape_thumb_background)
					.error(R.drawable.shape_thumb_background).into(channelImage);

		}
		titleText.setText("" + video.getTitle());

		viewsText.setText("Views : " + AppUtils.formatCount(video.getPublishedTime()));
		likesText.setText("" + AppUtils.formatCount(video.getViewCount()));
		dislikesText.setText("" + AppUtils.formatCount(video.getLikeCount()));
		channelText.setText("" + video.getLanguage());
		subscribedText.setText("" + AppUtils.formatCount(video.getLengthMs()) + " subscribers");
		infoText.setText("" + video.getChannelTitle());
		categoryText.setText("" + video.getAuthor());

		// If the category string does not parse, desiredDateStr stays null and the label shows the
		// text "null".
		String sourceDateStr = video.getCategory();
		String desiredDateStr = null;
		try {
			Date date = inputDateFormat.parse(sourceDateStr);
			desiredDateStr = outputDateFormat.format(date);
		} catch (ParseException e) {

			e.printStackTrace();
		}
		dateText.setText("" + desiredDateStr);
		// setLikeState understands "none", "like" and "dislike"; any other string leaves both
		// buttons as they were.
		setLikeState(video.getRatingCount());

	}

	private void setLikeState(String state) {
		if (state.equals("none")) {
			likeButton.setSelected(false);
			dislikeButton.setSelected(false);

		} else if (state.equals("like")) {
			likeButton.setSelected(true);
			dislikeButton.setSelected(false);

		} else if (state.equals("dislike")) {
			likeButton.setSelected(false);
			dislikeButton.setSelected(true);

		}
	}

	// Not subscribed starts a subscribe at once; subscribed asks for confirmation first through
	// confirmUnsubscribe.
	private void toggleSubscribe() {
		if (!subscribed) {
			subscribeChannel(currentVideo);
		} else {
			confirmUnsubscribe(currentVideo);
		}
	}

	// Yes collapses the overlay before broadcasting the sign-in request and leaves the busy flags
	// set, so ACCOUNT_STATE can replay a pending subscribe and loadVideoInfo a pending like or
	// dislike; No clears all three flags.
	public void showSignInDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(
				new ContextThemeWrapper(appContext, android.R.style.Theme_Holo_Light_Dialog));
		alert.setTitle("Notification").setMessage("Please signin google account!").setCancelable(false)
				.setPositiveButton(appContext.getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								expanded = false;
								updateLayout();
								sendBroadcast(new Intent("wotube.intent.signin.account"));

							}
						})
				.setNegativeButton(appContext.getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								subscribeBusy = false;
								likeBusy = false;
								dislikeBusy = false;

								dialog.cancel();
							}
						});
		AlertDialog alertDialog = alert.create();
		// making dialog only showing on systemalert
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.show();

	}

	// Keeps the field and the button drawable in step; every subscribe path ends here.
	private void setSubscribeState(boolean subscribed) {
		this.subscribed = subscribed;
		if (subscribed) {
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
		} else {
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		}

	}

	// Subscribes in doWork; onFinished pauses one second with Thread.sleep before hiding the
	// spinner, showing the result and clearing subscribeBusy.
	private void subscribeChannel(final PopupVideoYoutube video) {
		this.infoProgress.setVisibility(View.VISIBLE);
		new WorkerThread(appContext) {
			boolean success = false;

			@Override
			protected void doWork() {
				success = subscriptionManager.subscribe(video);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();

				}

				infoProgress.setVisibility(View.GONE);

				if (success) {
					NetworkUtils.showMessage(appContext, "Subscribed");
				} else {
					NetworkUtils.showMessage(appContext, "Subscribe failed");
				}

				// The button follows the call's result, so a failed subscribe shows the
				// unsubscribed state.
				setSubscribeState(success);
				subscribeBusy = false;
			}

		}.start();

	}

	// Confirmation dialog with a system alert window type; No clears subscribeBusy so the button
	// works again.
	public void confirmUnsubscribe(final PopupVideoYoutube video) {

		AlertDialog.Builder alert = new AlertDialog.Builder(
				new ContextThemeWrapper(appContext, android.R.style.Theme_Holo_Light_Dialog));
		alert.setTitle("Notification").setMessage("You want Unsubscribe this channel?").setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						unsubscribeChannel(video);

					}
				}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						subscribeBusy = false;
						dialog.cancel();

					}
				});

		AlertDialog alertDialog = alert.create();
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.show();

	}

	private void unsubscribeChannel(final PopupVideoYoutube video) {
		infoProgress.setVisibility(View.VISIBLE);
		new WorkerThread(appContext) {
			boolean success = false;

			@Override
			protected void doWork() {
				// The value passed to unsubscribe is getThumbnailHigh of the video, the same field
				// the logout broadcast clears.
				success = subscriptionManager.unsubscribe(video.getThumbnailHigh());
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				infoProgress.setVisibility(View.GONE);
				if (success) {
					NetworkUtils.showMessage(appContext, "Unsubscribe");
					// After a successful unsubscribe this passes false, drawing the unsubscribed
					// state; a failure keeps the current state.
					setSubscribeState(!success);
				} else {
					NetworkUtils.showMessage(appContext, "Fail. Please try again!");
				}
				subscribeBusy = false;

			}

		}.start();

	}

	// Likes in doWork; on success only the labels are redrawn from currentVideo's stored values,
	// with no fresh fetch, and likeBusy is cleared either way.
	private void likeVideo(final PopupVideoYoutube video) {
		infoProgress.setVisibility(View.VISIBLE);
		new WorkerThread(appContext) {
			boolean success = false;

			@Override
			protected void doWork() {
				success = subscriptionManager.like(video);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				infoProgress.setVisibility(View.GONE);
				if (success) {

					refreshLikeCounts();
				}
				likeBusy = false;

			}

		}.start();
	}

	private void dislikeVideo(final PopupVideoYoutube video) {
		infoProgress.setVisibility(View.VISIBLE);
		new WorkerThread(appContext) {
			boolean success = false;

			@Override
			protected void doWork() {
				success = subscriptionManager.dislike(video);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				infoProgress.setVisibility(View.GONE);
				if (success) {

					refreshLikeCounts();
				}

				dislikeBusy = false;

			}

		}.start();
	}

	// The like label reads getViewCount and the dislike label getLikeCount, the same pairing
	// showVideoInfo uses.
	private void refreshLikeCounts() {
		likesText.setText("" + AppUtils.formatCount(currentVideo.getViewCount()));
		dislikesText.setText("" + AppUtils.formatCount(currentVideo.getLikeCount()));
		setLikeState(currentVideo.getRatingCount());
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// #RELATED
	// ///////////////////////////////////////////////////////
	private ListView relatedList;
	// Adapter of the related list; it also backs the list handed to playback when a related item
	// is tapped.
	private VideoListAdapter relatedAdapter;
	private ArrayList<PopupVideoYoutube> relatedVideos;
	private WorkerThread relatedTask;
	private View relatedLoading;
	// relatedLoaded is false while a load runs, which keeps the scroll listener from starting
	// another page at the same time.
	private boolean relatedLoaded = false;
	private boolean relatedAtBottom = false;

	// Wires the related list: a footer for loading more, a tap handler that turns the list into
	// the playlist, and a scroll listener that pages at the bottom.
	private void bindRelatedViews(View view) {
		relatedLoading = view.findViewById(R.id.layoutLoading);

		relatedList = (ListView) view.findViewById(R.id.listView);

		relatedAdapter = new VideoListAdapter(appContext);
		LayoutInflater inflater = LayoutInflater.from(appContext);
		View footerView = inflater.inflate(R.layout.layout_footer, null);
		// The footer is added before setAdapter; on older Android versions addFooterView is
		// accepted only before an adapter is set.
		relatedList.addFooterView(footerView);
		relatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the adapter count belong to the footer row and are ignored.
				if (position >= relatedAdapter.getCount()) {
					return; // the loading footer
				}
				ArrayList<PopupVideoYoutube> videos = new ArrayList<PopupVideoYoutube>();
				int realIndexPlayAt = 0;
				int totalRelated = relatedAdapter.getVideos().size();
				// Lists over 150 items are cut to a 51-item slice starting at the tapped row,
				// played from slice index 0: within the last 50 positions it runs backwards,
				// otherwise forwards. For 200 items, tapping 160 gives items 160 down to 110, and
				// tapping 40 gives items 40 to 90.
				if (totalRelated > 150) {
					if (position >= (totalRelated - 50)) {
						for (int i = position; i >= (position - 50); i--) {
							videos.add(relatedAdapter.getVideos().get(i));
						}

						realIndexPlayAt = 0;
					} else if (position < (totalRelated - 50)) {
						for (int i = position; i <= (position + 50); i++) {
							videos.add(relatedAdapter.getVideos().get(i));
						}
						realIndexPlayAt = 0;

					}

				} else {
					// Smaller lists are used whole, as the adapter's own list object, with
					// playback starting at the tapped position.
					realIndexPlayAt = position;
					videos = relatedAdapter.getVideos();

				}

				setPlaylist(videos);

				playIndex(realIndexPlayAt);

			}
		});
		relatedList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The bottom counts as reached when the last visible row is the last row, footer
				// included.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					relatedAtBottom = true;
				} else {
					relatedAtBottom = false;
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging starts only after a first load has finished and the list comes to rest at
				// the bottom.
				if (relatedLoaded && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && relatedAtBottom) {
					loadMoreRelated();
				}
			}
		});
		relatedList.setAdapter(relatedAdapter);
	}

	// Jumps to the top, shows the loading view and cancels an earlier related task before starting
	// a new one; onFinished replaces the adapter's contents and enables paging.
	public void loadRelatedVideos() {

		relatedList.setSelection(0);
		relatedLoading.setVisibility(View.VISIBLE);

		if (relatedTask != null) {
			relatedTask.cancel();
		}

		relatedTask = new WorkerThread(appContext) {
			@Override
			protected void doWork() {
				relatedVideos = videoLoader.getRelatedVideos(currentVideo.getVideoId());
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				relatedLoading.setVisibility(View.GONE);
				relatedAdapter.setVideos(relatedVideos);
				relatedLoaded = true;

			}
		};

		relatedTask.start();

	}

	// Appends the next page from videoLoader; relatedLoaded is false until it finishes, so
	// scrolling cannot start a second page meanwhile.
	private void loadMoreRelated() {

		if (relatedTask != null) {
			relatedTask.cancel();
		}
		relatedLoaded = false;
		relatedTask = new WorkerThread(appContext) {
			List<PopupVideoYoutube> related = null;

			@Override
			protected void doWork() {
				related = videoLoader.loadMoreRelatedVideos();
			}

			@Override
			protected void onFinished() {
				relatedAdapter.addVideos(related);
				relatedLoaded = true;

			}
		};

		relatedTask.start();

	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// #COMMENT
	// ////////////////////////////////////////////////////

	private ProgressBar commentProgress;
	private CommentAdapter commentAdapter;
	private ListView commentList;
	private View commentHeader;
	private View commentFooter;
	private Button addCommentButton;
	private TextView noDataText;
	ArrayList<Comment> comments;
	WorkerThread commentTask;

	// commentHasMore gates paging; it is cleared when loadMoreComments starts and set again when a
	// page arrives.
	private boolean commentAtBottom = false;
	private boolean commentHasMore = false;
	private boolean commentFooterAdded = false;
	// Text and flag of a comment waiting to be posted; the flag is cleared on a successful post or
	// when the dialog is cancelled.
	private String pendingComment = "";
	private boolean commentPending = false;

	public void initFragmentComment(View v) {
		comments = new ArrayList<Comment>();

		bindCommentViews(v);

	}

	// The header with the add button is attached before any adapter is set; resetComments sets the
	// adapter later.
	private void bindCommentViews(View v) {
		commentList = (ListView) v.findViewById(R.id.lvComment);
		addCommentHeader();
		commentProgress = (ProgressBar) v.findViewById(R.id.progressBarComment);
		commentProgress.setVisibility(View.VISIBLE);
		commentAdapter = new CommentAdapter(appContext);
		noDataText = (TextView) v.findViewById(R.id.tvNodata);
		noDataText.setText("");
		commentList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem + visibleItemCount == totalItemCount) {

					commentAtBottom = true;
				} else {
					commentAtBottom = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (commentAtBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& commentHasMore) {
					loadMoreComments();

				}

			}
		});

	}

	// setAdapter runs while a footer is attached and the footer is removed right after; on older
	// Android versions ListView supports later footer changes only when one was present at
	// setAdapter.
	private void resetComments() {

		noDataText.setText("");
		addCommentFooter();
		comments = new ArrayList<Comment>();
		if (commentAdapter != null) {
			commentAdapter.setComments(comments);
			commentList.setAdapter(commentAdapter);
		}
		removeCommentFooter();

	}

	// Cancels an earlier comment task, clears the list and loads the first page for the current
	// video; ids of three characters or fewer skip the request and leave the list as it was.
	public void loadComments() {
		comments = new ArrayList<Comment>();
		if (getCurrentVideo() != null) {
			String id = getCurrentVideo().getVideoId();
			// getVideoId must not be null here, since length() is called on it directly.
			if (id.length() > 3) {
				commentProgress.setVisibility(View.VISIBLE);

				if (commentTask != null) {
					commentTask.cancel();

				}
				resetComments();
				commentTask = new WorkerThread(appContext) {
					@Override
					protected void doWork() {
						comments = videoLoader.getComments(getCurrentVideo().getVideoId(),
								SessionPreferences.getYoutubeApiKey(appContext));
					}

					@Override
					protected void onFinished() {
						super.onFinished();

						commentAdapter.setComments(comments);
						// commentHasMore is set after every first page, and the footer appears for
						// 24 or more results; for example 25 comments add it and 10 do not.
						commentHasMore = true;
						if (comments.size() > 0)
							noDataText.setText("");
						else
							noDataText.setText("No data");
						// a full page (25 results) means more comments may follow
						if (comments.size() >= 25 - 1) {
							addCommentFooter();
						}
						commentProgress.setVisibility(View.GONE);

					}
				};
				commentTask.start();
			}
		}
	}

	// Same load as loadComments without the id check or list reset; reached through uiHandler
	// message 4 after a comment is posted.
	public void reloadComments() {
		comments = new ArrayList<Comment>();
		if (commentTask != null) {
			commentTask.cancel();
		}
		commentTask = new WorkerThread(appContext) {
			@Override
			protected void doWork() {
				comments = videoLoader.getComments(getCurrentVideo().getVideoId(),
						SessionPreferences.getYoutubeApiKey(appContext));
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				commentProgress.setVisibility(View.GONE);
				commentAdapter.setComments(comments);
				commentHasMore = true;
				if (comments.size() > 0)
					noDataText.setText("");
				else
					noDataText.setText("No data");
				if (comments.size() >= 25 - 1) {
					addCommentFooter();
				}
			}
		};
		commentTask.start();
	}

	// Fewer than 24 comments in the adapter means no further page is requested and the footer is
	// removed; commentHasMore then stays false, so paging stops until a reload. Otherwise the next
	// page is fetched and appended.
	public void loadMoreComments() {
		commentHasMore = false;
		if (videoLoader != null) {
			if (25 - 1 > commentAdapter.getCount()) {
				removeCommentFooter();
			} else {
				if (commentTask != null) {
					commentTask.cancel();

				}

				commentTask = new WorkerThread(appContext) {
					private ArrayList<Comment> more = new ArrayList<Comment>();

					@Override
					protected void doWork() {

						more = videoLoader.getNextComments();

					}

					@Override
					protected void onFinished() {
						super.onFinished();

						commentAdapter.appendComments(more);
						// A short page removes the footer but commentHasMore is set again, so
						// another scroll to the bottom re-enters the count check above.
						commentHasMore = true;
						// a page short of 25 is the last one
						if (25 - 1 > more.size())
							removeCommentFooter();
					}
				};

				commentTask.start();

			}
		}
	}

	// Inflated without a parent and kept so its add button can route taps to onClick.
	public void addCommentHeader() {
		LayoutInflater commentInflater = (LayoutInflater) appContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		commentHeader = commentInflater.inflate(R.layout.header_add_comment, null, false);
		commentList.addHeaderView(commentHeader);
		addCommentButton = (Button) commentHeader.findViewById(R.id.btAddComment);

		addCommentButton.setOnClickListener(this);
	}

	@SuppressLint("InflateParams")
	public void addCommentFooter() {
		// The flag keeps a second footer from being added and lets removeCommentFooter act only
		// when one is attached.
		if (!commentFooterAdded) {
			LayoutInflater commentInflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			commentFooter = commentInflater.inflate(R.layout.layout_footer, null, false);
			commentList.addFooterView(commentFooter);
			commentFooterAdded = true;
		}
	}

	public void removeCommentFooter() {
		if (commentFooterAdded) {
			commentList.removeFooterView(commentFooter);
			commentFooterAdded = false;
		}

	}

	// Stores the text and marks it pending before posting; the flag clears only on success, so a
	// failed post stays queued for the ACCOUNT_STATE broadcast to retry. Success broadcasts
	// add.comment.success, which this service receives and answers with a delayed reload.
	private void postComment(final String comment) {
		noDataText.setText("");
		pendingComment = comment;
		commentPending = true;

		NetworkUtils.showMessage(appContext, "Waiting, Your comments is being post");
		new WorkerThread(appContext) {
			boolean success = false;

			@Override
			protected void doWork() {
				success = subscriptionManager.addComment(getCurrentVideo().getVideoId(), comment);
			}

			@Override
			protected void onFinished() {
				super.onFinished();

				if (success) {
					commentPending = false;
					appContext.sendBroadcast(new Intent("wotube.intent.add.comment.success"));

					NetworkUtils.showMessage(appContext, "Add comment successed");
				} else {
					NetworkUtils.showMessage(appContext, "Add comment failed");
				}

			}

		}.start();
	}

	// The one-second delay is message 4, handled by UiHandler with reloadComments.
	public void requestCommentReload() {
		uiHandler.sendEmptyMessageDelayed(4, 1000);
	}

	// Forces the soft keyboard open before the dialog shows and hides it on Cancel using the
	// input's window token; Add trims the text and posts it, empty text included.
	private void showCommentDialog() {
		final InputMethodManager inputManager = (InputMethodManager) appContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(appContext, android.R.style.Theme_Holo_Light_Dialog));
		// set title
		builder.setTitle("Write comment");

		// create comment view
		final EditText input = new EditText(new ContextThemeWrapper(appContext, R.style.editTextStyle));
		input.requestFocus();
		input.setTextColor(Color.BLACK);
		input.setPadding(30, 30, 30, 30);
		builder.setView(input);

		// add button
		builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String comment = input.getText().toString().trim();

				// add comment
				postComment(comment);
			}
		});

		// cancel button
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
				commentPending = false;
			}
		});

		// show dialog
		final AlertDialog alert = builder.create();

		// ADJUST_RESIZE lets the dialog shrink above the keyboard, and the system alert type is
		// needed to show a dialog from this service.
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
	}

	private ListView playingList;
	private VideoListAdapter playingAdapter;
	private View playingLoading;

	// Rows of this list match playlist positions one to one, so a tap plays that index directly.
	private void bindPlayingViews(View view) {
		playingLoading = view.findViewById(R.id.layoutLoadingPlaying);
		playingLoading.setVisibility(View.GONE);
		playingList = (ListView) view.findViewById(R.id.listViewPlaying);

		playingAdapter = new VideoListAdapter(appContext);

		playingList.setAdapter(playingAdapter);
		playingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playIndex(position);

			}
		});

	}

	// Hands the whole playlist to the adapter and scrolls to the playing row.
	public void showPlaying(ArrayList<PopupVideoYoutube> video, int position) {

		playingAdapter.setVideos(video);

		playingList.setSelection(position);

	}

	// Marks the activity as not running and collapses the overlay to the small window.
	@Override
	public void onHardwareResume() {
		floatingPrefs.setActivityRunning(false);
		floatingPrefs.setFloatStatus(minFloatMode);
		expanded = false;
		updateLayout();
	}

	// -------------------------------------------------------------------------
	// -------- STREAM PLAYER FLOATING ----
	// -------------------------------------------------------------------------

	private ImageView youtubeLogo;
	private SeekBar progressSeek;
	private TextView currentTimeText;
	private TextView durationText;
	private Button addToButton;
	private Button shareButton;
	private Button shuffleButton;
	private Button repeatButton;
	private Button prevButton;
	private Button playPauseButton;
	private Button nextButton;
	private Button qualityButton;
	private Button voiceButton;
	private SeekBar volumeSeek;
	private Button settingButton;
	private TextView songNameText;
	private SurfaceHolder surfaceHolder;
	private RelativeLayout surfaceContainer;
	private SurfaceView surfaceView;
	private ProgressBar loadingBar;
	private AudioManager audioManager;

	// Binds the player controls and routes their clicks and seek bar changes to this service.
	private void bindPlayerViews(View v) {
		loadingBar = (ProgressBar) v.findViewById(R.id.activity_stream_pbLoading);
		loadingBar.setVisibility(View.GONE);
		songNameText = (TextView) v.findViewById(R.id.tvSongName);

		// Orientation other than portrait or landscape leaves the field unchanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			landscape = false;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
		}

		progressSeek = (SeekBar) v.findViewById(R.id.skProgress);
		currentTimeText = (TextView) v.findViewById(R.id.tvNowDuration);
		durationText = (TextView) v.findViewById(R.id.tvDuration);

		addToButton = (Button) v.findViewById(R.id.btnAddto);
		shareButton = (Button) v.findViewById(R.id.btnShare);
		shuffleButton = (Button) v.findViewById(R.id.btnShuffle);
		repeatButton = (Button) v.findViewById(R.id.btnRepeat);
		prevButton = (Button) v.findViewById(R.id.btnPrev);
		playPauseButton = (Button) v.findViewById(R.id.btnPlayPause);
		nextButton = (Button) v.findViewById(R.id.btnNext);
		settingButton = (Button) v.findViewById(R.id.btnSetting);
		voiceButton = (Button) v.findViewById(R.id.btnVoice);
		volumeSeek = (SeekBar) v.findViewById(R.id.skVoice);
		settingButton.setOnClickListener(this);
		progressSeek.setOnSeekBarChangeListener(this);
		volumeSeek.setOnSeekBarChangeListener(this);

		qualityButton = (Button) v.findViewById(R.id.btnQuality);

		addToButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		shuffleButton.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		qualityButton.setOnClickListener(this);
		surfaceView.setOnClickListener(this);

	}

	// Kept by hand in playerState rather than read from MediaPlayer: IDLE after creation, PREPARED
	// in onPrepared, STARTED or PAUSED from start, pause and seek completion, END after release,
	// ERROR from onError.
	public static enum PlayerState {
		IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR;
	}

	// List being played, set by SET_LIST or a related-list tap; currentIndex indexes into it, and
	// it may be the related adapter's own list object.
	public ArrayList<PopupVideoYoutube> playlist;

	public ArrayList<PopupVideoYoutube> getPlaylist() {
		return playlist;
	}

	public void setPlaylist(ArrayList<PopupVideoYoutube> playlist) {
		this.playlist = playlist;
	}

	public void setCurrentIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	// Current URL-lookup thread; playVideo and stopPlayback interrupt it so a late result from an
	// older video is dropped.
	private Thread loadThread;

	// Releases the previous player, builds a new one on the surface and picks the source: a stored
	// video whose file exists with height flag 1 plays from disk; otherwise the URL from
	// getStreamUrl streams; an empty URL hands over to resolveAndPlay, which later calls back
	// here. Listeners are attached after prepareAsync, and every exception is only printed.
	private void playVideo(PopupVideoYoutube video) {
		if (loadThread != null) {
			loadThread.interrupt();
		}

		releasePlayer();
		updateNotification();
		updateQualityColor();
		surfaceHolder = surfaceView.getHolder();
		// The holder callback lets surfaceCreated attach a recreated surface to the current
		// player.
		surfaceHolder.addCallback(this);
		mediaPlayer = new MediaPlayer();

		// A fresh player starts in IDLE; onPrepared moves it to PREPARED.
		playerState = PlayerState.IDLE;
		mediaPlayer.setLooping(false);
		if (surfaceHolder != null) {
			try {
				mediaPlayer.setDisplay(surfaceHolder);
			} catch (Exception ev) {

			}
		}
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			FavoriteManager videoDb = new FavoriteManager(getApplicationContext());
			// A null result means the video was never stored, so there can be no cached file and
			// the stream path is used.
			PopupVideoYoutube cached = videoDb.getVideo(video.getVideoId());

			if (cached == null) {

				String videoPath = getStreamUrl(video);

				if (TextUtils.isEmpty(videoPath)) {
					this.resolveAndPlay(video);
				} else {
					mediaPlayer.setDataSource(this, Uri.parse(videoPath));

					mediaPlayer.prepareAsync();

					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnBufferingUpdateListener(this);
					mediaPlayer.setOnPreparedListener(this);
					mediaPlayer.setOnErrorListener(this);
					mediaPlayer.setOnInfoListener(this);
					mediaPlayer.setOnSeekCompleteListener(this);
					mediaPlayer.setOnVideoSizeChangedListener(this);

				}

			} else {
				// Cached files live at baseDirectory plus the video id plus ".mp4", the same rule
				// used by the menus and the adapter.
				localFilePath = DownloadPaths.baseDirectory + cached.getVideoId() + ".mp4";

				File f = new File(localFilePath);
				// A file counts as cached only when it exists and the stored record's getHeight is
				// 1; a file with another flag value is streamed instead.
				if (f.exists() && cached.getHeight() == 1) {

					// Any running download is stopped and the buffer set to 100 percent, since the
					// whole file is already on disk.
					stopDownload();
					setBufferPercent(100);

					mediaPlayer.setDataSource(localFilePath);
					mediaPlayer.prepareAsync();
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnBufferingUpdateListener(this);
					mediaPlayer.setOnPreparedListener(this);
					mediaPlayer.setOnErrorListener(this);
					mediaPlayer.setOnInfoListener(this);
					mediaPlayer.setOnSeekCompleteListener(this);
					mediaPlayer.setOnVideoSizeChangedListener(this);
					// resumeBuffered makes startPlayback broadcast buffer.100 once after the
					// cached file starts.
					resumeBuffered = true;

				} else {
					String videoPath = getStreamUrl(video);

					if (TextUtils.isEmpty(videoPath)) {
						this.resolveAndPlay(video);
					} else {
						mediaPlayer.setDataSource(this, Uri.parse(videoPath));
						mediaPlayer.prepareAsync();

						mediaPlayer.setOnCompletionListener(this);
						mediaPlayer.setOnBufferingUpdateListener(this);
						mediaPlayer.setOnPreparedListener(this);
						mediaPlayer.setOnErrorListener(this);
						mediaPlayer.setOnInfoListener(this);
						mediaPlayer.setOnSeekCompleteListener(this);
						mediaPlayer.setOnVideoSizeChangedListener(this);

					}

				}

			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Stops the progress ticks before releasing; state becomes END only when there was a player to
	// release.
	public void releasePlayer() {
		stopProgressUpdates();
		if (mediaPlayer != null) {

			mediaPlayer.release();
			mediaPlayer = null;
			playerState = PlayerState.END;
		}
	}

	// Stops the cache download and any URL lookup as well as the player, so nothing keeps loading
	// after playback ends.
	public void stopPlayback() {

		stopDownload();
		if (loadThread != null) {
			loadThread.interrupt();
		}
		releasePlayer();
	}

	private Handler progressHandler = new Handler();

	// One-second self-rescheduling tick: it stops the service when stopRequested is set, otherwise
	// updates only in STARTED with progressRunning true; any other state ends the chain. The first
	// tick whose position lies between 200 and 1200 ms removes the black cover and the spinner,
	// for example at 650 ms.
	private void scheduleProgressUpdate() {
		progressHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (stopRequested) {
					stopSelf();
				} else if (getPlayerState() == PlayerState.STARTED) {
					if (progressRunning) {
						lastPosition = getCurrentPosition();
						if (lastPosition > 200 && lastPosition < 1200) {

							hideBlackView();
							loadingHidden = true;
							loadingBar.setVisibility(View.GONE);
						}
						// The next tick is posted before the UI update, so the chain continues
						// even while the labels are redrawn.
						scheduleProgressUpdate();
						updateProgress();
					}

				}

			}

		}, 1000);

	}

	// progressRunning marks a live tick chain; stopRequested makes the next tick stop the service;
	// lastPosition is the position restored after prepare.
	private boolean progressRunning = false;
	private boolean stopRequested = false;
	private int lastPosition = 0;

	private boolean resumeBuffered = false;

	// The guard keeps a second chain from starting alongside a running one.
	private void startProgressUpdates() {
		if (!progressRunning) {
			progressRunning = true;
			scheduleProgressUpdate();

		}
	}

	// Passing null removes every pending tick from progressHandler, not just the latest.
	private void stopProgressUpdates() {
		progressHandler.removeCallbacksAndMessages(null);
		progressRunning = false;

	}

	private PlayerState playerState = PlayerState.END;

	public PlayerState getPlayerState() {
		return playerState;
	}

	// Ignored unless the player is prepared, started or paused. The position is stored in
	// lastPosition and the seek runs on a separate thread that also stops the ticks;
	// onSeekComplete then sets STARTED and restarts them.
	public void seekTo(final int pos) {
		if (mediaPlayer != null) {
			if (isPlayable()) {
				lastPosition = pos;
				Thread seekThread = new Thread(new Runnable() {

					@Override
					public void run() {
						mediaPlayer.seekTo(pos);
						stopProgressUpdates();

					}
				});
				seekThread.start();

			}

		}

	}

	// Returns -1 when there is no player or it is not in a state with a known duration.
	public int getDuration() {
		int duration = -1;
		if (mediaPlayer != null) {
			if (playerState == PlayerState.PAUSED || playerState == PlayerState.PREPARED
					|| playerState == PlayerState.STARTED) {
				duration = mediaPlayer.getDuration();

			}

		}

		return duration;
	}

	// Returns 0 outside PAUSED and STARTED or when the player throws, so callers can use it
	// without checks.
	public int getCurrentPosition() {
		int position = 0;
		if (mediaPlayer != null) {
			if (playerState == PlayerState.PAUSED || playerState == PlayerState.STARTED) {
				try {
					position = mediaPlayer.getCurrentPosition();
				} catch (Exception e) {

				}
			}

		}
		return position;
	}

	// The three states in which MediaPlayer accepts start, pause, seek and duration queries in
	// this class.
	public boolean isPlayable() {
		return playerState == PlayerState.PAUSED || playerState == PlayerState.PREPARED
				|| playerState == PlayerState.STARTED;
	}

	// The broadcast returns to actionReceiver, which calls togglePlayback and starts the player; a
	// nonzero lastPosition, such as one kept from before a restart, is then restored.
	private void notifyReadyAndSeek() {
		sendBroadcast(new Intent("action.media.ready"));

		if (lastPosition > 0) {
			mediaPlayer.seekTo(lastPosition);
		}

	}

	// Resets the title, both time labels, the seek bar and the play icon for a newly chosen item.
	private void resetPlayerUi() {
		songNameText.setText(String.valueOf(getCurrentVideo().getTitle()));

		currentTimeText.setText("00:00");
		durationText.setText("00:00");
		progressSeek.setProgress(0);
		playPauseButton.setBackgroundResource(R.drawable.video_icon_selector_play);

	}

	// Clears pausedByScreen, then starts the player on a worker thread only if it is not already
	// playing; state becomes STARTED and ticks begin in either case, and true is returned whenever
	// the player was playable.
	public boolean startPlayback() {
		pausedByScreen = false;

		boolean started = false;
		if (mediaPlayer != null) {
			if (isPlayable()) {
				if (!mediaPlayer.isPlaying()) {
					Thread startThread = new Thread(new Runnable() {

						@Override
						public void run() {

							mediaPlayer.start();

							sendBroadcast(new Intent("action.media.controller.ui.reloaded"));

							if (resumeBuffered) {

								sendBroadcast(new Intent("action.buffer.100"));
								resumeBuffered = false;
							}

						}
					});

					startThread.start();

				}

				playerState = PlayerState.STARTED;
				startProgressUpdates();
				updateNotification();
				started = true;
			}
		}

		return started;

	}

	// Always stops the tick chain, but pauses only from STARTED; state becomes PAUSED before the
	// worker thread calls pause, so it is already PAUSED when this returns.
	public boolean pausePlayback() {
		stopProgressUpdates();

		boolean paused = false;
		if (playerState == PlayerState.STARTED && mediaPlayer != null) {

			playerState = PlayerState.PAUSED;

			Thread pauseThread = new Thread(new Runnable() {

				@Override
				public void run() {
					mediaPlayer.pause();

					sendBroadcast(new Intent("action.media.controller.ui.reloaded"));
				}
			});

			pauseThread.start();
			updateNotification();

			paused = true;
		}
		return paused;
	}

	private boolean landscapeAtStart = false;

	// Does nothing unless the player is playable; a PAUSED player only gets the paused UI, any
	// other playable state is started.
	private void togglePlayback() {
		if (isPlayable()) {
			if (getPlayerState() == PlayerState.PAUSED) {

				onPlayPaused();
			} else {

				onPlayStarted();
			}

		}
	}

	// Starts playback and refreshes the controls: the seek bar's max is the duration in
	// milliseconds and the label shows seconds, so 185000 ms gives formatDuration(185). With
	// download setting 1 the stored buffer percent is redrawn.
	protected void onPlayStarted() {

		if (isPlayable()) {
			startPlayback();

			durationMs = getDuration();
			if (loadingHidden) {
				loadingBar.setVisibility(View.GONE);
			}
			playPauseButton.setBackgroundResource(R.drawable.video_icon_selector_playpause);
			progressSeek.setMax(durationMs);
			durationText.setText(TimeUtils.formatDuration(durationMs / 1000));
			if (SessionPreferences.getDownload(getApplicationContext()) == 1) {
				updateBuffer(bufferPercent);
			}

		}

	}

	// Pausing shows the loading spinner along with the play icon.
	protected void onPlayPaused() {
		if (isPlayable()) {
			pausePlayback();
			loadingBar.setVisibility(View.VISIBLE);
			playPauseButton.setBackgroundResource(R.drawable.video_icon_selector_play);

		}

	}

	// The time label shows whole seconds while the seek bar uses milliseconds, matching the max
	// set in onPlayStarted.
	private void updateProgress() {

		if (mediaPlayer != null) {
			if (isPlayable()) {

				currentTimeText.setText(TimeUtils.formatDuration(getCurrentPosition() / 1000));
				progressSeek.setProgress(getCurrentPosition());

			}
		}

	}

	// Secondary progress is duration times percent over 100 in milliseconds, for example 200000 ms
	// at 40 percent gives 80000; the int product overflows for durations above about 21474836 ms.
	private void updateBuffer(int percent) {
		int secondaryProgress = durationMs * percent / 100;
		progressSeek.setSecondaryProgress(secondaryProgress);

	}

	// Set once the first tick hides the spinner; onPlayStarted keeps the spinner hidden on later
	// resumes.
	private boolean loadingHidden = false;

	// Central track switch. The index wraps, so with 5 items 5 becomes 0 and -1 becomes 4. It
	// stops any download, resets the error flag and buffer, records the index, stores the video
	// and checks its booked state in the background, refreshes all panels, resets position and
	// state to IDLE, then calls playVideo.
	public void playIndex(int index) {

		loadingHidden = false;
		stopDownload();
		sendBroadcast(new Intent("action.play.at.position"));

		hasError = false;
		setBufferPercent(0);

		ArrayList<PopupVideoYoutube> items = getPlaylist();

		// Callers check for a non-empty list first; with a null or empty list no wrapping happens
		// and the get below throws.
		if (items != null && items.size() > 0) {
			if (index >= items.size()) {
				index = 0;
			} else if (index < 0) {
				index = items.size() - 1;
			}
		}

		this.sendBroadcast(new Intent("action.media.waiting.for.loading"));

		setCurrentIndex(index);
		this.currentIndex = index;

		loadingBar.setVisibility(View.VISIBLE);
		currentVideo = getPlaylist().get(index);
		if (currentVideo != null) {
			cacheVideo(currentVideo);
			checkBooked(currentVideo);
		}

		refreshPlayerUi();
		stopProgressUpdates();
		// Zeroing lastPosition keeps notifyReadyAndSeek from seeking the new item to the old
		// item's position.
		lastPosition = 0;

		playerState = PlayerState.IDLE;

		sendBroadcast(new Intent("action.media.video.changed"));
		playVideo(getCurrentVideo());

	}

	// Starts all per-video loads: info, related videos, the playing list and comments; it also
	// resets the player UI and shows the logo for four seconds.
	private void refreshPlayerUi() {
		loadingBar.setVisibility(View.VISIBLE);
		loadVideoInfo();
		loadRelatedVideos();
		showPlaying(getPlaylist(), currentIndex);
		loadComments();
		resetPlayerUi();
		showLogoTemporarily();
		// In landscape the bars hide after hideDelayMs; in portrait the pending hide is removed so
		// they stay.
		if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessageDelayed(1, hideDelayMs);
		} else {
			uiHandler.removeMessages(1);
		}

	}

	private int currentIndex = 0;
	private int durationMs = 0;

	// With shuffle a uniformly random index is played, which may be the current one; otherwise the
	// previous index, wrapping to the last item.
	public void playPrevious() {

		if (getPlaylist() != null) {
			if (getPlaylist().size() > 0) {
				if (shuffleEnabled) {
					int randomIndex = randomIndex(0, getPlaylist().size() - 1);
					playIndex(randomIndex);

				} else {
					playIndex(currentIndex - 1);

				}
			}
		}

	}

	public void playNext() {
		if (getPlaylist() != null) {
			if (getPlaylist().size() > 0) {
				if (shuffleEnabled) {
					int randomIndex = randomIndex(0, getPlaylist().size() - 1);
					playIndex(randomIndex);

				} else {
					playIndex(currentIndex + 1);

				}

			}

		}
	}

	// Inclusive range: (0, 4) gives nextInt(5), so 0 to 4 are all possible.
	public int randomIndex(int min, int max) {
		Random rand = new Random();

		int randomNum = rand.nextInt((max - min) + 1) + min;
		return randomNum;
	}

	public void clearNotification() {
		if (notificationController != null) {
			notificationController.cancelNotification();
		}
	}

	// Same call as updateNotification with the third argument true; updateNotification uses it
	// while pausedByScreen is set.
	public void updateNotificationPlaying() {
		if (getPlayerState() == PlayerState.STARTED) {

			notificationController.showNotification(getCurrentVideo(), true, true);
		} else {

			notificationController.showNotification(getCurrentVideo(), false, true);
		}
	}

	// Nothing is shown while the services flag is off, so hideFloating's cleared flag keeps a late
	// update from bringing the notification back.
	public void updateNotification() {
		if (floatingPrefs.isServicesEnabled()) {
			if (!pausedByScreen) {

				if (getPlayerState() == PlayerState.STARTED) {
					notificationController.showNotification(getCurrentVideo(), true, false);
				} else {

					notificationController.showNotification(getCurrentVideo(), false, false);
				}
			} else {
				updateNotificationPlaying();
			}

		}

	}

	// Null for a null or empty list; otherwise the entry at currentIndex, which playIndex keeps in
	// range.
	public PopupVideoYoutube getCurrentVideo() {
		PopupVideoYoutube video = null;
		if (playlist != null) {
			if (playlist.size() > 0)
				video = playlist.get(currentIndex);
		}
		return video;
	}

	// Chooses between two fields: auto quality prefers getMimeType when it contains "http" and
	// falls back to getStreamUrl; manual quality prefers getStreamUrl when it contains "http" and
	// falls back to getMimeType. A null video gives "".
	private String getStreamUrl(PopupVideoYoutube video) {

		String url = "";
		String localFilePath = "";

		if (video != null) {

			if (TextUtils.isEmpty(localFilePath)) {

				if (isAutoQuality()) {
					if (!TextUtils.isEmpty(video.getMimeType())) {
						if (video.getMimeType().contains("http")) {
							url = video.getMimeType();
						} else {
							url = video.getStreamUrl();
						}
					} else {
						url = video.getStreamUrl();
					}
				} else {
					if (!TextUtils.isEmpty(video.getStreamUrl())) {
						if (video.getStreamUrl().contains("http")) {
							url = video.getStreamUrl();
						} else {
							url = video.getMimeType();
						}
					} else {
						url = video.getMimeType();
					}
				}

			}

		}

		return url;
	}

	// Looks up stream URLs in the background with VideoUtils.hasStreamUrls; the code after it
	// reads the video's URL fields as filled by that call. A value in getMimeType without
	// "signature" leads to a second lookup in loadStreamUrl; otherwise playVideo is posted to the
	// main thread and a cache download may start. No result reports an error and broadcasts
	// cant.find.link.
	private void resolveAndPlay(final PopupVideoYoutube video) {
		sendBroadcast(new Intent("action.media.waiting.for.loading"));
		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {

				boolean found = VideoUtils.hasStreamUrls(getApplicationContext(), video);
				// The interrupt flag is set by playVideo or stopPlayback choosing another path
				// while the lookup ran.
				if (Thread.currentThread().isInterrupted()) {
					return; // another video was chosen meanwhile
				}
				if (found) {
					// Clearing the shared reference leaves later playVideo and stopPlayback calls
					// with no thread to interrupt.
					if (loadThread != null && !loadThread.isInterrupted()) {
						loadThread = null;

					}
					if (!TextUtils.isEmpty(video.getMimeType())) {
						if (!video.getMimeType().contains("signature")) {

							loadStreamUrl(video);
						} else {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									playVideo(video);
								}
							});

							downloadIfAllowed(video);

						}

					} else {

						loadStreamUrl(video);
					}
				} else {

					if (loadThread != null && !loadThread.isInterrupted()) {
						loadThread = null;
						// Passes -10 as the extra code; onError sets ERROR, stops ticks and
						// broadcasts the error hint, and hasError then keeps onCompletion from
						// advancing.
						onError(mediaPlayer, 0, -10);
					}
					sendBroadcast(new Intent("action.cant.find.link"));
				}

			}

		});
		loadThread.start();

	}

	// Second lookup for the same video; both success branches post playVideo to the main thread,
	// and only the branch with "signature" or an empty field also starts a cache download. Unlike
	// resolveAndPlay it does not check for interruption.
	private void loadStreamUrl(final PopupVideoYoutube video) {

		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {

				if (VideoUtils.hasStreamUrls(getApplicationContext(), video)) {
					if (loadThread != null && !loadThread.isInterrupted()) {
						loadThread = null;

					}
					if (!TextUtils.isEmpty(video.getMimeType()) && !video.getMimeType().contains("signature")) {
						// still unsigned after this second lookup: play it as it is, not look it up again
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								playVideo(video);
							}
						});
					} else {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								playVideo(video);
							}
						});

						downloadIfAllowed(video);

					}

				} else {

					if (loadThread != null && !loadThread.isInterrupted()) {
						loadThread = null;
						onError(mediaPlayer, 0, -10);
					}
					sendBroadcast(new Intent("action.cant.find.link"));

				}

			}

		});
		loadThread.start();

	}

	public boolean isAutoQuality() {
		return autoQuality;
	}

	// stopRequested also makes any pending progress tick call stopSelf.
	public void stopAndExit() {

		stopRequested = true;
		releasePlayer();
		stopSelf();

	}

	public boolean isShuffle() {
		return shuffleEnabled;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffleEnabled = shuffle;
	}

	// Runs from onPrepared: a video not yet stored is saved before being added to history, a
	// stored one is added as stored; either way listeners get UPDATE_HISTORY.
	private void recordHistory() {

		Thread historyThread = new Thread(new Runnable() {
			@Override
			public void run() {

				FavoriteManager videoDb = new FavoriteManager(getApplicationContext());
				PopupVideoYoutube video = getCurrentVideo();
				if (video != null) {
					PopupVideoYoutube stored = videoDb.getVideo(video.getVideoId());
					if (stored == null) {
						videoDb.saveVideo(video);
						videoDb.addToHistory(video);

						sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));

					} else {

						videoDb.addToHistory(stored);
						sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));

					}
				}

			}
		});
		historyThread.start();
	}

	// Stores the video on first play so later lookups such as checkBooked and the cached-file test
	// find a record.
	private void cacheVideo(final PopupVideoYoutube video) {

		Thread cacheThread = new Thread(new Runnable() {
			@Override
			public void run() {
				FavoriteManager videoDb = new FavoriteManager(getApplicationContext());
				PopupVideoYoutube stored = videoDb.getVideo(video.getVideoId());
				if (stored == null) {
					videoDb.saveVideo(video);

				}

			}
		});

		cacheThread.start();
	}

	// Stored quality above 0 broadcasts booked on; 0 or no record broadcasts off; a negative value
	// broadcasts nothing.
	private void checkBooked(final PopupVideoYoutube video) {

		Thread checkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				FavoriteManager videoDb = new FavoriteManager(getApplicationContext());
				PopupVideoYoutube stored = videoDb.getVideo(video.getVideoId());
				if (stored != null) {
					if (stored.getQuality() == 0) {
						sendBroadcast(new Intent("action.booked.video.off"));

					} else if (stored.getQuality() > 0) {
						sendBroadcast(new Intent("action.booked.video.on"));
					}
				} else {
					sendBroadcast(new Intent("action.booked.video.off"));
				}

			}
		});

		checkThread.start();
	}

	// Writes download value 1 for the video, which later counts as cached when the file also
	// exists.
	public void markVideo(final PopupVideoYoutube video, final Context context) {

		Thread markThread = new Thread(new Runnable() {
			@Override
			public void run() {

				if (video != null) {

					FavoriteManager videoDb = new FavoriteManager(context);
					videoDb.updateDownload(video, 1);

				}
			}
		});
		markThread.start();

	}

	// Needs both a connected network and download setting 1; the shared VideoDownloader instance
	// performs the download.
	private void downloadIfAllowed(PopupVideoYoutube video) {

		if (isNetworkConnected(getApplicationContext())) {

			int download = SessionPreferences.getDownload(getApplicationContext());
			if (download == 1) {

				downloadManager = VideoDownloader.getInstance(getApplicationContext());

				downloadManager.startDownload(video);

			}

		}

	}

	// True as soon as any network reports CONNECTED; no connectivity service or no networks gives
	// false.
	public static boolean isNetworkConnected(Context context) {
		boolean connected = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						connected = true;
						return true;
					}
				}
			}
		}
		return connected;
	}

	// Tells the shared downloader instance to stop by clearing its running flag.
	private void stopDownload() {
		downloadManager = VideoDownloader.getInstance(getApplicationContext());

		downloadManager.setRunning(false);

	}

	// Last cached-file path built by playVideo, isCachedPlayable or the settings click.
	private String localFilePath = "";

	// Refused when the current item plays from a cached file. Otherwise autoQuality flips, the
	// button is recoloured and the item restarts so getStreamUrl prefers the other field, with
	// seekTo asked for the saved position.
	private void toggleQuality() {

		if (isCachedPlayable()) {
			Toast.makeText(this, "Can't change quality", Toast.LENGTH_SHORT).show();

		} else {

			if (autoQuality) {
				autoQuality = false;
				qualityButton.setTextColor(getResources().getColor(R.color.white_black));

				int localPos = getCurrentPosition();
				playVideo(getCurrentVideo());
				seekTo(localPos);

			} else {
				autoQuality = true;
				qualityButton.setTextColor(getResources().getColor(R.color.white));

				int localPos = getCurrentPosition();
				playVideo(getCurrentVideo());
				seekTo(localPos);

			}

		}

	}

	private void updateQualityColor() {
		if (autoQuality) {
			qualityButton.setTextColor(getResources().getColor(R.color.white));

		} else {
			qualityButton.setTextColor(getResources().getColor(R.color.white_black));

		}
	}

	// Same cached test as playVideo: a stored record with height flag 1 and an existing file; it
	// also refreshes localFilePath as a side effect.
	private boolean isCachedPlayable() {
		boolean playable = false;
		PopupVideoYoutube currentVideo = getCurrentVideo();
		if (currentVideo != null) {
			PopupVideoYoutube cached = videoDb.getVideo(currentVideo.getVideoId());
			if (cached == null) {
				return false;
			}
			Log.i("PlayerLog", "-----------------0 : " + cached.getTitle());
			localFilePath = DownloadPaths.baseDirectory + cached.getVideoId() + ".mp4";

			File f = new File(localFilePath);
			if (f.exists() && cached.getHeight() == 1) {

				playable = true;
				Log.i("PlayerLog", "-----------------1");

			} else {
				playable = false;

				Log.i("PlayerLog", "-----------------2");

			}

		} else {
			playable = false;
			Log.i("PlayerLog", "-----------------3");
		}

		return playable;
	}

	private boolean autoQuality = true;

	// The broadcast lets other screens show the shuffle state; playNext and playPrevious read
	// shuffleEnabled.
	private void enableShuffle() {

		shuffleEnabled = true;
		sendBroadcast(new Intent("action.media.shuffle.on"));

		setShuffle(shuffleEnabled);
		shuffleButton.setBackgroundResource(R.drawable.video_icon_shuffle_focused);

	}

	private void disableShuffle() {
		shuffleEnabled = false;
		sendBroadcast(new Intent("action.media.shuffle.off"));

		setShuffle(shuffleEnabled);
		shuffleButton.setBackgroundResource(R.drawable.video_icon_selector_shuffle);

	}

	public void setBufferPercent(int bufferPercent) {
		this.bufferPercent = bufferPercent;
	}

	private int bufferPercent = 0;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	// Attaches a newly created surface to the current player, if there is one.
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private boolean shuffleEnabled = false;

	// Writes the volume bar to the music stream on every change, including the programmatic
	// setProgress calls from initialize and INTENT_VOLUME_CHANGE; level 0 switches to the muted
	// icon.
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		switch (seekBar.getId()) {

		case R.id.skVoice:
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			if (progress == 0) {
				voiceButton.setBackgroundResource(R.drawable.video_icon_volume_off_normal);

			} else {
				voiceButton.setBackgroundResource(R.drawable.video_icon_volume_on_normal);

			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {

		default:
			break;
		}
	}

	// The player seeks only on release, not while the thumb is dragged; the spinner stays until
	// the seek completes and ticks resume.
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.skProgress:

			currentTimeText.setText(TimeUtils.formatDuration(seekBar.getProgress() / 1000));

			seekTo(seekBar.getProgress());
			progressSeek.setProgress(seekBar.getProgress());
			loadingBar.setVisibility(View.VISIBLE);

			break;

		default:
			break;
		}

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

		// Covers a player whose onPrepared saw a video height of 0: once a size arrives while
		// still PREPARED, the ready broadcast and position restore run.
		if (playerState == PlayerState.PREPARED) {
			notifyReadyAndSeek();
		}

	}

	// Completes both user seeks and the restore in notifyReadyAndSeek; STARTED is set before the
	// ticks restart.
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		sendBroadcast(new Intent("action.media.ready"));
		playerState = PlayerState.STARTED;
		startProgressUpdates();

	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		// Buffering start and end are relayed as waiting and ready broadcasts, and the ready one
		// also runs togglePlayback.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			sendBroadcast(new Intent("action.media.waiting.for.loading"));

		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			sendBroadcast(new Intent("action.media.ready"));
		}

		return true;
	}

	private boolean hasError = false;

	// Returning false makes MediaPlayer call onCompletion as well; hasError makes that call do
	// nothing.
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		hasError = true;
		playerState = PlayerState.ERROR;
		stopProgressUpdates();
		sendBroadcast(new Intent("action.show.error.hint"));

		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		// Prepared moves state to PREPARED and records history; with a known video height the
		// ready broadcast goes out at once, otherwise onVideoSizeChanged sends it.
		playerState = PlayerState.PREPARED;

		recordHistory();

		if (mediaPlayer.getVideoHeight() > 0) {
			notifyReadyAndSeek();
		}

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

		// Only 1 to 100 is relayed; the receiver applies it only with download setting 0.
		if (percent > 0 && percent <= 100) {
			Intent bufferIntent = new Intent("action.media.buffering.updated");
			bufferIntent.putExtra("percent", percent);
			sendBroadcast(bufferIntent);
		}

	}

	private boolean logoShown = false;

	// Repeat 1 replays the same index; repeat 0 without shuffle stops at the last item; otherwise
	// completion is broadcast and playNext advances, wrapping through playIndex, so repeat 2 at
	// index 4 of 5 plays index 0.
	@Override
	public void onCompletion(MediaPlayer mp) {

		// Setting STARTED keeps isPlayable true so the stop case can still pause through
		// onPlayPaused.
		playerState = PlayerState.STARTED;
		if (!hasError) {
			int repeat = SessionPreferences.getRepeat(getApplicationContext());
			if (repeat == 1) {
				playIndex(currentIndex);
			} else if (repeat == 0 && !shuffleEnabled && currentIndex >= getPlaylist().size() - 1) {
				onPlayPaused();
			} else {
				sendBroadcast(new Intent("action.media.completed"));
				playNext();
			}

		}

	}

	// Single click handler for the player controls, the info buttons, the logo and the comment
	// header button, told apart by view id.
	@Override
	public void onClick(View v) {
		PopupVideoYoutube video;
		switch (v.getId()) {

		case R.id.btnAddto:

			video = getCurrentVideo();
			if (video != null) {
				showAddToPlaylist(video);
			}

			break;
		case R.id.btnShare:
			expanded = false;
			updateLayout();
			video = getCurrentVideo();
			if (video != null) {
				AppUtils.openUrl(this, "https://www.youtube.com/watch?v=" + video.getVideoId());

			}

			break;

		case R.id.btnSetting:

			video = getCurrentVideo();
			if (video != null) {
				// The cached menu with its delete entry appears only with download setting 1 and a
				// cached file; every other case gets the plain menu.
				int download = SessionPreferences.getDownload(this);
				if (download == 1) {

					PopupVideoYoutube local = videoDb.getVideo(video.getVideoId());
					if (local != null) {
						localFilePath = baseDirectory + video.getVideoId() + ".mp4";
						File f = new File(localFilePath);

						if (f.exists() && local.getHeight() == 1) {
							showCachedVideoMenu(video);

						} else {
							showVideoMenu(video);

						}
					} else {
						showVideoMenu(video);
					}

				} else {
					showVideoMenu(video);

				}
			}

			break;

		case R.id.btnPrev:
			playPrevious();

			break;

		case R.id.btnShuffle:

			if (isShuffle()) {
				disableShuffle();
			} else {
				enableShuffle();

			}

			break;

		case R.id.btnRepeat:

			// Repeat cycles 0 to 1 to 2 and back to 0, with a matching icon for each.
			if (SessionPreferences.getRepeat(this) == 0) {
				SessionPreferences.setRepeat(this, 1);
				repeatButton.setBackgroundResource(R.drawable.video_icon_repeat_1_normal);

			} else if (SessionPreferences.getRepeat(this) == 1) {
				SessionPreferences.setRepeat(this, 2);
				repeatButton.setBackgroundResource(R.drawable.video_icon_repeat_all_normal);

			} else if (SessionPreferences.getRepeat(this) == 2) {
				SessionPreferences.setRepeat(this, 0);
				repeatButton.setBackgroundResource(R.drawable.video_icon_repeat_no_normal);

			}

			break;
		case R.id.btnPlayPause:
			togglePlay();
			break;
		case R.id.btnQuality:

			toggleQuality();

			break;
		case R.id.btnNext:
			this.playNext();
			break;
		case R.id.layoutLike:
			// The busy flag is set before the sign-in check, so the sign-in path keeps the like
			// pending for loadVideoInfo to replay.
			if (!likeBusy) {
				likeBusy = true;
				if (accountManager.isSignedIn()) {
					likeVideo(currentVideo);

				} else {

					showSignInDialog();

				}
			}
			break;
		case R.id.layoutDislike:
			if (!dislikeBusy) {
				dislikeBusy = true;
				if (accountManager.isSignedIn()) {
					dislikeVideo(currentVideo);

				} else {

					showSignInDialog();

				}
			}
			break;
		case R.id.btSubscribe:
			if (!subscribeBusy) {
				subscribeBusy = true;
				if (accountManager.isSignedIn()) {
					toggleSubscribe();
				} else {

					showSignInDialog();

				}
			}

			break;
		// Collapses the overlay and hands the current video to the external app.
		case R.id.img_youtube_logo:
			floatingPrefs.setFloatStatus(minFloatMode);
			expanded = false;
			updateLayout();
			openInYoutubeApp();
			break;

		case R.id.btAddComment:
			if (accountManager.isSignedIn()) {
				showCommentDialog();
			} else {
				NetworkUtils.showMessage(appContext, "You must sign in to comment");
				showSignInDialog();
			}
			break;

		default:
			break;
		}
	}

	// Uses the vnd.youtube scheme with the id also put in the VIDEO_ID extra; NEW_TASK is required
	// when starting from a service.
	private void openInYoutubeApp() {
		if (getPlaylist().size() > 0) {
			String videoId = getCurrentVideo().getVideoId();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
			intent.putExtra("VIDEO_ID", videoId);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	// Toggles by the player's real isPlaying rather than playerState; the logo is shown while
	// paused unless the temporary logo is already on screen.
	public void togglePlay() {

		if (mediaPlayer != null) {
			if (isPlayable()) {
				if (mediaPlayer.isPlaying()) {

					this.onPlayPaused();

					if (!logoShown) {
						youtubeLogo.setVisibility(View.VISIBLE);
					}
				} else {
					this.onPlayStarted();

					if (!logoShown) {
						youtubeLogo.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	// Lists the stored playlists by name; a pick adds the video, and New Playlist opens the name
	// dialog.
	private void showAddToPlaylist(final PopupVideoYoutube video) {
		final ArrayList<Playlist> items = playlistManager.getPlaylists();
		String strings[] = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			strings[i] = items.get(i).getName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(appContext, android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle("Add to playlist");
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setItems(strings, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Playlist playlist = items.get(which);

				if (playlist != null) {
					if (video != null) {
						videoDb.addToPlaylist(video, playlist);
					}
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				showNewPlaylistDialog(video);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();

	}

	// Rejects an empty name and a name that already exists; otherwise creates the playlist, adds
	// the video and broadcasts the local playlist refresh.
	private void showNewPlaylistDialog(final PopupVideoYoutube video) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(appContext, android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle("Enter new playlist name");
		final EditText input = new EditText(appContext);
		input.setTextColor(getResources().getColor(R.color.black));
		builder.setView(input);
		input.requestFocus();
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = input.getText().toString().trim();
				if (!TextUtils.isEmpty(name)) {
					Playlist playlist = playlistManager.getPlaylistByName(name);
					if (playlist == null) {
						playlist = new Playlist();
						playlist.setName(name);
						// The id returned by addPlaylist is set on the object before the video is
						// added, so the link uses the new id.
						playlist.setId(playlistManager.addPlaylist(playlist));

						videoDb.addToPlaylist(video, playlist);
						appContext.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));

					} else {
						Toast.makeText(appContext, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(appContext, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
				}

			}

		});

		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();

	}

	// Items by index: 0 playlist, 1 account, 2 favorites, 3 share; 4 is Cancel and falls to the
	// default case, the item dialog closing itself after any pick.
	private void showVideoMenu(final PopupVideoYoutube video) {

		final String strings[] = { "Add to playlist", "Add to Youtube Account", "Add to favorites", "Share this video",
				"Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(appContext, android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(video.getTitle());
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setItems(strings, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddToPlaylist(video);

					break;
				case 1:
					// Unless the app is marked purchased, the overlay collapses before the add
					// request is broadcast.
					if (!SessionPreferences.isPurchased(appContext)) {
						expanded = false;
						updateLayout();
					}
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", video);
					appContext.sendBroadcast(intent);
					break;
				case 2:

					videoDb.addToFavorites(video);

					appContext.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					appContext.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));

					break;

				case 3:
					expanded = false;
					updateLayout();
					AppUtils.openUrl(appContext, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				default:
					break;
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	// Same menu with "Delete cached file" at index 3, which moves share to 4 and Cancel to 5.
	private void showCachedVideoMenu(final PopupVideoYoutube video) {

		final String strings[] = { "Add to playlist", "Add to Youtube Account", "Add to favorites", "Delete cached file",
				"Share this video", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(appContext, android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(video.getTitle());
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setItems(strings, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddToPlaylist(video);

					break;
				case 1:
					if (!SessionPreferences.isPurchased(appContext)) {
						expanded = false;
						updateLayout();
					}
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", video);
					appContext.sendBroadcast(intent);
					break;
				case 2:

					videoDb.addToFavorites(video);

					appContext.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					appContext.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));

					break;

				case 3:
					deleteCachedVideo(video);
					break;
				case 4:
					expanded = false;
					updateLayout();
					AppUtils.openUrl(appContext, "https://www.youtube.com/watch?v=" + video.getVideoId());

					break;

				default:
					break;

				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	// Resets the stored download state, broadcasts a list reload and deletes the file, then shows
	// the toast through uiHandler message 3 because this runs on a worker thread.
	private void deleteCachedVideo(final PopupVideoYoutube video) {
		Thread deleteThread = new Thread(new Runnable() {
			@Override
			public void run() {

				PopupVideoYoutube videoSelected = videoDb.getVideo(video.getVideoId());

				if (video != null) {

					videoDb.resetDownload(videoSelected);

					appContext.sendBroadcast(new Intent("action.reload.playlist"));

					FileUtils.deleteFile(baseDirectory + video.getVideoId() + ".mp4");
					uiHandler.sendEmptyMessage(3);

				}

			}
		});
		deleteThread.start();

	}

	// logoShown stays true for four seconds, during which togglePlay leaves the logo alone;
	// message 2 then hides it.
	private void showLogoTemporarily() {
		logoShown = true;
		youtubeLogo.setVisibility(View.VISIBLE);
		uiHandler.removeMessages(2);
		uiHandler.sendEmptyMessageDelayed(2, 4000);
	}

	private void hideLogo() {
		youtubeLogo.setVisibility(View.GONE);
	}

	private VideoDownloader downloadManager;

	// Inner adapter used by both the related and the playing lists; it reads service state such as
	// cachedVideos, currentTab, currentIndex and expanded, and keeps one dialog field so a new
	// menu first dismisses the previous one.
	public class VideoListAdapter extends BaseVideoAdapter implements View.OnClickListener, DownloadPaths {
		private ArrayList<PopupVideoYoutube> videos;
		private AlertDialog.Builder builder;
		private AlertDialog dialog;
		private ArrayList<Playlist> playlists;
		private int itemIndex = 0;
		private String localFilePath = "";
		private Context context;
		private FavoriteManager videoDb;
		private InputMethodManager inputManager;
		private PlaylistManager playlistManager;

		public VideoListAdapter(Context context) {
			this.context = context;
			videoDb = new FavoriteManager(this.context);
			inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			playlistManager = new PlaylistManager(this.context);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so a fresh adapter shows no rows until setVideos runs.
			return getVideos() == null ? 0 : getVideos().size();
		}

		@Override
		public Object getItem(int position) {
			return getVideos().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected Context getContext() {
			return context;
		}

		@Override
		protected int getLayoutId() {
			return R.layout.video_item_small;
		}

		@Override
		protected BaseVideoAdapter.ItemHolder createViewHolder() {
			return new VideoHolder();
		}

		public ArrayList<PopupVideoYoutube> getVideos() {
			return videos;
		}

		public void setVideos(ArrayList<PopupVideoYoutube> videos) {
			this.videos = videos;
			notifyDataSetChanged();
		}

		/**
		 * Appends only when a list is already set; the appended items share the list that may also
		 * be the playlist.
		 */
		public void addVideos(List<PopupVideoYoutube> list) {
			if (videos != null) {
				videos.addAll(list);
				notifyDataSetChanged();
			}
		}

		// fills the item with data from the locally stored copy of the same video
		private void updateFromLocal(PopupVideoYoutube video) {
			// Every matching entry is copied in turn, so with duplicate ids the last one wins.
			if (cachedVideos != null && cachedVideos.size() > 0) {
				for (int i = 0; i < cachedVideos.size(); i++) {
					PopupVideoYoutube local = cachedVideos.get(i);
					if (local.getVideoId().equals(video.getVideoId())) {
						video.copyFrom(local);
					}
				}
			}
		}

		@Override
		public void onClick(View view) {
			// The tag is the video set on the option button in bindData.
			PopupVideoYoutube video = (PopupVideoYoutube) view.getTag();
			if (SessionPreferences.getDownload(context) == 1) {
				PopupVideoYoutube local = videoDb.getVideo(video.getVideoId());
				if (local != null) {
					localFilePath = baseDirectory + video.getVideoId() + ".mp4";
					if (new File(localFilePath).exists() && local.getHeight() == 1) {
						showCachedVideoMenu(video);
					} else {
						showVideoMenu(video);
					}
				} else {
					showVideoMenu(video);
				}
			} else {
				showVideoMenu(video);
			}
		}

		/**
		 * Same items as the service's menu, but Cancel at index 4 dismisses the dialog explicitly
		 * and any previous dialog is closed before the new one is shown.
		 */
		private void showVideoMenu(final PopupVideoYoutube video) {
			String strings[] = { "Add to playlist", "Add to Youtube Account", "Add to favorites", "Share this video",
					"Cancel" };
			builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
			builder.setTitle(video.getTitle());
			builder.setCancelable(true);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setItems(strings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					switch (which) {
					case 0:
						VideoListAdapter.this.showAddToPlaylist(video);
						break;
					case 1:
						if (!SessionPreferences.isPurchased(context)) {
							expanded = false;
							updateLayout();
						}
						Intent intent = new Intent("wotube.intent.add.video.account");
						intent.putExtra("videoObject", video);
						context.sendBroadcast(intent);
						break;
					case 2:
						videoDb.addToFavorites(video);
						context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
						context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
						break;
					case 3:
						expanded = false;
						updateLayout();
						AppUtils.openUrl(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
						break;
					case 4:
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						break;
					default:
						break;
					}
				}
			});
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}

		private void showCachedVideoMenu(final PopupVideoYoutube video) {
			String strings[] = { "Add to playlist", "Add to Youtube Account", "Add to favorites", "Delete cached file",
					"Share this video", "Cancel" };
			builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
			builder.setTitle(video.getTitle());
			builder.setCancelable(true);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setItems(strings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					switch (which) {
					case 0:
						VideoListAdapter.this.showAddToPlaylist(video);
						break;
					case 1:
						if (!SessionPreferences.isPurchased(context)) {
							expanded = false;
							updateLayout();
						}
						Intent intent = new Intent("wotube.intent.add.video.account");
						intent.putExtra("videoObject", video);
						context.sendBroadcast(intent);
						break;
					case 2:
						videoDb.addToFavorites(video);
						context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
						context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
						break;
					case 3:
						VideoListAdapter.this.deleteCachedVideo(video);
						break;
					case 4:
						expanded = false;
						updateLayout();
						AppUtils.openUrl(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
						break;
					case 5:
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						break;
					default:
						break;
					}
				}
			});
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}

		/**
		 * Same steps as the service's deleteCachedVideo, using the adapter's context for the
		 * broadcast.
		 */
		private void deleteCachedVideo(final PopupVideoYoutube video) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					PopupVideoYoutube videoSelected = videoDb.getVideo(video.getVideoId());
					if (video != null) {
						videoDb.resetDownload(videoSelected);
						context.sendBroadcast(new Intent("action.reload.playlist"));
						FileUtils.deleteFile(baseDirectory + video.getVideoId() + ".mp4");
						uiHandler.sendEmptyMessage(3);
					}
				}
			}).start();
		}

		private void showAddToPlaylist(final PopupVideoYoutube video) {
			// The list is kept in a field so the click handler picks by the same index the dialog
			// shows.
			this.playlists = playlistManager.getPlaylists();
			String strings[] = new String[this.playlists.size()];
			for (int i = 0; i < this.playlists.size(); i++) {
				strings[i] = this.playlists.get(i).getName();
			}
			builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
			builder.setTitle("Add to playlist");
			builder.setCancelable(true);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setItems(strings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					Playlist playlist = playlists.get(which);
					if (playlist != null && video != null) {
						videoDb.addToPlaylist(video, playlist);
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					// Cancel redraws the rows, which refreshes their cached labels.
					VideoListAdapter.this.notifyDataSetChanged();
				}
			});
			builder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					VideoListAdapter.this.showNewPlaylistDialog(video);
				}
			});
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}

		/**
		 * Forces the keyboard open; unlike the other menus it replaces the dialog field without
		 * dismissing an open dialog.
		 */
		private void showNewPlaylistDialog(final PopupVideoYoutube video) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
			builder.setTitle("Enter new playlist name");
			final EditText input = new EditText(context);
			input.setTextColor(ServicePlayerFloating2.this.getResources().getColor(R.color.black));
			builder.setView(input);
			input.requestFocus();
			if (inputManager != null) {
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			builder.setNegativeButton("Cancel", null);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					String name = input.getText().toString().trim();
					if (!TextUtils.isEmpty(name)) {
						if (playlistManager.getPlaylistByName(name) == null) {
							Playlist playlist = new Playlist();
							playlist.setName(name);
							playlist.setId(playlistManager.addPlaylist(playlist));
							videoDb.addToPlaylist(video, playlist);
							context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
						} else {
							Toast.makeText(context, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
					}
				}
			});
			dialog = builder.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}

		/**
		 * Holds the row views; its bindData reads the adapter's list by position.
		 */
		class VideoHolder implements BaseVideoAdapter.ItemHolder {
			ImageView thumbImage;
			ImageView optionButton;
			TextView titleText;
			TextView publisherText;
			TextView durationText;
			TextView viewCountText;
			TextView cachedText;

			private VideoHolder() {
			}

			@Override
			public void bindViews(View view) {
				optionButton = (ImageView) view.findViewById(R.id.btnOption);
				thumbImage = (ImageView) view.findViewById(R.id.imageThumb);
				titleText = (TextView) view.findViewById(R.id.tvTitle);
				publisherText = (TextView) view.findViewById(R.id.tvPublisher);
				viewCountText = (TextView) view.findViewById(R.id.tvViewCount);
				durationText = (TextView) view.findViewById(R.id.tvDuration);
				cachedText = (TextView) view.findViewById(R.id.tvCached);
				optionButton.setOnClickListener(VideoListAdapter.this);
			}

			@Override
			public void bindData(int position) {
				// The row's video is first merged with its local copy, so stored fields override
				// the list's values.
				PopupVideoYoutube video = VideoListAdapter.this.getVideos().get(position);
				VideoListAdapter.this.updateFromLocal(video);
				if (!TextUtils.isEmpty(video.getVideoId())) {
					ImageLoader2.with(context).load(video.getDescription())
							.placeholder(R.drawable.shape_thumb_background)
							.error(R.drawable.shape_thumb_background).into(thumbImage);
				}
				titleText.setText(video.getTitle());
				publisherText.setText(video.getChannelId());
				viewCountText.setText(AppUtils.formatCount(video.getPublishedTime()) + " views");
				durationText.setText(TimeUtils.formatDuration(video.getDuration()));
				optionButton.setTag(video);
				// highlight the playing item in the "playing" tab
				if (currentTab == tabPlaying) {
					// Row positions match playlist indices only in the playing list, which is why
					// the highlight depends on the current tab.
					if (currentIndex == position) {
						titleText.setTextColor(context.getResources().getColor(R.color.red_of_app));
						publisherText.setTextColor(context.getResources().getColor(R.color.red_of_app));
						viewCountText.setTextColor(context.getResources().getColor(R.color.red_of_app));
					} else {
						titleText.setTextColor(context.getResources().getColor(R.color.black));
						publisherText.setTextColor(context.getResources().getColor(R.color.black));
						viewCountText.setTextColor(context.getResources().getColor(R.color.black));
					}
				}
				// The cached label shows only when the file exists, the stored height flag is 1
				// and the download setting is 1; every other case hides it.
				localFilePath = baseDirectory + video.getVideoId() + ".mp4";
				File file = new File(localFilePath);
				PopupVideoYoutube local = videoDb.getVideo(video.getVideoId());
				if (local != null) {
					if (file.exists() && local.getHeight() == 1) {
						if (SessionPreferences.getDownload(context) == 0) {
							cachedText.setVisibility(View.GONE);
						} else if (SessionPreferences.getDownload(context) == 1) {
							cachedText.setVisibility(View.VISIBLE);
						}
					} else {
						cachedText.setVisibility(View.GONE);
					}
				} else {
					cachedText.setVisibility(View.GONE);
				}
			}
		}
	}
}
