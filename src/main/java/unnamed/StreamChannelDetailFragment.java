package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist must come through the one-argument constructor, because initViews and
 * loadPlaylistVideos dereference it.
 */
@SuppressLint("ValidFragment")
public class StreamChannelDetailFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, DownloadPaths {

    private PlaylistInfo playlist;
    private PlaylistManager playlistDatabase;
    private FavoriteManager videoDatabase;

    private ListView listView;
    private ArrayList<PopupVideoYoutube> videos;
    private VideoListAdapter5 listAdapter;
    private SmallVideoAdapter cardAdapter;
    private String playlistId;
    private View emptyView;
    private ProgressBar progressBar;

    private InputMethodManager inputMethodManager;

    private View footerView;

    private VideoLoader videoLoader;
    private boolean loaded = false;
    private boolean atListBottom = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.popup.playermusic.action.NOTIFY_ALL_VIDEO")) {
                listAdapter.notifyDataSetChanged();
                cardAdapter.notifyDataSetChanged();
            } else if (action.equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")) {
                updateAdapter();
            } else if ("action.reload.playlist".equals(action)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                        if (cardAdapter != null) {
                            cardAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };

    public StreamChannelDetailFragment() {
    }

    public StreamChannelDetailFragment(PlaylistInfo playlist) {
        this.playlist = playlist;
        // A null playlist fails here.
        this.playlistId = this.playlist.getSourceId();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_playlist_detail;
    }

    @Override
    protected void initViews(View mLayout) {
        videoLoader = new VideoLoader(activity);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        playlistDatabase = new PlaylistManager(activity);
        videoDatabase = new FavoriteManager(activity);

        emptyView = mLayout.findViewById(R.id.layoutNoData);
        progressBar = mLayout.findViewById(R.id.playlist_progressbar);
        listView = mLayout.findViewById(R.id.listViewVideo);
        listAdapter = new VideoListAdapter5(activity);
        cardAdapter = new SmallVideoAdapter(activity);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        loadPlaylistVideos();
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.popup.playermusic.action.NOTIFY_ALL_VIDEO");
        intentFilter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
        intentFilter.addAction("action.reload.playlist");
        activity.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A copy restored after process death never ran initViews (the host closes it first), so
        // there is no registration to undo.
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
        // Only modes 1 and 2 reset the host menu to the search item.
        if (SessionPreferences.getEnablePlayer(activity) == 1) {
            ((PopupMainStreamActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSearch});
        } else if (SessionPreferences.getEnablePlayer(activity) == 2) {
            ((PopupFloatingMainActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSearch});
        }
    }

    private void loadPlaylistVideos() {
        hideKeyboard();
        // With an empty playlist name nothing loads, and neither the progress bar nor the empty
        // view is shown.
        if (!TextUtils.isEmpty(playlist.getName())) {
            progressBar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    videos = videoLoader.getPlaylistVideos(playlist.getSourceId());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            listAdapter.setVideos(videos);
                            cardAdapter.setVideos(videos);
                            loaded = true;
                            if (videos != null && videos.size() > 0) {
                                emptyView.setVisibility(View.GONE);
                                // A first page of 20 or more videos gets a paging footer, matching
                                // the 20 threshold in loadMoreVideos. The footer is added before
                                // updateAdapter sets the adapter, which older ListView versions
                                // require.
                                if (videos.size() >= 20) {
                                    footerView = LayoutInflater.from(activity).inflate(R.layout.layout_footer, null);
                                    listView.addFooterView(footerView);
                                }
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            updateAdapter();
                        }
                    });
                }
            }).start();
        }
    }

    private void updateAdapter() {
        if (isListViewMode()) {
            listView.setAdapter(listAdapter);
        } else {
            listView.setAdapter(cardAdapter);
        }
    }

    private boolean isListViewMode() {
        if (SessionPreferences.getEnablePlayer(activity) == 0) {
            return ((MainActivity) activity).listViewMode;
        } else if (SessionPreferences.getEnablePlayer(activity) == 1) {
            return ((PopupMainStreamActivity) activity).listViewMode;
        } else {
            return ((PopupFloatingMainActivity) activity).listViewMode;
        }
    }

    private void loadMoreVideos() {
        // When the loader reports fewer than 20 loaded videos, no next page is requested and the
        // footer is removed. With 12 loaded, paging ends here.
        if (20L > videoLoader.getLoadedVideos()) {
            Log.i("DEVLOG", "---------------------------------");
            Log.i("DEVLOG", "NUMBER_OF_VIDEOS_RETURNED : " + 20L);
            Log.i("DEVLOG", "getLoadedVideos()         : " + videoLoader.getLoadedVideos());
            if (footerView != null) {
                listView.removeFooterView(footerView);
            }
        } else {
            hideKeyboard();
            Log.e("DEVLOG", "---------------------------------");
            Log.e("DEVLOG", "NUMBER_OF_VIDEOS_RETURNED : " + 20L);
            Log.e("DEVLOG", "getLoadedVideos()         : " + videoLoader.getLoadedVideos());
            new Thread(new Runnable() {
                List<PopupVideoYoutube> loadedVideos = null;

                @Override
                public void run() {
                    loadedVideos = videoLoader.loadMorePlaylistVideos();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty page ends paging by removing the footer.
                            if (loadedVideos != null && loadedVideos.size() > 0) {
                                if (isListViewMode()) {
                                    listAdapter.addVideos(loadedVideos);
                                } else {
                                    cardAdapter.addVideos2(loadedVideos);
                                }
                            } else {
                                if (footerView != null) {
                                    listView.removeFooterView(footerView);
                                }
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private void hideKeyboard() {
        // Any exception is swallowed, including the case where no view has focus and
        // getCurrentFocus returns null.
        try {
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer, so this becomes true only once the footer is
        // visible.
        if ((firstVisibleItem + visibleItemCount) == (totalItemCount)) {
            atListBottom = true;
        } else {
            atListBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A next page is fetched only after the first load, once scrolling has stopped at the
        // bottom.
        if (loaded && scrollState == SCROLL_STATE_IDLE && atListBottom) {
            loadMoreVideos();
        }
    }

    /**
     * Same 51-item windowing as StreamBookmarkFragment: over 150 videos the clicked row starts the
     * window at index 0, and otherwise the whole list is sent with the clicked position.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        int index = 0;
        ArrayList<PopupVideoYoutube> queue = new ArrayList<>();
        int total = videos.size();
        if (i >= total) return; // a tap on the footer row
        if (total > 150) {
            // near bottom
            if (i >= (total - 50)) {
                for (int j = i; j >= (i - 50); j--) {
                    queue.add(videos.get(j));
                }
                index = 0;
            } else if (i < (total - 50)) {
                // near top
                for (int j = i; j <= (i + 50); j++) {
                    queue.add(videos.get(j));
                }
                index = 0;
            }
        } else {
            queue = videos;
            index = i;
        }
        if (SessionPreferences.getEnablePlayer(activity) == 1) {
            Intent intent = new Intent(activity, StreamPopupActivity.class);
            intent.putParcelableArrayListExtra("key_list_Song", queue);
            intent.putExtra("key_position", index);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
            intent.putParcelableArrayListExtra("list", queue);
            intent.putExtra("pos", index);
            activity.sendBroadcast(intent);
        }
    }
}
