/*
 * Plays a video from a bound background player service on a SurfaceView, with controls for
 * seeking, volume, repeat, shuffle and quality, and four tabbed fragments about the current video.
 * Startup reads the playlist and index from the launching intent, prepares the surface, then
 * starts and binds the service; onServiceConnected either reattaches to a running session or hands
 * over the playlist and starts playback. Broadcasts from the service and other screens drive most
 * later updates through one receiver, while the surface callbacks pass the holder to the service
 * only while the surface is ready. Static flags on PopupMainStreamActivity tell other code whether
 * this screen is active.
 */
package com.callevex.popup.tube2.stream.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.playerservice.MyService;
import com.callevex.popup.tube2.widget.PagerSlidingTabStrip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.CommentFragment;
import unnamed.CommentPoster;
import unnamed.DetailFragment;
import unnamed.DownloadPaths;
import unnamed.FavoriteManager;
import unnamed.FileUtils;
import unnamed.IntentActions;
import unnamed.PagerAdapter;
import unnamed.PlaylistActions;
import unnamed.Playlist;
import unnamed.YoutubePlaylist;
import unnamed.PlaylistManager;
import unnamed.PlayingFragment;
import unnamed.RelatedFragment2;
import unnamed.SessionPreferences;
import unnamed.TimeUtils;

/**
 * The SurfaceHolder.Callback methods bring the video surface lifecycle here, and every button
 * click arrives in onClick and is routed by view id. The baseDirectory used to build cached file
 * paths is not declared in this class, so it is reached through the supertypes.
 */
public class StreamPopupActivity extends ActionBarActivity implements
		SurfaceHolder.Callback, View.OnClickListener, DownloadPaths {
	private LinearLayout seekbarLayout;
	private CommentPoster youtubeAccount;
	private AccountManager accountChecker;
	/**
	 * Set when the user asks to add a video to the YouTube account while signed out. The next
	 * completed playlist load in loadYoutubePlaylists clears it and performs the add.
	 */
	private boolean pendingAddVideo;
	/**
	 * Replaced by a worker thread in loadYoutubePlaylists. Code on the UI thread sees the empty
	 * list assigned at the start of a load until that thread finishes.
	 */
	private ArrayList<YoutubePlaylist> youtubePlaylists = new ArrayList<YoutubePlaylist>();
	private Button settingButton;
	/**
	 * Used for favorites and playlist membership, and to look up the stored record of a video by
	 * id when deciding whether a cached file exists.
	 */
	private FavoriteManager localPlaylistDao;
	private ArrayList<Playlist> playlists;
	private PlaylistManager localPlaylists;
	private InputMethodManager inputMethodManager;
	private AudioManager audioManager;
	private Button voiceButton;
	private SeekBar volumeSeekBar;

	public List<PopupVideoYoutube> videos;
	DisplayMetrics displayMetrics;

	private ActionBar actionBar;
	private CharSequence defaultTitle;
	private CharSequence currentTitle;

	/**
	 * Obtained in initSurfaceView2 and cleared in surfaceDestroyed; onResume rebuilds it when it
	 * is null. It is only handed to the service together with surfaceReady.
	 */
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private ProgressBar loadingBar;
	private LinearLayout topLayout;
	private SeekBar progressSeekBar;
	private TextView currentTimeView, durationView, songNameView;
	private Button addToButton, shareButton, qualityButton, quality360Button,
			quality720Button;
	private LinearLayout qualityLayout;
	private RelativeLayout bottomLayout;
	private Button shuffleButton, repeatButton;
	private Button prevButton, playPauseButton, nextButton;

	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;

	private List<BaseFragment> fragments;
	private PagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private RelativeLayout surfaceLayout;
	private LinearLayout viewPagerLayout;
	private DetailFragment infoFragment;
	private RelatedFragment2 relatedFragment;
	private CommentFragment commentFragment;
	private PlayingFragment playingFragment;
	private PagerSlidingTabStrip tabStrip;

	/**
	 * Guards registerReceiver and unregisterReceiver so neither runs twice for the same receiver.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Remembers a pause chosen by the user, so updateNowPlaying keeps a newly loaded video paused
	 * instead of starting it.
	 */
	private boolean paused = false;

	/**
	 * Non-null from startPlayerService onward, then replaced by the bound instance in
	 * onServiceConnected and set to null on disconnect. Each use outside seekTo checks it for null
	 * first.
	 */
	private MyService playerService;
	/**
	 * Both values are in milliseconds and are divided by 1000 only for the text labels.
	 */
	private int duration = 0;
	int positionMs = 0;
	/**
	 * True between surfaceChanged and surfaceDestroyed. The holder is given to the service only
	 * while this is true, so the service never draws on a surface that is not sized yet.
	 */
	private boolean surfaceReady = false;

	/**
	 * Grows by progressIntervalMs on each progress update and resets on any click. Controls hide
	 * once it exceeds hideControlsDelayMs: after updates at 1000, 2000, 3000 and 4000 nothing
	 * happens, and the fifth update brings it to 5000 and hides them.
	 */
	private int idleTicks = 0;
	private final int progressIntervalMs = 1000;
	private final int hideControlsDelayMs = 4000;

	/**
	 * True while the user drags the progress bar, so onProgressChanged updates only the time label
	 * and the seek is sent once the drag ends.
	 */
	private boolean seeking = false;

	public final String logTag = "StreamPlayer";

	/**
	 * The list being played. currentPosition indexes into it, and it is replaced by the intent
	 * extras and by the stream broadcasts.
	 */
	private ArrayList<PopupVideoYoutube> playlist = new ArrayList<PopupVideoYoutube>();

	/**
	 * Stores the volume as a fraction; initSavedVolumeControl multiplies it by 100 for the bar and
	 * divides by 100 when writing back.
	 */
	private AppPreferences volumeHelper;

	/**
	 * fromController comes from the intent extra "Click_controller" and makes onServiceConnected
	 * resume the service's existing session instead of loading the playlist. serviceBound is set
	 * once binding has been requested.
	 */
	private boolean fromController, serviceBound;

	private int currentPosition;

	/**
	 * Only hdQuality has an initializer; shuffle and repeat start false until readIntentExtras or
	 * the shuffle buttons set them.
	 */
	private boolean shuffle, repeat, hdQuality = true;

	private boolean landscape;

	/**
	 * Runs on the main thread once binding to MyService completes.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds only for the binder returned by MyService, which is the service bound
			// in startPlayerService.
			playerService = ((MyService.ServiceBinder) binder).getService();
			// If surfaceDestroyed has already cleared the holder, only the service reference is
			// stored and no UI or playback setup runs.
			if (surfaceHolder != null) {
				Log.e(logTag, "-----------------  onServiceConnected()");
				updateRepeatButton();
				// The service already has a session, so the code resumes it, hides the loading bar
				// and reattaches the surface rather than restarting playback.
				if (fromController) {
					resumeIfNeeded();
					loadingBar.setVisibility(View.GONE);
					if (surfaceHolder != null && surfaceReady) {
						playerService.setSurfaceHolder(surfaceHolder);
						updateProgress();
						updateNowPlaying();
					} else {
						Log.e(logTag, "Surface is null");
						updateNowPlaying();
					}
				} else if (playerService != null) {
					attachService(playerService, playlist);
					playerService.playAt(currentPosition);
				}
			}
		}
	};

	/**
	 * seekbarWidth is rewritten by each layout method with the width for the current orientation.
	 */
	int topPadding, landscapeSeekbarWidth, seekbarWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display awake for as long as this window is shown, so a video playing here
		// does not get dimmed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_stream);
		// These static flags are read by onStop and showNotificationAtMain, and exitActivity
		// resets them when the user leaves.
		PopupMainStreamActivity.exitedToMain = false;
		PopupMainStreamActivity.streamActive = true;

		initViews();
	}

	/**
	 * The order matters: the action bar must exist before readIntentExtras calls setTitle,
	 * findViews sets the landscape flag that applyOrientationFlags uses, and the fragments must
	 * exist before playback can call loadFragments.
	 */
	private void initViews() {
		setupActionBar();
		findViews();
		setupViewPager();
		applyOrientationFlags();
		registerPlaybackReceiver();
		// May start and bind the player service, so the surface and the receiver are set up before
		// it runs.
		readIntentExtras();
		loadPlaylists();
		initSavedVolumeControl();

		initVolumeControl();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		// The up arrow in the action bar leaves the player in the same way as the back key, except
		// that no setClose or resume step runs.
		case android.R.id.home:
			exitActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adding FLAG_FULLSCREEN and clearing FLAG_FORCE_NOT_FULLSCREEN together keeps the two flags
	 * from conflicting; exitFullscreen does the reverse.
	 */
	private void enterFullscreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	private void exitFullscreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * applyLayoutForOrientation also sets fullscreen through the landscape and portrait setups, so
	 * the window flags end up matching the orientation either way.
	 */
	private void applyOrientationFlags() {
		if (landscape) {
			enterFullscreen();
		} else {
			exitFullscreen();
		}
		applyLayoutForOrientation();
	}

	/**
	 * The bar is styled and then hidden right away; setTitle still writes into it, so later show
	 * calls display the current title.
	 */
	private void setupActionBar() {
		defaultTitle = getTitle();
		currentTitle = defaultTitle;

		actionBar = getSupportActionBar();
		// A transparent drawable takes the place of the app icon, so only the up arrow and title
		// take up space.
		actionBar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Playing");
		actionBar.hide();
	}

	/**
	 * Besides looking up views, this creates the preference, favorites and keyboard helpers and
	 * records the current orientation, so it must run before any code that uses those fields.
	 */
	private void findViews() {
		seekbarLayout = (LinearLayout) findViewById(R.id.layoutSeekbar);
		songNameView = (TextView) findViewById(R.id.tvSongName);

		topPadding = getResources().getDimensionPixelSize(
				R.dimen.top_padding);

		volumeHelper = new AppPreferences(StreamPopupActivity.this);
		localPlaylistDao = new FavoriteManager(this);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Any orientation other than portrait or landscape leaves landscape at its default of
		// false, and the portrait layout is used.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscape = false;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
		}

		surfaceLayout = (RelativeLayout) findViewById(R.id.layoutSurfaceView);
		viewPagerLayout = (LinearLayout) findViewById(R.id.layoutViewpager);
		surfaceView = (SurfaceView) findViewById(R.id.activity_stream_player_surface);
		loadingBar = (ProgressBar) findViewById(R.id.activity_stream_pbLoading);

		topLayout = (LinearLayout) findViewById(R.id.layout_top);
		progressSeekBar = (SeekBar) findViewById(R.id.skProgress);
		currentTimeView = (TextView) findViewById(R.id.tvNowDuration);
		durationView = (TextView) findViewById(R.id.tvDuration);
		addToButton = (Button) findViewById(R.id.btnAddto);
		shareButton = (Button) findViewById(R.id.btnShare);
		qualityLayout = (LinearLayout) findViewById(R.id.layoutQuality);
		quality360Button = (Button) findViewById(R.id.btn360);
		quality720Button = (Button) findViewById(R.id.btn720);
		bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
		shuffleButton = (Button) findViewById(R.id.btnShuffle);
		repeatButton = (Button) findViewById(R.id.btnRepeat);
		prevButton = (Button) findViewById(R.id.btnPrev);
		playPauseButton = (Button) findViewById(R.id.btnPlayPause);
		nextButton = (Button) findViewById(R.id.btnNext);
		settingButton = (Button) findViewById(R.id.btnSetting);
		voiceButton = (Button) findViewById(R.id.btnVoice);
		volumeSeekBar = (SeekBar) findViewById(R.id.skVoice);
		settingButton.setOnClickListener(this);

		qualityButton = (Button) findViewById(R.id.btnQuality);

		addToButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		shuffleButton.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		qualityButton.setOnClickListener(this);

		quality360Button.setOnClickListener(this);
		quality720Button.setOnClickListener(this);

		// Taps on the video toggle the control overlays through onClick.
		surfaceView.setOnClickListener(this);
	}

	@Override
	public void setTitle(CharSequence title) {
		currentTitle = title;
		actionBar.setTitle(currentTitle);
	}

	@SuppressWarnings("deprecation")
	private void setupViewPager() {
		infoFragment = new DetailFragment();
		relatedFragment = new RelatedFragment2();
		commentFragment = new CommentFragment();
		playingFragment = new PlayingFragment();
		Log.e("StreamActivity", "initViewPager()----> : ");

		fragments = new ArrayList<BaseFragment>();

		fragments.add(infoFragment);
		fragments.add(relatedFragment);
		fragments.add(commentFragment);
		fragments.add(playingFragment);

		viewPager = (ViewPager) findViewById(R.id.activity_stream_view_pager);
		// An offscreen limit equal to the page count keeps all four fragments retained rather than
		// destroyed when the user swipes away.
		viewPager.setOffscreenPageLimit(fragments.size());

		pagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);

		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.layout_playing_tabs);
		tabStrip.setViewPager(viewPager);

		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * A single filter gathers the player, playlist, favorite and account actions; the receiver
	 * then tells them apart by string.
	 */
	private void registerPlaybackReceiver() {
		if (!receiverRegistered) {
			// ACTION_TIME_TICK is in the filter, but onReceive has no branch for it, so a tick
			// passes through every check with no effect.
			IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
			filter.addAction("action.media.buffering.updated");
			filter.addAction("action.media.completed");
			filter.addAction("action.media.error");
			filter.addAction("action.media.ready");
			filter.addAction("action.media.waiting.for.loading");
			filter.addAction("action.media.progress.updated");
			filter.addAction("action.media.video.changed");
			filter.addAction("action.media.controller.ui.reloaded");
			filter.addAction("action.update.surface.view");
			filter.addAction("action.media.play");
			filter.addAction("action.play.video.at.position");
			filter.addAction("action.media.repeat.on");
			filter.addAction("action.media.repeat.off");

			filter.addAction("action.reload.bookmark");
			filter.addAction("action.booked.video.on");
			filter.addAction("action.booked.video.off");
			filter.addAction("action.add.to.playlist");
			filter.addAction("action.exist.in.playlist");
			filter.addAction("action.add.to.favorite");
			filter.addAction("action.exist.in.favorite");
			filter.addAction("action.delete.from.favorite");
			filter.addAction("action.update.download.status");
			filter.addAction("action.change.to.play.local");
			filter.addAction("action.buffer.100");
			filter.addAction("action.play.stream");
			filter.addAction("action.show.error.hint");
			filter.addAction("action.show.start.caching");
			filter.addAction("action.play.at.position");
			filter.addAction("action.finish.activity");
			filter.addAction("action.stream.related");
			filter.addAction("action.stream.playing");
			
			filter.addAction("wotube.intent.add.video.account2");
			filter.addAction("wotube.intent.reload.youtube.playlist");
			filter.addAction(IntentActions.ACTION_ACCOUNT_STATE);

			// The receiver stays registered until onDestroy, so broadcasts also arrive while the
			// activity is stopped in the background.
			registerReceiver(playbackReceiver, filter);
			receiverRegistered = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiverRegistered) {
			unregisterReceiver(playbackReceiver);
			receiverRegistered = false;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
		}
	}

	/**
	 * The video waiting to be added to a YouTube playlist. It is replaced by the "videoObject"
	 * extra of the add broadcast.
	 */
	private PopupVideoYoutube currentVideo = new PopupVideoYoutube();

	/**
	 * Fetches the account playlists on a new thread, then goes back to the UI thread to finish any
	 * add that was waiting for sign-in.
	 */
	private void loadYoutubePlaylists(final CommentPoster poster) {
		// Reset before the thread starts, so an add during the load sees an empty list rather than
		// the previous one.
		youtubePlaylists = new ArrayList<YoutubePlaylist>();
		new Thread(new Runnable() {
			public void run() {
				youtubePlaylists = poster.getPlaylists();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Cleared before the add so that a later playlist reload does not repeat
						// it.
						if (pendingAddVideo) {
							pendingAddVideo = false;

							PlaylistActions.addToYoutubePlaylist(
									StreamPopupActivity.this, currentVideo,
									poster, youtubePlaylists);
						}
					}
				});
			}
		}).start();
	}
	protected void reloadYoutubePlaylists() {
		loadYoutubePlaylists(youtubeAccount);
	}
	/**
	 * Dispatches on the action string. The branches with empty bodies accept their actions without
	 * doing anything.
	 */
	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("action.media.progress.updated".equals(action)) {
				updateProgress();
			} else if ("action.media.play".equals(action)) {

			} else if ("action.media.ready".equals(action)) {
				// The service reports it has prepared media, so playback starts and the duration
				// labels are filled in.
				startPlayback();
			} else if ("action.update.surface.view".equals(action)) {
				if (playerService != null && surfaceHolder != null
						&& surfaceReady) {
					playerService.setSurfaceHolder(surfaceHolder);
				}
			} else if ("action.media.controller.ui.reloaded"
					.equals(action)) {
				loadingBar.setVisibility(View.GONE);
				updatePlayButton();
			} else if ("action.media.buffering.updated".equals(action)) {
				// buffering progress only applies in streaming mode
				if (SessionPreferences.getDownload(StreamPopupActivity.this) == 0) {
					int percent = intent.getIntExtra("percent", 0);
					// A percent of 0, which is also what a missing extra gives, is ignored so the
					// secondary progress is not wiped.
					if (percent > 0) {
						updateBufferProgress(percent);
					}
				}

			} else if ("action.media.completed".equals(action)) {

			} else if ("action.media.video.changed".equals(action)) {
				updateNowPlaying();
			}
			else if ("action.media.waiting.for.loading".equals(action)) {
				loadingBar.setVisibility(View.VISIBLE);
			} else if ("action.reload.bookmark".equals(action)) {

			} else if ("action.booked.video.on".equals(action)) {

			} else if ("action.booked.video.off".equals(action)) {

			} else if ("action.add.to.playlist".equals(action)) {

			} else if ("action.exist.in.playlist".equals(action)) {

			} else if ("action.add.to.favorite".equals(action)) {

			} else if ("action.exist.in.favorite".equals(action)) {

			} else if ("action.delete.from.favorite".equals(action)) {

			} else if ("action.update.download.status".equals(action)) {
				// Download mode takes its progress from the service rather than the intent; with
				// no service nothing is updated.
				if (SessionPreferences.getDownload(StreamPopupActivity.this) == 1) {
					if (playerService != null) {
						updateBufferProgress(playerService.getDownloadProgress());
					}
				}
			} else if ("action.buffer.100".equals(action)) {
				if (SessionPreferences.getDownload(StreamPopupActivity.this) == 1) {
					if (playerService != null) {
						updateBufferProgress(100);
					}
				}
			} else if ("action.play.stream".equals(action)) {
				// Only the index changes here; the current playlist is kept and the service is
				// told to jump.
				int position = intent.getIntExtra("key_position", 0);
				currentPosition = position;

				if (playerService != null) {
					playerService.playAt(position);
					loadFragments();
				}
			} else if ("action.stream.playing".equals(action)) {
				int position = intent.getIntExtra("key_position", 0);
				currentPosition = position;

				// The list is replaced even without a service. If the extra is missing, playlist
				// becomes null, updateNowPlaying then returns early and loadFragments skips its
				// work.
				playlist = intent
						.getParcelableArrayListExtra("key_list_Song");
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.playAt(position);
					loadFragments();
				}
			}

			else if ("action.stream.related".equals(action)) {
				int position = intent.getIntExtra("key_position", 0);
				currentPosition = position;

				playlist = intent
						.getParcelableArrayListExtra("key_list_Song");
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.playAt(position);
					loadFragments();
				}
			}

			else if ("action.show.error.hint".equals(action)) {
				// Closes any open dialog first, because the dialog field tracks only the one shown
				// last.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				showErrorDialog();
			} else if ("action.show.start.caching".equals(action)) {
				showCachingToast();
			} else if ("action.play.at.position"
					.equals(action)) {
				// Playing from a new position resets the buffered part of the seek bar to zero.
				if (playerService != null) {
					updateBufferProgress(0);
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} else if ("action.finish.activity".equals(action)) {
				finish();
			} else if ("wotube.intent.add.video.account2".equals(action)) {
				// Signed in: the add happens at once using the playlists already loaded. Signed
				// out: the video waits in currentVideo while sign-in is requested, and the
				// account-state broadcast reloads the playlists, which completes the add.
				currentVideo = intent.getParcelableExtra("videoObject");

				if (accountChecker.isSignedIn()) {
					PlaylistActions.addToYoutubePlaylist(
							StreamPopupActivity.this, currentVideo,
							youtubeAccount, youtubePlaylists);
				} else {
					pendingAddVideo = true;
					requestSignIn();
				}
			}  else if ("wotube.intent.reload.youtube.playlist".equals(action)) {

				loadYoutubePlaylists(youtubeAccount);

			} else if (IntentActions.ACTION_ACCOUNT_STATE.equals(action)) {
				reloadYoutubePlaylists();
			} 
		}
	};
	/**
	 * This screen sends the sign-in request as a broadcast and does not perform sign-in itself.
	 */
	protected void requestSignIn() {
		Intent i = new Intent("wotube.intent.signin.account");
		sendBroadcast(i);
	}

	/**
	 * youtubeAccount is created only once, while accountChecker is rebuilt on every call.
	 * Playlists load only when an account is signed in.
	 */
	private void loadPlaylists() {
		if (youtubeAccount == null) {
			youtubeAccount = new CommentPoster(this);
		}
		accountChecker = new AccountManager(this);

		if (accountChecker.isSignedIn()) {
			loadYoutubePlaylists(youtubeAccount);
		}
	}

	private void showCachingToast() {
		Toast.makeText(this, "Start caching ...", Toast.LENGTH_LONG).show();
	}

	/**
	 * Does nothing until the service reports it can play. Times are in milliseconds and are shown
	 * as whole seconds, so 65999 ms displays as 65 seconds.
	 */
	private void updateProgress() {
		if (playerService != null && playerService.isPlayable()) {
			duration = playerService.getDuration();
			progressSeekBar.setMax(duration);

			durationView.setText(TimeUtils.formatDuration(playerService
					.getDuration() / 1000));

			positionMs = playerService.getCurrentPosition();
			currentTimeView
					.setText(TimeUtils.formatDuration(positionMs / 1000));
			progressSeekBar.setProgress(positionMs);

			// This method runs once per progress broadcast, so the idle time grows by one interval
			// per update.
			idleTicks += progressIntervalMs;
			if (idleTicks > hideControlsDelayMs) {
				hideControls();
			}

			// The listener is installed again on each call. Ending a drag seeks to the bar's value
			// and updates the label.
			progressSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							seeking = false;
							// The position in the service and the bar are both in milliseconds, so
							// the same value serves as the seek target and the bar progress.
							seekTo(progressSeekBar.getProgress(),
									progressSeekBar.getProgress());
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							seeking = true;
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Outside a drag, the label is set by updateProgress, so changes made
							// from code do not overwrite it here.
							if (seeking) {
								currentTimeView.setText(TimeUtils
										.formatDuration(progress / 1000));
							}
						}
					});
		}
	}

	/**
	 * Turns a percentage into milliseconds on the bar's scale. With a duration of 200000 and
	 * progress 25, the secondary progress is 50000. duration * progress stays within int range for
	 * durations up to 21474836 ms.
	 */
	private void updateBufferProgress(int progress) {
		if (playerService != null) {
			duration = playerService.getDuration();
		}
		int secondaryProgress = (duration * progress) / 100;
		progressSeekBar.setSecondaryProgress(secondaryProgress);
	}

	/**
	 * Uses playerService without a null check; its only caller is the seek listener, which
	 * updateProgress installs after checking the service.
	 */
	private void seekTo(int position, int progress) {
		playerService.seekTo(position);
		progressSeekBar.setProgress(progress);
		currentTimeView.setText(TimeUtils.formatDuration(progress / 1000));
	}

	/**
	 * Returns early without a service or a playlist. The index comes from the service, so the
	 * title and tabs follow whichever video the service has moved to.
	 */
	private void updateNowPlaying() {
		if (playerService == null || playlist == null) {
			return;
		}
		currentPosition = playerService.getCurrentIndex();
		songNameView.setText(playlist.get(currentPosition).getTitle());
		setTitle(playlist.get(currentPosition).getTitle());
		loadFragments();

		if (playerService != null && playerService.getCurrentVideo() != null) {
			if (playerService.isPlayable()) {
				// Keeps the user's last pause or play choice across a video change.
				if (paused) {
					pausePlayback();
				} else {
					startPlayback();
				}
			}

			updatePlayButton();
		}
	}

	/**
	 * The loading bar is hidden even when the service cannot play yet, so a ready broadcast always
	 * clears it.
	 */
	public void startPlayback() {
		loadingBar.setVisibility(View.GONE);
		if (playerService != null && playerService.isPlayable()) {
			Log.i(logTag, " ");
			Log.i(logTag, "startPlayingVideo");
			playerService.play();
			playPauseButton
					.setBackgroundResource(R.drawable.video_icon_selector_playpause);
			duration = playerService.getDuration();

			progressSeekBar.setMax(duration);
			durationView.setText(TimeUtils.formatDuration(playerService
					.getDuration() / 1000));
			loadingBar.setVisibility(View.GONE);
			paused = false;
		}
	}

	/**
	 * Besides pausing, it shows the loading bar and swaps in the play icon; paused makes later
	 * video changes stay paused.
	 */
	public void pausePlayback() {

		if (playerService != null && playerService.isPlayable()) {
			Log.i(logTag, " ");
			Log.i(logTag, "pausePlayingVideo");
			playerService.pause();
			loadingBar.setVisibility(View.VISIBLE);
			Log.i(logTag,
					"------------------------------pausePlayingVideo : visible");
			playPauseButton
					.setBackgroundResource(R.drawable.video_icon_selector_play);
			paused = true;
		}
	}

	/**
	 * The surface holder is created first, because onServiceConnected only sets up playback when
	 * surfaceHolder is non-null. Starting the service before binding lets it keep running after
	 * this activity unbinds.
	 */
	private void startPlayerService() {
		initSurfaceView2();
		// playerService is non-null from here on, and onServiceConnected replaces it with the
		// instance returned by the binder.
		playerService = new MyService(this);

		Intent intent = new Intent(this, MyService.class);
		startService(intent);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		// Set as soon as the bind is requested, so onDestroy unbinds even if the connection has
		// not come up yet.
		serviceBound = true;
	}

	/**
	 * Only the STARTED and PAUSED states change the icon; ERROR is logged and other states keep
	 * the current icon.
	 */
	protected void updatePlayButton() {
		if (playerService != null) {
			switch (playerService.getState()) {
			case STARTED:
				playPauseButton
						.setBackgroundResource(R.drawable.video_icon_selector_playpause);
				break;
			case PAUSED:
				playPauseButton
						.setBackgroundResource(R.drawable.video_icon_selector_play);
				break;

			case ERROR:
				Log.i(logTag,
						"-----------------  case ERROR");
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceReady = true;
		if (playerService != null && surfaceHolder != null) {
			playerService.setSurfaceHolder(surfaceHolder);
		} else {
			Log.e(logTag, "Service is null");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		if (playerService != null && holder.getSurface() != null
				&& holder.getSurface().isValid()) {
			playerService.setSurfaceHolder(surfaceHolder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (playerService != null
				&& playerService.getSurfaceHolder() == surfaceHolder) {
			playerService.setSurfaceHolder(null);
		} else {
			Log.i("StreamPlayer",
					"surfaceDestroyed - Not same surface, don't do anything");
		}
		surfaceHolder = null;
	}

	@SuppressWarnings("deprecation")
	private void initSurfaceView2() {
		surfaceHolder = surfaceView.getHolder();
		Log.i(logTag, "-----------------  initSurfaceView()");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		surfaceHolder.addCallback(this);

	}

	/**
	 * Without extras, or with an empty or missing playlist, the service is never started and
	 * playerService stays null.
	 */
	private void readIntentExtras() {
		Bundle data = getIntent().getExtras();

		if (data != null) {
			// Repeat, shuffle and quality are read only when launched from the controller;
			// otherwise the field defaults stay.
			fromController = data.getBoolean("Click_controller", false);
			if (fromController) {
				repeat = data.getBoolean("repeat", false);
				shuffle = data.getBoolean("shuffle", false);
				hdQuality = data.getBoolean("hd_quality", true);
			}

			playlist = getIntent().getParcelableArrayListExtra(
					"key_list_Song");
			// A missing index defaults to 0. The index is then used without a range check against
			// the playlist size.
			currentPosition = data.getInt("key_position");

			if (playlist != null && playlist.size() > 0) {
				Log.i(logTag, "Intent => Playlist : " + playlist.size());
				Log.i(logTag, "Intent => Position : " + currentPosition);
				Log.i(logTag,
						"Intent => Song     : "
								+ playlist.get(currentPosition).getTitle());

				setTitle(playlist.get(currentPosition).getTitle());
				songNameView.setText(playlist.get(currentPosition).getTitle());

				startPlayerService();
			}
		}
	}

	/**
	 * Feedback opens an email chooser whose subject is "Feedback " followed by the app name;
	 * Cancel just closes the dialog.
	 */
	private void showErrorDialog() {
		dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(getString(R.string.dialog_hint_2));
		dialogBuilder.setMessage(getString(R.string.error_hint_1));

		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Feedback", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String subject = "Feedback "
						+ getAppName(getApplicationContext());
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri
						.fromParts("mailto", "feedback@mail.example", null));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				startActivity(Intent.createChooser(sendIntent, "Send email..."));
			}
		});

		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Reads the application label through its string resource id.
	 */
	private static String getAppName(Context context) {
		return context.getString(context.getApplicationInfo().labelRes);
	}

	/**
	 * Hands the playlist to the service, attaches the surface only if it is ready, then asks the
	 * service to prepare the session. playAt is called by the caller afterwards.
	 */
	private void attachService(MyService playerService,
			ArrayList<PopupVideoYoutube> playlist) {
		this.playerService = playerService;
		this.playlist = playlist;
		playerService.setPlaylist(playlist);

		if (surfaceHolder != null && surfaceReady) {
			playerService.setSurfaceHolder(surfaceHolder);
		}

		Log.i(logTag,
				"------------- SET SERVICE ------------------ ");

		if (playerService != null) {
			playerService.prepareSession();
			playerService.getCurrentIndex();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.i(logTag,
				"--------------- onStop() : Stream Activity : isHD = "
						+ SessionPreferences.getHd(StreamPopupActivity.this));

		if (SessionPreferences.getHd(StreamPopupActivity.this) != 0) {
			showNotificationAtMain();
		} else {
			if (PopupMainStreamActivity.streamActive && playerService != null) {
				playerService.pause();
			}
		}
	}

	private void showNotificationAtMain() {
		Log.i(logTag,
				"showNotiAtMainActivity : Stream Activity");
		// The notification appears only if the stream screen is active and the service has
		// something playing or is not in the END state.
		if (PopupMainStreamActivity.streamActive
				&& playerService != null
				&& (playerService.getNowPlaying() != null || playerService
						.getState() != MyService.PlaybackState.END)) {
			playerService.showNotification(true);
			playerService.refreshNotification();
		}
	}

	/**
	 * Takes effect only when the enable-player preference is 1 and the service says it is running
	 * in the background.
	 */
	private void resumeIfNeeded() {
		if (SessionPreferences.getEnablePlayer(this) == 1) {
			if (playerService != null && playerService.isInBackground()) {
				playerService.resumeAfterBackground();
			}
		}
	}

	/**
	 * Maps the stored repeat mode to its icon: 0 shows repeat_no, 1 shows repeat_1 and 2 shows
	 * repeat_all. Any other value leaves the icon as it is.
	 */
	private void updateRepeatButton() {
		if (SessionPreferences.getRepeat(this) == 0) {
			repeatButton
					.setBackgroundResource(R.drawable.video_icon_repeat_no_normal);
		} else if (SessionPreferences.getRepeat(this) == 1) {
			repeatButton
					.setBackgroundResource(R.drawable.video_icon_repeat_1_normal);
		} else if (SessionPreferences.getRepeat(this) == 2) {
			repeatButton
					.setBackgroundResource(R.drawable.video_icon_repeat_all_normal);
		}

		if (playerService != null) {
			// Also refreshes the buffered part of the seek bar from the service's download
			// progress.
			updateBufferProgress(playerService.getDownloadProgress());
		}
	}

	/**
	 * Also closes the quality menu; showControls does not reopen it.
	 */
	private void hideControls() {
		topLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		qualityLayout.setVisibility(View.GONE);
	}

	private void showControls() {
		topLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the current video to each tab. currentPosition must be a valid index into playlist.
	 */
	private void loadFragments() {
		Log.e("StreamPlayer",
				"------------------------------- Load Fragment");
		if (playlist != null && playlist.size() > 0) {
			infoFragment.setVideo(playlist.get(currentPosition));
			relatedFragment.setVideo(playlist.get(currentPosition));
			commentFragment.setVideoId(playlist.get(currentPosition).getVideoId());
			playingFragment.setPlayingList(playlist, currentPosition);
		}
	}

	@Override
	public void onClick(View view) {
		idleTicks = 0;

		switch (view.getId()) {
		case R.id.activity_stream_player_surface:
			// The bottom bar's visibility decides whether both bars are shown or hidden.
			if (bottomLayout.getVisibility() == View.VISIBLE) {
				hideControls();
			} else {
				showControls();
			}
			break;
		case R.id.btnAddto:
			PopupVideoYoutube currentVideo = getCurrentVideo();
			if (currentVideo != null) {
				showAddToPlaylistDialog(currentVideo);
			}
			break;

		case R.id.btnShare:
			PopupVideoYoutube currentVideo2 = getCurrentVideo();
			if (currentVideo2 != null) {
				// The shared link is the standard YouTube watch URL built from the video id.
				AppUtils.shareLink(this, "https://www.youtube.com/watch?v="
						+ currentVideo2.getVideoId());
			}
			break;

		case R.id.btnSetting:
			if (playerService != null) {
				PopupVideoYoutube currentVideo3 = playerService.getCurrentVideo();
				if (currentVideo3 != null) {
					// In download mode the options include deleting the cached file, but only when
					// the file exists on disk and the stored record's getHeight() equals 1, the
					// same test isCached uses.
					if (SessionPreferences.getDownload(this) == 1) { // This is
																		// download
																		// mode
						PopupVideoYoutube video = localPlaylistDao
								.getVideo(currentVideo3.getVideoId());

						if (video != null) {
							cachedFilePath = baseDirectory
									+ currentVideo3.getVideoId() + ".mp4";
							File file = new File(cachedFilePath);

							if (file.exists() && video.getHeight() == 1) {
								showCachedVideoOptionsDialog(currentVideo3);
							} else {
								showVideoOptionsDialog(currentVideo3);
							}
						} else {
							showVideoOptionsDialog(currentVideo3);
						}
					} else {
						showVideoOptionsDialog(currentVideo3);
					}
				}
			}

			break;
		case R.id.btn360:
			// The menu is closed whether or not the quality actually changed.
			switchTo360();
			qualityLayout.setVisibility(View.GONE);
			break;
		case R.id.btn720:
			switchTo720();
			qualityLayout.setVisibility(View.GONE);
			break;

		case R.id.btnPrev:
			if (playerService != null) {
				playerService.playPrevious();
			}
			break;
		case R.id.btnShuffle:
			if (playerService != null) {
				if (playerService.isShuffle()) {
					disableShuffle();
				} else {
					enableShuffle();
				}
			}
			break;

		case R.id.btnRepeat:
			// Each tap moves the stored repeat mode through 0, 1, 2 and back to 0, updating the
			// icon to match.
			if (SessionPreferences.getRepeat(this) == 0) {
				SessionPreferences.setRepeat(this, 1);
				repeatButton
						.setBackgroundResource(R.drawable.video_icon_repeat_1_normal);
			} else if (SessionPreferences.getRepeat(this) == 1) {
				SessionPreferences.setRepeat(this, 2);
				repeatButton
						.setBackgroundResource(R.drawable.video_icon_repeat_all_normal);
			} else if (SessionPreferences.getRepeat(this) == 2) {
				SessionPreferences.setRepeat(this, 0);
				repeatButton
						.setBackgroundResource(R.drawable.video_icon_repeat_no_normal);
			}
			break;

		case R.id.btnPlayPause:
			// Toggles on the service state: STARTED pauses, any other playable state plays.
			if (playerService != null && playerService.isPlayable()) {
				if (playerService.getState() == MyService.PlaybackState.STARTED) {
					pausePlayback();
				} else {
					startPlayback();
				}
			}
			break;
		case R.id.btnNext:
			if (playerService != null) {
				playerService.playNext();

			}
			break;

		case R.id.btnQuality:
			toggleQualityMenu();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Tells other components by broadcast and sets the service directly, then shows the focused
	 * shuffle icon.
	 */
	private void enableShuffle() {
		if (playerService != null) {
			shuffle = true;
			Intent i = new Intent("action.media.shuffle.on");
			sendBroadcast(i);
			playerService.setShuffle(true);
			shuffleButton
					.setBackgroundResource(R.drawable.video_icon_shuffle_focused);
		}
	}

	/**
	 * Mirrors enableShuffle with the off broadcast and the normal shuffle icon.
	 */
	private void disableShuffle() {
		if (playerService != null) {
			shuffle = false;
			Intent i = new Intent("action.media.shuffle.off");
			sendBroadcast(i);
			playerService.setShuffle(false);
			shuffleButton
					.setBackgroundResource(R.drawable.video_icon_selector_shuffle);
		}
	}

	private void toggleQualityMenu() {
		if (qualityLayout.getVisibility() == View.GONE) {
			qualityLayout.setVisibility(View.VISIBLE);
		} else {
			qualityLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The video fills the screen, the tabs are hidden, the title and volume controls appear, and
	 * the controls are shown with the idle timer reset.
	 */
	private void setupLandscapeLayout() {
		enterFullscreen();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.hide();

		voiceButton.setVisibility(View.VISIBLE);
		volumeSeekBar.setVisibility(View.VISIBLE);
		songNameView.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		surfaceLayout.setLayoutParams(l1);
		surfaceLayout.setVisibility(View.VISIBLE);

		viewPagerLayout.setVisibility(View.GONE);
		tabStrip.setVisibility(View.GONE);
		viewPager.setVisibility(View.GONE);

		LinearLayout.LayoutParams layoutParamsSeekbarLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		seekbarWidth = getResources().getDimensionPixelSize(
				R.dimen.seekbar_landscape);
		layoutParamsSeekbarLayout.width = seekbarWidth;
		seekbarLayout.setLayoutParams(layoutParamsSeekbarLayout);

		idleTicks = 0;
		showControls();
	}

	// Height of a 16:9 frame for the given width
	public int scaleHeight(int width) {
		return 720 * width / 1280;
	}

	/**
	 * The surface height is derived from the screen width at 16:9, and the tabs and pager show
	 * beneath it. The action bar is shown and then hidden again.
	 */
	private void setupPortraitLayout() {
		exitFullscreen();
		actionBar.show();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.hide();

		songNameView.setVisibility(View.GONE);
		voiceButton.setVisibility(View.GONE);
		volumeSeekBar.setVisibility(View.GONE);

		LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Measured fresh each time, so the width reflects the current rotation.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		l1.height = scaleHeight(displayMetrics.widthPixels);
		surfaceLayout.setLayoutParams(l1);
		surfaceLayout.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams viewPagerLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		viewPagerLayout.setLayoutParams(viewPagerLayoutParams);
		viewPagerLayout.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams tabStripLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tabStripLayoutParams.height = getResources()
				.getDimensionPixelSize(R.dimen.indicator_h);
		tabStrip.setLayoutParams(tabStripLayoutParams);
		tabStrip.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams viewPagerLayoutParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		viewPager.setLayoutParams(viewPagerLayoutParams2);
		viewPager.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams layoutParamsSeekbarLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		seekbarWidth = getResources().getDimensionPixelSize(
				R.dimen.seekbar_w);
		layoutParamsSeekbarLayout.width = seekbarWidth;
		seekbarLayout.setLayoutParams(layoutParamsSeekbarLayout);
	}

	private void applyLayoutForOrientation() {
		if (landscape) {
			setupLandscapeLayout();
		} else {
			setupPortraitLayout();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscape = false;
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
		}
		applyLayoutForOrientation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (surfaceHolder == null) {
			initSurfaceView2();
		}

		updateRepeatButton();

		resumeIfNeeded();
		if (SessionPreferences.getHd(this) == 0) {
			if (playerService != null) {
				playerService.play();
			}
		}

	}

	/**
	 * The names array runs parallel to playlists, so the tapped index selects the matching
	 * playlist.
	 */
	private void showAddToPlaylistDialog(final PopupVideoYoutube video) {
		localPlaylists = new PlaylistManager(this);
		playlists = localPlaylists.getPlaylists();

		String[] playlistNames = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			playlistNames[i] = playlists.get(i).getName();
		}

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(playlistNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {
				Playlist pl = playlists.get(position);
				if (pl != null && video != null) {
					localPlaylistDao.addToPlaylist(video, pl);
				}

			}

		});

		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showNewPlaylistDialog(video);
			}
		});

		// Closes the previous dialog before replacing the field, so only the newest dialog is
		// tracked.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Forces the soft keyboard open for the name field. The name is trimmed, then rejected if it
	 * is empty or already taken; otherwise a playlist is created, the video is added and other
	 * screens are told to refresh.
	 */
	private void showNewPlaylistDialog(final PopupVideoYoutube video) {
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Enter new playlist name");

		final EditText input = new EditText(this);
		dialogBuilder.setView(input);

		input.requestFocus();
		if (inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(
					InputMethodManager.SHOW_FORCED, 0);
		}

		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String playlistName = input.getText().toString().trim();

				if (!TextUtils.isEmpty(playlistName)) {
					Playlist pl = localPlaylists
							.getPlaylistByName(playlistName);
					if (pl == null) {
						Playlist playlist = new Playlist();
						playlist.setName(playlistName);
						long playlistId = localPlaylists
								.addPlaylist(playlist);
						// The id from addPlaylist is set on the new object so addToPlaylist can
						// link the video to the stored playlist.
						playlist.setId(playlistId);
						localPlaylistDao.addToPlaylist(video, playlist);

						StreamPopupActivity.this
								.sendBroadcast(new Intent(
										"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));

					} else {
						Toast.makeText(StreamPopupActivity.this,
								"Fail! Playlist name is exists",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(StreamPopupActivity.this,
							"Fail! Playlist name is not null",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Returns null when there is no service or the service has no current video.
	 */
	private PopupVideoYoutube getCurrentVideo() {
		PopupVideoYoutube currentVideo3 = null;

		if (playerService != null) {
			PopupVideoYoutube currentVideo = playerService.getCurrentVideo();
			if (currentVideo != null) {
				currentVideo3 = currentVideo;
			}
		}
		return currentVideo3;
	}

	/**
	 * Acts only when the video is playable and currently in high quality. A cached file blocks the
	 * switch with a toast.
	 */
	private void switchTo360() {
		if (playerService != null) {
			if (playerService.isPlayable() && playerService.isHighQuality()) {
				if (isCached()) {
					Toast.makeText(StreamPopupActivity.this,
							"Can't change quality", Toast.LENGTH_SHORT).show();
				} else {
					set360();
				}
			}
		}
	}

	/**
	 * The loading bar is shown while the service switches quality; when launched from the
	 * controller it is hidden again at once.
	 */
	private void set360() {
		if (playerService != null) {
			loadingBar.setVisibility(View.VISIBLE);
			Log.i(logTag,
					"-------------------------------- set360 : visible");

			playerService.setHighQuality(false);
			qualityButton.setText("360P");

			if (fromController) {
				loadingBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The mirror of switchTo360: acts only when the current stream is not high quality.
	 */
	private void switchTo720() {
		if (playerService != null) {
			if (playerService.isPlayable() && !playerService.isHighQuality()) {
				if (isCached()) {
					Toast.makeText(StreamPopupActivity.this,
							"Can't change quality", Toast.LENGTH_SHORT).show();
				} else {
					set720();
				}
			}
		}
	}

	private void set720() {
		if (playerService != null) {
			loadingBar.setVisibility(View.VISIBLE);
			Log.i(logTag,
					"-------------------------------- set720 : visible");

			playerService.setHighQuality(true);
			qualityButton.setText("720P");

			if (fromController) {
				loadingBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when there is a service, a current video, a stored record for it, a file at
	 * baseDirectory plus the id plus ".mp4", and a record whose getHeight() equals 1.
	 */
	private boolean isCached() {
		boolean cached = false;
		if (playerService != null) {
			PopupVideoYoutube currentVideo = playerService.getCurrentVideo();
			if (currentVideo != null) {
				PopupVideoYoutube video = localPlaylistDao.getVideo(currentVideo
						.getVideoId());
				if (video != null) {
					Log.i(logTag,
							"-----------------0 : "
									+ video.getTitle());
					cachedFilePath = baseDirectory + video.getVideoId() + ".mp4";
					File file = new File(cachedFilePath);

					if (file.exists() && video.getHeight() == 1) {
						Log.i(logTag,
								"-----------------1");
						cached = true;
					} else {
						Log.i(logTag,
								"-----------------2");
						cached = false;
					}
				} else {
					Log.i(logTag,
							"-----------------2");
					cached = false;
				}
			} else {
				Log.i(logTag,
						"-----------------3");
				cached = false;
			}
		} else {
			Log.i(logTag,
					"-----------------4");
			cached = false;
		}

		return cached;
	}

	/**
	 * Clears the stream flags after finishing, so other screens know the user left through the
	 * main screen.
	 */
	private void exitActivity() {
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
		PopupMainStreamActivity.exitedToMain = true;
		PopupMainStreamActivity.streamActive = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SessionPreferences.setClose(StreamPopupActivity.this, false);
		resumeIfNeeded();
		exitActivity();
	}

	/**
	 * The bar uses the system's music volume steps from 0 to the stream maximum.
	 * setVolumeControlStream makes the hardware keys change the music stream while this screen is
	 * shown.
	 */
	public void initVolumeControl() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		volumeSeekBar.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setKeyProgressIncrement(1);
		volumeSeekBar.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		volumeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Runs for every change, including setProgress calls from code, so each
						// sync from the volume keys also writes the volume back. Flags of 0 show
						// no system volume panel.
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, progress, 0);

						if (progress == 0) {
							voiceButton
									.setBackgroundResource(R.drawable.video_icon_volume_off_normal);
						} else {
							voiceButton
									.setBackgroundResource(R.drawable.video_icon_volume_on_normal);
						}

					}
				});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;
		case KeyEvent.KEYCODE_MENU:

			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:

			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, 0);
			volumeSeekBar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			voiceButton
					.setBackgroundResource(R.drawable.video_icon_volume_on_normal);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:

			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, 0);
			volumeSeekBar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));

			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
				voiceButton
						.setBackgroundResource(R.drawable.video_icon_volume_off_normal);
			}

			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * The saved fraction is scaled to the bar: 0.35 becomes 35. When a drag ends, 35 becomes 35 /
	 * 100 = 0.35f, which is saved and sent to the service.
	 */
	private void initSavedVolumeControl() {
		final int currentVolume = (int) (volumeHelper.getVolume() * 100);
		volumeSeekBar.setProgress(currentVolume);
		volumeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						int volume = seekBar.getProgress();
						float volumeParam = (float) volume / 100;
						volumeHelper.setVolume(volumeParam);
						if (playerService != null) {
							playerService.setVolume(volumeParam);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
	}

	/**
	 * Scratch field written by the settings click and by isCached just before each file check.
	 */
	private String cachedFilePath = "";

	/**
	 * Option indices match the which values: 0 add to playlist, 1 add to account, 2 favorites, 3
	 * close player, 4 cancel.
	 */
	private void showVideoOptionsDialog(final PopupVideoYoutube video) {
		final String[] options = { "Add to playlist", "Add to Youtube Account",
				"Add to favorites", "Close Player", "Cancel" };

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddToPlaylistDialog(video);
					break;

				case 1:
					// The add request is broadcast, and this activity's own receiver handles it,
					// including sign-in when needed.
					Intent intent = new Intent("wotube.intent.add.video.account2");
					intent.putExtra("videoObject", video);
					sendBroadcast(intent);
					break;
				case 2:
					// After saving the favorite, the bookmark and local playlist screens are told
					// to refresh.
					localPlaylistDao.addToFavorites(video);
					StreamPopupActivity.this
							.sendBroadcast(new Intent(
									"com.popup.playermusic.action.BOOK_MARK"));
					StreamPopupActivity.this
							.sendBroadcast(new Intent(
									"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					// Records that the user closed the player on purpose before leaving.
					SessionPreferences.setClose(StreamPopupActivity.this, true);
					exitActivity();
					break;
				case 4:
					if (StreamPopupActivity.this.dialog != null
							&& StreamPopupActivity.this.dialog.isShowing()) {
						StreamPopupActivity.this.dialog.dismiss();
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

		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Same as showVideoOptionsDialog with "Delete cached file" at index 3, which moves Close
	 * Player to 4 and Cancel to 5.
	 */
	private void showCachedVideoOptionsDialog(final PopupVideoYoutube video) {
		final String[] options = { "Add to playlist", "Add to Youtube Account",
				"Add to favorites", "Delete cached file", "Close Player",
				"Cancel" };

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddToPlaylistDialog(video);
					break;
				case 1:
					Intent intent = new Intent("wotube.intent.add.video.account2");
					intent.putExtra("videoObject", video);
					sendBroadcast(intent);
					break;
				case 2:
					localPlaylistDao.addToFavorites(video);
					StreamPopupActivity.this
							.sendBroadcast(new Intent(
									"com.popup.playermusic.action.BOOK_MARK"));
					StreamPopupActivity.this
							.sendBroadcast(new Intent(
									"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					deleteCachedFile(video);
					break;
				case 4:
					SessionPreferences.setClose(StreamPopupActivity.this, true);
					exitActivity();
					break;
				case 5:
					if (StreamPopupActivity.this.dialog != null
							&& StreamPopupActivity.this.dialog.isShowing()) {
						StreamPopupActivity.this.dialog.dismiss();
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

		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Runs on a worker thread: the stored record is reset, a playlist reload is broadcast and the
	 * file is deleted, and only the toast goes back to the UI thread.
	 */
	private void deleteCachedFile(final PopupVideoYoutube video) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				PopupVideoYoutube cached = localPlaylistDao.getVideo(video
						.getVideoId());
				if (video != null) {
					localPlaylistDao.resetDownload(cached);
					sendBroadcast(new Intent("action.reload.playlist"));
					FileUtils.deleteFile(baseDirectory + video.getVideoId()
							+ ".mp4");

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(StreamPopupActivity.this,
									"This cached file has been deleted",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
}
