/*
 * Hosts a YouTube player above a tabbed pager of detail, related, comment and playing-list pages,
 * and plays through videoList with currentIndex marking the video in use. A SET_LIST broadcast
 * replaces the list and index and loads that video. The player initializes asynchronously with the
 * stored API key and then reports to this fragment's listeners. Each video start refreshes the
 * four pages and records history on a background thread, and each video end picks the next index
 * by repeat-one, shuffle or wraparound. setLayoutMode resizes the player and shows or hides the
 * bottom pager, and the bookmark, playlist and browser actions all use the video at currentIndex.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStyle;
import com.google.android.youtube.player.YouTubePlayer.PlaylistEventListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Serves as the list click listener and, from onInitializationSuccess on, as the player's state,
 * playback and playlist listener; several of these callbacks only log or do nothing.
 */
public class PlayerFragment2 extends BaseFragment implements
		OnItemClickListener, OnInitializedListener, PlaybackEventListener,
		PlayerStateChangeListener, PlaylistEventListener {

	/**
	 * Looked up in the host activity's fragment manager by id in initViews, then initialized
	 * there.
	 */
	private YouTubePlayerSupportFragment playerFragment;
	private View parentLayout;
	private View bottomLayout;
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;

	private PagerAdapter pagerAdapter;
	private List<BaseFragment> pages;
	private DetailFragment detailPage;
	private RelatedFragment relatedPage;
	private CommentFragment commentPage;
	private PlayingListFragment playlistPage;
	private FavoriteManager historyDb;
	/**
	 * Checked before shuffle in onVideoEnded, so repeat-one wins when both are set; playNext and
	 * playPrevious ignore it.
	 */
	private boolean repeatOne;
	private boolean shuffle;
	private AlertDialog.Builder dialogBuilder;

	private PlaylistManager playlistManager;
	private InputMethodManager inputMethodManager;

	private AlertDialog dialog;

	/**
	 * Null until onInitializationSuccess; every method that drives playback checks it first.
	 */
	public YouTubePlayer player;
	/**
	 * Set in initParentViews once parentLayout and bottomLayout are found, and guards every use of
	 * those two views.
	 */
	private boolean ready = false;
	/**
	 * Starts empty and is replaced as a whole by each accepted SET_LIST broadcast.
	 */
	private ArrayList<PopupVideoYoutube> videoList = new ArrayList<PopupVideoYoutube>();
	/**
	 * Index into videoList; the SET_LIST check and the wraparound in the next/previous logic keep
	 * it within the list.
	 */
	private int currentIndex;
	private Random random = new Random();

	/**
	 * The last mode passed to setLayoutMode; handleBack reads fullscreen and passes landscape back
	 * unchanged.
	 */
	private boolean fullscreen;
	private boolean landscape;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_player;
	}

	/**
	 * Does nothing when the fragment is null; otherwise gives its view new LinearLayout params
	 * with the given width and height, and requestLayout applies them on the next layout pass.
	 */
	private void setFragmentSize(Fragment f, int width, int height) {
		if (f != null) {
			View view = f.getView();
			view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			view.requestLayout();
		}

	}

	/**
	 * Picks one of three layouts: fullscreen landscape shows the pager, sizes the player to wrap
	 * its height and keeps the player out of its own fullscreen; fullscreen portrait hides the
	 * pager, lets the player fill both ways and puts it in fullscreen; any non-fullscreen mode
	 * hides the pager, wraps the player and switches to the minimal style. The flags are stored
	 * first so handleBack sees the new mode.
	 */
	public void setLayoutMode(boolean fullscreen, boolean landscape) {
		this.fullscreen = fullscreen;
		this.landscape = landscape;
		if (fullscreen) {
			if (landscape) {
				if (ready) {
					showBottomLayout();
					parentLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				}
				setFragmentSize(playerFragment, LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				if (player != null) {
					player.setFullscreen(false);
					player.setPlayerStyle(PlayerStyle.DEFAULT);
				}
			} else {
				if (ready) {
					hideBottomLayout();
					parentLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				}
				setFragmentSize(playerFragment, LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				if (player != null) {
					player.setFullscreen(true);
					player.setPlayerStyle(PlayerStyle.DEFAULT);
				}
			}
		} else {
			if (ready) {
				parentLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				hideBottomLayout();
			}
			setFragmentSize(playerFragment, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			if (player != null) {
				player.setFullscreen(false);
				player.setPlayerStyle(PlayerStyle.MINIMAL);
			}
		}

	}

	/**
	 * The ready check keeps this from touching bottomLayout before initParentViews has found it.
	 */
	private void hideBottomLayout() {
		if (ready) {
			bottomLayout.setVisibility(View.GONE);
		}
	}

	private void showBottomLayout() {
		if (ready) {
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The player result arrives later through the initialization callbacks; by the time
	 * onVideoStarted calls updateInfoPages, initPager must already have created the four pages.
	 */
	@Override
	protected void initViews(View view) {
		playlistManager = new PlaylistManager(activity);
		inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Requires the host to be a PopupMainStreamActivity; the player fragment belongs to the
		// activity's fragment manager, not to this fragment.
		playerFragment = (YouTubePlayerSupportFragment) ((PopupMainStreamActivity) activity)
				.getSupportFragmentManager().findFragmentById(
						R.id.youtube_fragment);
		playerFragment.initialize(SessionPreferences.getYoutubeApiKey(activity), this);
		historyDb = new FavoriteManager(getActivity());
		initParentViews(view);
		initPager(view);
		registerReceivers();
	}

	private void initPager(View view) {
		detailPage = new DetailFragment();
		relatedPage = new RelatedFragment();
		commentPage = new CommentFragment();
		playlistPage = new PlayingListFragment();

		// The order of this list sets the tab order: details, related, comments, then the playing
		// list.
		pages = new ArrayList<BaseFragment>();
		pages.add(detailPage);
		pages.add(relatedPage);
		pages.add(commentPage);
		pages.add(playlistPage);

		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// With the limit equal to the page count, all four pages stay retained even when off
		// screen, so updateInfoPages can reach each of them.
		viewPager.setOffscreenPageLimit(pages.size());
		pagerAdapter = new PagerAdapter(getActivity().getSupportFragmentManager(), pages);
		viewPager.setAdapter(pagerAdapter);

		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);
		tabStrip.setViewPager(viewPager);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * The filter lists many actions, but the receiver below acts only on SET_LIST; the
	 * registration is undone in onDestroy.
	 */
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.popup.playermusic.action.UPDATE_VIDEO_DETAIL");
		filter.addAction("com.popup.playermusic.action.BOOK_MARK");
		filter.addAction("com.popup.playermusic.action.SET_CURRENT_PLAYLIST");
		filter.addAction("com.popup.playermusic.action.SERVICE_IS_CONNECTED");
		filter.addAction("com.popup.playermusic.action.VOLUME_UP");
		filter.addAction("com.popup.playermusic.action.VOLUME_DOWN");
		filter.addAction("com.popup.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
		filter.addAction("com.popup.playermusic.action.UPDATE_DOWNLOAD_STATUS");
		filter.addAction("com.popup.playermusic.action.UPDATE_TITLE");
		filter.addAction("com.popup.playermusic.action.UPDATE_SELECTED");
		filter.addAction("com.popup.playermusic.action.SEEKBAR");
		filter.addAction("com.popup.playermusic.action.UPDATE_BUFFER");
		filter.addAction("com.popup.playermusic.action.STATUS_LOADING");
		filter.addAction("com.popup.playermusic.action.STATUS_LOADING_MORE");
		filter.addAction("com.popup.playermusic.action.STATUS_START");
		filter.addAction("com.popup.playermusic.action.STATUS_PLAY");
		filter.addAction("com.popup.playermusic.action.STATUS_PAUSE");
		filter.addAction("com.popup.playermusic.action.STATUS_STOP");
		filter.addAction("com.popup.playermusic.action.NOTIFICATION_CLOSE");
		filter.addAction("com.popup.playermusic.action.SHOW_MESSAGE");
		filter.addAction("com.popup.playermusic.action.SET_LIST");
		getActivity().registerReceiver(receiver, filter);
	}

	private void initParentViews(View view) {
		parentLayout = view.findViewById(R.id.layoutParent);
		bottomLayout = view.findViewById(R.id.layoutBottom);
		// ready is set before hideBottomLayout so that the call takes effect and the pager starts
		// hidden.
		ready = true;
		hideBottomLayout();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Releases the player and unregisters the receiver that initViews registered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.release();
			Log.e("onDestroy()", "===========>: player.release()");
		}
		activity.unregisterReceiver(receiver);
	}

	/**
	 * In fullscreen, drops to the non-fullscreen layout with the same landscape flag, tells the
	 * activity, and returns false; otherwise returns true and leaves back handling to the caller.
	 */
	public boolean handleBack() {
		if (fullscreen) {
			setLayoutMode(false, landscape);
			((PopupMainStreamActivity) activity).onExitFullscreen();
			return false;
		}
		return true;
	}

	/**
	 * List item click listener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Sends the current videoList with the clicked position; this fragment's own receiver
		// takes the SET_LIST and loads that entry.
		Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
		intent.putParcelableArrayListExtra("list",
				videoList);
		intent.putExtra("pos", position);
		activity.sendBroadcast(intent);
	}

	/*
	 * OnInitializedListener
	 */
	@Override
	public void onInitializationFailure(Provider provider, YouTubeInitializationResult result) {

	}

	@Override
	public void onInitializationSuccess(Provider provider, YouTubePlayer newPlayer, boolean wasRestored) {
		this.player = newPlayer;
		// With the custom-layout flag, the player does not rearrange the layout itself for
		// fullscreen; setLayoutMode does that.
		this.player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		// A restored player goes on with the video it had.
		if (!wasRestored && videoList != null && videoList.size() > 0) {
			// Plays the chosen entry if a list came in by SET_LIST before the player was ready.
			this.player.loadVideo(videoList.get(currentIndex).getVideoId());
		}
		this.player.setPlayerStyle(PlayerStyle.DEFAULT);
		this.player.setPlayerStateChangeListener(this);
		this.player.setPlaylistEventListener(this);
		this.player.setPlaybackEventListener(this);
	}

	/*
	 * PlayerStateChangeListener
	 */
	@Override
	public void onAdStarted() {
	}

	@Override
	public void onError(ErrorReason reason) {
		Log.e("onError()", "===========>: " + reason);
	}

	@Override
	public void onLoaded(String videoId) {
		Log.e("onLoaded()", "===========>: onLoaded");
	}

	@Override
	public void onLoading() {
		Log.e("onLoaded()", "===========>: onLoading");
	}

	/**
	 * With repeat-one, the same entry reloads. Otherwise shuffle picks any index, possibly the
	 * same one, or the index steps forward and wraps; for example, with three videos, index 2 goes
	 * to 0.
	 */
	@Override
	public void onVideoEnded() {
		Log.e("onLoaded()", "===========>: onVideoEnded");
		if (isRepeatOne()) {
			if (player != null) {
				player.loadVideo(videoList.get(currentIndex).getVideoId());
			}
		} else {
			if (player != null) {
				if (isShuffle()) {
					currentIndex = random.nextInt(videoList.size());
				} else {
					if (currentIndex < videoList.size() - 1) {
						currentIndex++;
					} else {
						currentIndex = 0;
					}
				}
				player.loadVideo(videoList.get(currentIndex).getVideoId());
			}
		}
	}

	/**
	 * Refreshes the pages before recording history; both read currentIndex for the video that just
	 * started.
	 */
	@Override
	public void onVideoStarted() {
		Log.e("onLoaded()", "===========>: onVideoStarted");
		updateInfoPages();
		recordHistory();
	}

	/*
	 * PlaybackEventListener
	 */
	@Override
	public void onBuffering(boolean isBuffering) {
	}

	@Override
	public void onPaused() {
		Log.e("onLoaded()", "===========>: onPaused");
	}

	@Override
	public void onPlaying() {
		Log.e("onLoaded()", "===========>: onPlaying");
	}

	@Override
	public void onSeekTo(int newPositionMillis) {

	}

	@Override
	public void onStopped() {
		Log.e("onLoaded()", "===========>: onStopped");
	}

	/*
	 * PlaylistEventListener
	 */
	@Override
	public void onNext() {
		Log.e("onLoaded()", "===========>: onNext");
	}

	@Override
	public void onPlaylistEnded() {
		Log.e("onLoaded()", "===========>: onPlaylistEnded");
	}

	@Override
	public void onPrevious() {
		Log.e("onLoaded()", "===========>: onPrevious");
	}

	/**
	 * Same selection as the end of a video, but without the repeat-one check.
	 */
	public void playNext() {
		if (player != null) {
			if (isShuffle()) {
				currentIndex = random.nextInt(videoList.size());
			} else {
				if (currentIndex < videoList.size() - 1) {
					currentIndex++;
				} else {
					currentIndex = 0;
				}
			}
			player.loadVideo(videoList.get(currentIndex).getVideoId());
		}
	}

	/**
	 * Steps back and wraps to the last entry; for example, with three videos, index 0 goes to 2.
	 */
	public void playPrevious() {
		if (player != null) {
			if (isShuffle()) {
				currentIndex = random.nextInt(videoList.size());
			} else {
				if (currentIndex > 0) {
					currentIndex--;
				} else {
					currentIndex = videoList.size() - 1;
				}
			}
			player.loadVideo(videoList.get(currentIndex).getVideoId());
		}
	}

	public boolean isRepeatOne() {
		return repeatOne;
	}

	public void setRepeatOne(boolean repeatOne) {
		this.repeatOne = repeatOne;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	/**
	 * Builds the YouTube watch URL from the current video id.
	 */
	public void openInBrowser() {
		AppUtils.openUrl(activity, "https://www.youtube.com/watch?v="
				+ videoList.get(currentIndex).getVideoId());

	}

	/**
	 * Stores the current video as a favorite, then broadcasts so that listeners refresh their
	 * bookmark and local playlist views.
	 */
	public void addToBookmark() {
		historyDb.addToFavorites(videoList.get(currentIndex));
		activity.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
		activity.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
	}

	public void addToAccount() {
		Intent intent = new Intent("wotube.intent.add.video.account");
		intent.putExtra("videoObject", videoList.get(currentIndex));
		activity.sendBroadcast(intent);
	}

	/**
	 * Show playlist dialog
	 */
	ArrayList<Playlist> playlists;

	/**
	 * The item names follow the order of the playlists list, so a tap at position n adds the
	 * current video to playlists.get(n). The "New Playlist" button reads the video at currentIndex
	 * at the time it is pressed.
	 */
	public void showPlaylistDialog() {
		playlists = playlistManager.getPlaylists();
		String[] items = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			items[i] = playlists.get(i).getName();
		}
		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				Playlist playlist = playlists.get(position);
				if (playlist != null) {
					historyDb.addToPlaylist(videoList.get(currentIndex),
							playlist);
				}
			}
		});
		// add a cancel button
		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialogBuilder.setPositiveButton("New Playlist",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showNewPlaylistDialog(videoList.get(currentIndex));
					}
				});
		// Dismisses any dialog still showing, so only one of these dialogs is open at a time.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Show new play list dialog
	 */
	private void showNewPlaylistDialog(final PopupVideoYoutube video) {
		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle("Enter new playlist name");
		final EditText input = new EditText(activity);
		dialogBuilder.setView(input);
		input.requestFocus();

		if (inputMethodManager != null) {
			inputMethodManager
					.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rejects a name that is empty after trimming, or one that an existing
						// playlist already has; otherwise it creates the playlist, uses the id
						// returned by addPlaylist, adds the video and broadcasts a refresh.
						String name = input.getText().toString().trim();
						if (!TextUtils.isEmpty(name)) {
							if (playlistManager.getPlaylistByName(name) == null) {
								Playlist playlist = new Playlist();
								playlist.setName(name);
								playlist.setId(playlistManager
										.addPlaylist(playlist));
								historyDb.addToPlaylist(video, playlist);
								activity.sendBroadcast(new Intent(
										"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
							} else {
								Toast.makeText(activity,
										"Fail! Playlist name is exists",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(activity,
									"Fail! Playlist name is not null",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		dialog = dialogBuilder.create();
		dialog.show();

	}

	/**
	 * Each page gets the video at currentIndex; the playing-list page also gets the whole list and
	 * the index so it can mark the entry.
	 */
	private void updateInfoPages() {
		detailPage.setVideo(videoList.get(currentIndex));
		relatedPage.showRelatedVideos(videoList.get(currentIndex));
		commentPage.setVideoId(videoList.get(currentIndex).getVideoId());
		playlistPage.updateVideos(videoList, currentIndex);
	}

	private void recordHistory() {
		// The list and index change on the UI thread; the thread takes the ones of the video started.
		final ArrayList<PopupVideoYoutube> videoList = this.videoList;
		final int currentIndex = this.currentIndex;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A video not yet stored is saved and added to history. A stored one has its
				// stored fields copied into the list entry, and it is added to history only when
				// the stored width is 0; history broadcasts go out only in those two cases.
				if (videoList != null && videoList.size() > 0) {
					PopupVideoYoutube stored = historyDb.getVideo(videoList
							.get(currentIndex).getVideoId());
					if (stored == null) {
						historyDb.saveVideo(videoList.get(currentIndex));
						historyDb.addToHistory(videoList.get(currentIndex));
						activity.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
						activity.sendBroadcast(new Intent(
								"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					} else {
						videoList.get(currentIndex).copyFrom(stored);
						if (stored.getWidth() == 0) {
							historyDb.addToHistory(videoList.get(currentIndex));
							activity.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
							activity.sendBroadcast(new Intent(
									"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
						}
					}
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
						}
					});
				}
			}
		}).start();
	}

	/**
	 * SET_LIST is ignored when the list is null, or when a non-empty list has pos outside
	 * 0..size-1 or a null entry there; for example, pos 5 in a list of five is dropped. An empty
	 * list is accepted with index 0 and loads nothing. BOOK_MARK is matched ignoring case and does
	 * nothing.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.popup.playermusic.action.BOOK_MARK")) {

			} else {

				if (action.equals("com.popup.playermusic.action.SET_LIST")) {
					ArrayList<PopupVideoYoutube> list = intent
							.getParcelableArrayListExtra("list");
					int pos = intent.getIntExtra(
							"pos", 0);
					if (list == null || (!list.isEmpty()
							&& (pos < 0 || pos >= list.size() || list.get(pos) == null))) {
						return;
					}
					videoList = list;
					currentIndex = list.isEmpty() ? 0 : pos;
					if (player != null && !videoList.isEmpty()) {
						player.loadVideo(videoList.get(currentIndex)
								.getVideoId());
					}
				}
			}
		}
	};
}
