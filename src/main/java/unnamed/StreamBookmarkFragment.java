package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;

import java.util.ArrayList;

/**
 * Shows favorites from FavoriteManager. It uses the list or card adapter depending on the host
 * activity's listViewMode, and reloads or refreshes on broadcasts.
 */
public class StreamBookmarkFragment extends BaseFragment implements AdapterView.OnItemClickListener, DownloadPaths {

    private VideoListAdapter6 bookmarkCardAdapter;
    private FavoriteManager videoDatabase;
    private FavoriteVideoAdapter bookmarkListAdapter;
    private ArrayList<PopupVideoYoutube> videos;
    private ListView listView;
    private View emptyView;
    private View loadingView;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // BOOK_MARK is matched case-sensitively. The other actions ignore case.
            if (action.equals("com.popup.playermusic.action.BOOK_MARK")) {
                loadBookmarks();
            } else if (action.equalsIgnoreCase("com.popup.playermusic.action.NOTIFY_ALL_VIDEO")) {
                bookmarkListAdapter.notifyDataSetChanged();
                bookmarkCardAdapter.notifyDataSetChanged();
            } else if (action.equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")) {
                updateAdapter();
            } else if ("action.reload.playlist".equals(action)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bookmarkListAdapter != null) {
                            bookmarkListAdapter.notifyDataSetChanged();
                        }
                        if (bookmarkCardAdapter != null) {
                            bookmarkCardAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bookmark;
    }

    @Override
    protected void initViews(View mLayout) {
        emptyView = mLayout.findViewById(R.id.layoutNoData);
        loadingView = mLayout.findViewById(R.id.layoutLoading);
        videoDatabase = new FavoriteManager(activity);
        listView = mLayout.findViewById(R.id.listViewVideo);
        listView.setOnItemClickListener(this);
        bookmarkListAdapter = new FavoriteVideoAdapter(activity);
        bookmarkCardAdapter = new VideoListAdapter6(activity);
        // The adapter is attached before loading starts, and both adapters later get the same list
        // object.
        updateAdapter();

        loadBookmarks();
        registerReceiver();
    }

    private void updateAdapter() {
        if (isListViewMode()) {
            listView.setAdapter(bookmarkListAdapter);
        } else {
            listView.setAdapter(bookmarkCardAdapter);
        }
    }

    /**
     * App mode picks the cast: 0 means MainActivity, 1 means PopupMainStreamActivity and anything
     * else means PopupFloatingMainActivity. A host that does not match its mode fails the cast.
     */
    private boolean isListViewMode() {
        if (SessionPreferences.getEnablePlayer(activity) == 0) {
            return ((MainActivity) activity).listViewMode;
        } else if (SessionPreferences.getEnablePlayer(activity) == 1) {
            return ((PopupMainStreamActivity) activity).listViewMode;
        } else {
            return ((PopupFloatingMainActivity) activity).listViewMode;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes initViews ran and registered the receiver.
        activity.unregisterReceiver(receiver);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // reloads the bookmarked videos from db
        intentFilter.addAction("com.popup.playermusic.action.BOOK_MARK");
        intentFilter.addAction("com.popup.playermusic.action.ADD_TO_PLAYLIST_FAVORITE");
        intentFilter.addAction("com.popup.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
        intentFilter.addAction("com.popup.playermusic.action.NOTIFY_ALL_VIDEO");
        intentFilter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
        intentFilter.addAction("action.reload.playlist");
        activity.registerReceiver(receiver, intentFilter);
    }

    /**
     * Reads the database on a worker thread and touches views only inside runOnUiThread. The empty
     * view appears only for a null or empty result.
     */
    private void loadBookmarks() {
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                videos = videoDatabase.getFavoriteVideos();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bookmarkListAdapter.setVideos(videos);
                        bookmarkCardAdapter.setVideos(videos);
                        loadingView.setVisibility(View.GONE);
                        if (videos == null || videos.size() <= 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Lists over 150 items are cut to a 51-item window starting at the clicked row, played from
     * index 0. With total 200, tapping 180 sends items 180 down to 130 in reverse order, and
     * tapping 10 sends items 10 to 60. Because total is over 150, both windows stay within bounds.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        int index = 0;
        ArrayList<PopupVideoYoutube> queue = new ArrayList<>();
        int total = videos.size();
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
        // Mode 1 opens the stream player directly. Every other mode hands the list to its player
        // by broadcast.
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
