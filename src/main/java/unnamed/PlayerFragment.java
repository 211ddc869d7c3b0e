/*
 * Hosts an embedded YouTube player next to a four-tab pager of detail, related, comments and
 * current-list panels, and keeps a list of videos with an index into it. A SET_LIST broadcast,
 * sent by onItemClick here or by other screens, replaces the list and index and loads the chosen
 * video. onVideoEnded, playNext and playPrevious move the index by repeat-one, shuffle or
 * wrap-around order and load the video there. Each video start refreshes the four panels and, on a
 * worker thread, records the video in the stored history. initViews starts the player and builds
 * the panels, stores and receiver that the callbacks use; onDestroy releases the player and
 * unregisters the receiver.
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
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
import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayerFragment extends BaseFragment implements OnItemClickListener, OnInitializedListener,
        PlaybackEventListener, PlayerStateChangeListener, PlaylistEventListener {
    /**
     * Null until onInitializationSuccess hands the player over; the layout, navigation and
     * SET_LIST code skip player calls while it is null.
     */
    public YouTubePlayer youTubePlayer;
    private YouTubePlayerSupportFragment youTubeFragment;
    /**
     * The play queue; it starts empty and is replaced whole by each valid SET_LIST broadcast, with
     * currentIndex pointing into it.
     */
    private ArrayList<PopupVideoYoutube> videos;
    private View layoutParent;
    private View layoutBottom;
    /**
     * Set by bindViews; layoutParent and layoutBottom are touched only once this is true, because
     * updateLayout may run before the views are bound.
     */
    private boolean viewsReady = false;
    /**
     * The last values passed to updateLayout; handleBackPress reads both to leave fullscreen while
     * keeping the orientation.
     */
    private boolean fullscreen, landscape;
    private Random random;
    /**
     * Index into videos; the SET_LIST range check and the wrap-around steps keep it between 0 and
     * size - 1.
     */
    private int currentIndex;
    /**
     * Read only by onVideoEnded, so it repeats a video when it ends but not on playNext or
     * playPrevious.
     */
    private boolean repeatOne;
    /**
     * When true, onVideoEnded, playNext and playPrevious all pick a random index, which may be the
     * current one.
     */
    private boolean shuffle;
    private List<BaseFragment> fragments;
    private DetailFragment detailFragment;
    private RelatedFragment relatedFragment;
    private CommentFragment commentsFragment;
    private PlayingListFragment playingFragment;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Holds the named playlists; database below stores favorites, history and which videos belong
     * to which playlist.
     */
    private PlaylistManager playlistStore;
    private InputMethodManager inputMethodManager;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private FavoriteManager database;
    /**
     * Snapshot taken when the playlist dialog opens, so the row a user taps maps to the same index
     * in this list.
     */
    ArrayList<Playlist> playlists;

    public PlayerFragment() {
        videos = new ArrayList<PopupVideoYoutube>();
        random = new Random();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_player;
    }

    /**
     * Replaces the view's params with LinearLayout params, so the player view sits in a
     * LinearLayout; a null fragment is skipped, but a fragment without a view is not.
     */
    private void setFragmentSize(Fragment fragment, int width, int height) {
        if (fragment != null) {
            View fragmentView = fragment.getView();
            fragmentView.setLayoutParams(new LayoutParams(width, height));
            fragmentView.requestLayout();
        }
    }

    /**
     * Picks one of three sizes: fullscreen in landscape keeps a full-width, wrap-height player
     * with the bottom bar shown; fullscreen in portrait fills the parent with the bar hidden;
     * otherwise wrap height, bar hidden, minimal style. Example: updateLayout(true, false) gives
     * MATCH_PARENT by MATCH_PARENT and setFullscreen(true).
     */
    public void updateLayout(boolean fullscreen, boolean landscape) {
        this.fullscreen = fullscreen;
        this.landscape = landscape;
        if (fullscreen) {
            // fullscreen mode
            if (landscape) {
                if (viewsReady) {
                    showBottomBar();
                    layoutParent.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                }
                setFragmentSize(youTubeFragment, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                if (youTubePlayer != null) {
                    youTubePlayer.setFullscreen(false);
                    youTubePlayer.setPlayerStyle(PlayerStyle.DEFAULT);
                }
            } else {
                if (viewsReady) {
                    hideBottomBar();
                    layoutParent.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                }
                setFragmentSize(youTubeFragment, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                if (youTubePlayer != null) {
                    youTubePlayer.setFullscreen(true);
                    youTubePlayer.setPlayerStyle(PlayerStyle.DEFAULT);
                }
            }
        } else {
            // not fullscreen
            if (viewsReady) {
                layoutParent.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                hideBottomBar();
            }
            setFragmentSize(youTubeFragment, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (youTubePlayer != null) {
                youTubePlayer.setFullscreen(false);
                // The minimal style is used only outside fullscreen; both fullscreen branches
                // restore the default style.
                youTubePlayer.setPlayerStyle(PlayerStyle.MINIMAL);
            }
        }
    }

    /**
     * Each bar method checks viewsReady itself, so callers need not know whether the views are
     * bound.
     */
    private void hideBottomBar() {
        if (viewsReady) {
            layoutBottom.setVisibility(View.GONE);
        }
    }

    private void showBottomBar() {
        if (viewsReady) {
            layoutBottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initViews(View view) {
        // The stores and the keyboard service are created first because the dialogs and the
        // history thread use them later.
        playlistStore = new PlaylistManager(activity);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The player fragment comes from the activity's fragment manager, so it lives in the
        // activity's layout rather than in this fragment's view.
        youTubeFragment = (YouTubePlayerSupportFragment) ((MainActivity) activity).getSupportFragmentManager().findFragmentById(
                R.id.youtube_fragment);
        // Initialization reports back through onInitializationSuccess or onInitializationFailure
        // on this fragment.
        youTubeFragment.initialize(SessionPreferences.getYoutubeApiKey(activity), this);
        database = new FavoriteManager(getActivity());
        bindViews(view);
        setupViewPager(view);
        // Registered on the activity, so it keeps receiving until onDestroy unregisters it.
        registerReceivers();
    }

    /**
     * The order of the list sets the tab order: detail, related, comments, then the playing list.
     */
    private void setupViewPager(View view) {
        detailFragment = new DetailFragment();
        relatedFragment = new RelatedFragment();
        commentsFragment = new CommentFragment();
        playingFragment = new PlayingListFragment();
        fragments = new ArrayList<BaseFragment>();
        fragments.add(detailFragment);
        fragments.add(relatedFragment);
        fragments.add(commentsFragment);
        fragments.add(playingFragment);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // A limit equal to the page count keeps every panel created while the user swipes, so
        // refreshPanels reaches panels whose tabs are off screen.
        viewPager.setOffscreenPageLimit(fragments.size());
        pagerAdapter = new PagerAdapter(getActivity().getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new OnPageChangeListener() {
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
     * Of these actions, only SET_LIST changes state in the receiver; BOOK_MARK has an empty branch
     * and the others fall through.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.popup.playermusic.action.UPDATE_VIDEO_DETAIL");
        intentFilter.addAction("com.popup.playermusic.action.BOOK_MARK");
        intentFilter.addAction("com.popup.playermusic.action.SET_CURRENT_PLAYLIST");
        intentFilter.addAction("com.popup.playermusic.action.SERVICE_IS_CONNECTED");
        intentFilter.addAction("com.popup.playermusic.action.VOLUME_UP");
        intentFilter.addAction("com.popup.playermusic.action.VOLUME_DOWN");
        intentFilter.addAction("com.popup.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
        intentFilter.addAction("com.popup.playermusic.action.UPDATE_DOWNLOAD_STATUS");
        intentFilter.addAction("com.popup.playermusic.action.UPDATE_TITLE");
        intentFilter.addAction("com.popup.playermusic.action.UPDATE_SELECTED");
        intentFilter.addAction("com.popup.playermusic.action.SEEKBAR");
        intentFilter.addAction("com.popup.playermusic.action.UPDATE_BUFFER");
        intentFilter.addAction("com.popup.playermusic.action.STATUS_LOADING");
        intentFilter.addAction("com.popup.playermusic.action.STATUS_LOADING_MORE");
        intentFilter.addAction("com.popup.playermusic.action.STATUS_START");
        intentFilter.addAction("com.popup.playermusic.action.STATUS_PLAY");
        intentFilter.addAction("com.popup.playermusic.action.STATUS_PAUSE");
        intentFilter.addAction("com.popup.playermusic.action.STATUS_STOP");
        intentFilter.addAction("com.popup.playermusic.action.NOTIFICATION_CLOSE");
        intentFilter.addAction("com.popup.playermusic.action.SHOW_MESSAGE");
        intentFilter.addAction("com.popup.playermusic.action.SET_LIST");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    private void bindViews(View view) {
        layoutParent = view.findViewById(R.id.layoutParent);
        layoutBottom = view.findViewById(R.id.layoutBottom);
        // Set before hideBottomBar, which does nothing while the flag is false.
        viewsReady = true;
        hideBottomBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (youTubePlayer != null) {
                youTubePlayer.release();
            }
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false after leaving fullscreen and true otherwise, so a true result means this
     * fragment did not use the back press.
     */
    public boolean handleBackPress() {
        if (fullscreen) {
            updateLayout(false, landscape);
            ((MainActivity) activity).onPlayerExitFullscreen();
            return false;
        }
        return true;
    }

    /**
     * Sends the list and position as a SET_LIST broadcast instead of setting them directly, so a
     * click here takes the same path as one on another screen. Example: tapping row 2 sends pos 2
     * with the whole list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
        intent.putParcelableArrayListExtra("list", videos);
        intent.putExtra("pos", position);
        activity.sendBroadcast(intent);
    }

    @Override
    public void onInitializationFailure(Provider provider, YouTubeInitializationResult result) {

    }

    @Override
    public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored) {
        this.youTubePlayer = player;
        // With the custom layout flag the player leaves fullscreen layout to the app, which
        // updateLayout handles.
        youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        // A restored player goes on with the video it had.
        if (!wasRestored && videos != null && videos.size() > 0) {
            // currentIndex comes from the last SET_LIST; with an empty list nothing loads here,
            // and the next SET_LIST loads the video instead.
            this.youTubePlayer.loadVideo(videos.get(currentIndex).getVideoId());
        }
        youTubePlayer.setPlayerStyle(PlayerStyle.DEFAULT);
        // All three listeners point back to this fragment, so player events reach the callbacks
        // below.
        youTubePlayer.setPlayerStateChangeListener(this);
        youTubePlayer.setPlaylistEventListener(this);
        youTubePlayer.setPlaybackEventListener(this);
    }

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
     * Repeat-one reloads the same video; otherwise shuffle picks a random index, or the index
     * steps forward and wraps. Example: with 3 videos at index 2, the next index is 0.
     */
    @Override
    public void onVideoEnded() {
        Log.e("onLoaded()", "===========>: onVideoEnded");
        if (getRepeatOne() && youTubePlayer != null) {
            youTubePlayer.loadVideo(videos.get(currentIndex).getVideoId());
        } else {
            if (youTubePlayer != null) {
                if (getShuffle()) {
                    currentIndex = random.nextInt(videos.size());
                } else {
                    if (currentIndex < videos.size() - 1) {
                        currentIndex++;
                    } else {
                        currentIndex = 0;
                    }
                }
                youTubePlayer.loadVideo(videos.get(currentIndex).getVideoId());
            }
        }
    }

    /**
     * Runs on every start, repeats included, so the panels and history follow each video the
     * player begins.
     */
    @Override
    public void onVideoStarted() {
        Log.e("onLoaded()", "===========>: onVideoStarted");
        refreshPanels();
        checkVideoHistory();
    }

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
     * Takes BOOK_MARK without acting on it and only SET_LIST changes the queue.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.popup.playermusic.action.BOOK_MARK")) {

            } else if (action.equals("com.popup.playermusic.action.SET_LIST")) {
                ArrayList<PopupVideoYoutube> list = intent.getParcelableArrayListExtra("list");
                int pos = intent.getIntExtra("pos", 0);
                // Rejects a missing list or an out-of-range position before any state changes.
                // Example: a list of 3 with pos 3 is ignored, so currentIndex stays valid.
                if (list == null || pos < 0 || pos >= list.size()) {
                    return;
                }
                // Generic types are not checked at run time, so each element is tested before the
                // list becomes videos; one wrong item drops the whole broadcast.
                for (Object item : list) {
                    if (!(item instanceof PopupVideoYoutube)) {
                        return;
                    }
                }
                // The received list object itself becomes the queue, and refreshPanels later
                // passes that same object to the playing panel.
                videos = list;
                currentIndex = pos;
                // If the player is not ready, only the index is kept and onInitializationSuccess
                // loads that video.
                if (youTubePlayer != null) {
                    youTubePlayer.loadVideo(videos.get(currentIndex).getVideoId());
                }
            }
        }
    };

    /**
     * Follows onVideoEnded's order without the repeat-one check, stepping forward and wrapping to
     * 0 after the last video.
     */
    public void playNext() {
        if (youTubePlayer != null) {
            if (getShuffle()) {
                currentIndex = random.nextInt(videos.size());
            } else {
                if (currentIndex < videos.size() - 1) {
                    currentIndex++;
                } else {
                    currentIndex = 0;
                }
            }
            youTubePlayer.loadVideo(videos.get(currentIndex).getVideoId());
        }
    }

    /**
     * Steps back and wraps to the last video. Example: with 5 videos at index 0, the new index is
     * 4.
     */
    public void playPrevious() {
        if (youTubePlayer != null) {
            if (getShuffle()) {
                currentIndex = random.nextInt(videos.size());
            } else {
                if (currentIndex > 0) {
                    currentIndex--;
                } else {
                    currentIndex = videos.size()-1;
                }
            }
            youTubePlayer.loadVideo(videos.get(currentIndex).getVideoId());
        }
    }

    /**
     * Open the video in browser
     */
    public void openInBrowser() {
        // The link is the YouTube watch address with the current video's id appended.
        String url = "https://www.youtube.com/watch?v=" + videos.get(currentIndex).getVideoId();
        AppUtils.openUrl(activity, url);
    }

    /**
     * Add to favorites
     */
    public void addToFavorites() {
        // Stores the current video, then sends two broadcasts; this fragment's own receiver takes
        // BOOK_MARK but does nothing with it.
        database.addToFavorites(videos.get(currentIndex));
        activity.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
        activity.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
    }

    public void addToAccount() {
        // The current video travels as the videoObject extra of this broadcast.
        Intent intentAddToAccount = new Intent("wotube.intent.add.video.account");
        intentAddToAccount.putExtra("videoObject", videos.get(currentIndex));
        activity.sendBroadcast(intentAddToAccount);
    }

    public void showPlaylistDialog() {
        playlists = playlistStore.getPlaylists();
        // Names go into an array in the same order as playlists, so the dialog's which index picks
        // the matching playlist.
        String[] listNamePlayList = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            listNamePlayList[i] = playlists.get(i).getName();
        }
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Add to playlist");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(listNamePlayList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // add to playlist
                Playlist playlist = playlists.get(which);
                if (playlist != null) {
                    database.addToPlaylist(videos.get(currentIndex), playlist);
                }

            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // This button opens a second dialog for the video at currentIndex when it is tapped, not
        // when the dialog opened.
        dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // new playlist
                showNewPlaylistDialog(videos.get(currentIndex));
            }
        });

        // Closes any dialog still showing, so opening this one twice leaves only the newest on
        // screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The video is fixed by the caller, so a later change of currentIndex does not change what
     * gets added.
     */
    private void showNewPlaylistDialog(final PopupVideoYoutube video) {
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Enter new playlist name");
        final EditText input = new EditText(activity);
        dialogBuilder.setView(input);
        input.requestFocus();
        if (inputMethodManager != null) {
            // Forces the keyboard open so the name can be typed at once.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Trimmed names are checked in order: empty shows one toast, a name already stored
                // shows another, and only a new name creates a playlist.
                String playlistName = input.getText().toString().trim();
                if (!TextUtils.isEmpty(playlistName)) {
                    if (playlistStore.getPlaylistByName(playlistName) == null) {
                        Playlist playlist = new Playlist();
                        playlist.setName(playlistName);
                        // The value addPlaylist returns becomes the id before addToPlaylist
                        // receives the playlist.
                        playlist.setId(playlistStore.addPlaylist(playlist));
                        database.addToPlaylist(video, playlist);
                        activity.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                    } else {
                        Toast.makeText(activity, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Each panel gets the video at currentIndex, and the playing panel gets the whole list and
     * index to mark the current row; videos must be non-empty here.
     */
    private void refreshPanels() {
        detailFragment.setVideo(videos.get(currentIndex));
        relatedFragment.showRelatedVideos(videos.get(currentIndex));
        commentsFragment.setVideoId(videos.get(currentIndex).getVideoId());
        playingFragment.updateVideos(videos, currentIndex);
    }
    /**
     * Reads the stored copy of the current video off the UI thread. An unknown video is saved and
     * added to history; a known one has its stored fields copied into the queue entry and is added
     * to history only when its stored width is 0.
     */
    private void checkVideoHistory() {
        // The list and index change on the UI thread; the thread takes the ones of the video started.
        final ArrayList<PopupVideoYoutube> videos = this.videos;
        final int currentIndex = this.currentIndex;
        new Thread(new Runnable() {
            public void run() {
                if (videos != null && videos.size() > 0) {
                    PopupVideoYoutube existVideo = database.getVideo(videos.get(currentIndex).getVideoId());
                    if (existVideo == null) {
                        database.saveVideo(videos.get(currentIndex));
                        database.addToHistory(videos.get(currentIndex));
                        activity.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
                        activity.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                    } else {
                        // Writes stored data into the list entry itself, which the panels also
                        // hold.
                        videos.get(currentIndex).copyFrom(existVideo);
                        if (existVideo.getWidth() == 0) {
                            database.addToHistory(videos.get(currentIndex));
                            activity.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
                            activity.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
            }
        }).start();
    }

    public boolean getRepeatOne() {
        return repeatOne;
    }

    /**
     * Takes effect the next time a video ends.
     */
    public void setRepeatOne(boolean repeatOne) {
        this.repeatOne = repeatOne;
    }

    public boolean getShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }
}
