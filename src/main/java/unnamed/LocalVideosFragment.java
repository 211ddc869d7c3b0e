/*
 * Lists the videos of one Playlist and hands a clicked video, with the videos near it, to a
 * player. initViews builds two adapters over the same data and picks one from the host activity's
 * listViewMode. It then starts a background load through FavoriteManager and registers a broadcast
 * receiver, which onDestroy unregisters. The receiver reloads the list, swaps the adapter or
 * redraws both adapters on request. A click either starts StreamPopupActivity or broadcasts
 * SET_LIST, depending on the player setting.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;

import java.util.ArrayList;

/**
 * Shows the videos of one Playlist, loaded off the UI thread. Two adapters share the list and
 * are swapped by view mode.
 */
@SuppressLint("ValidFragment")
public class LocalVideosFragment extends BaseFragment implements AdapterView.OnItemClickListener, DownloadPaths {

    /**
     * Filled by reloadVideos on a background thread and read by onItemClick. It may be null until
     * the first load finishes, or if the loader returns none.
     */
    private ArrayList<PopupVideoYoutube> videos;

    private ListView listView;
    private PlaylistVideoAdapter2 listAdapter;
    private CachedVideoAdapter gridAdapter;

    private FavoriteManager loader;
    private RelativeLayout loadingLayout;
    private TextView emptyText;

    /**
     * Handles the three actions registerReceiver adds. A refresh reloads from storage, a view
     * change swaps the adapter, and a playlist reload only redraws both adapters, posting that
     * work to the UI thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL")) {
                reloadVideos();
            }
            else if (action.equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")) {
                updateAdapter();
            }
            else if ("action.reload.playlist".equals(action)) {
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (listAdapter != null) listAdapter.notifyDataSetChanged();
                        if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * The playlist that both adapters and the loader work on; the no-argument constructor leaves
     * it null.
     */
    private Playlist playlist;

    public LocalVideosFragment() {
    }

    @SuppressLint("ValidFragment")
    public LocalVideosFragment(Playlist item) {
        this.playlist = item;
    }

    @Override
    protected void initViews(View view) {
        // Order matters here: both adapters must exist before updateAdapter attaches one and
        // before reloadVideos feeds them. The receiver is registered last, once everything it
        // touches exists.
        loader = new FavoriteManager(activity);
        loadingLayout = view.findViewById(R.id.layoutLoading);
        emptyText = view.findViewById(R.id.tvNodata);
        emptyText.setText("");
        listView = view.findViewById(R.id.listView);
        listAdapter = new PlaylistVideoAdapter2(activity, playlist);
        gridAdapter = new CachedVideoAdapter(activity, playlist);
        listView.setOnItemClickListener(this);
        updateAdapter();
        reloadVideos();
        registerReceiver();
    }

    private void updateAdapter() {
        if (isListMode()) listView.setAdapter(listAdapter);
        else listView.setAdapter(gridAdapter);
    }

    /**
     * Reads listViewMode from the host activity, whose class follows the player setting: 0 means
     * MainActivity, 1 means PopupMainStreamActivity, and any other value means
     * PopupFloatingMainActivity. The cast fails if the host is of another class.
     */
    private boolean isListMode() {
        return SessionPreferences.getEnablePlayer(activity) == 0 ?
                ((MainActivity) activity).listViewMode : SessionPreferences.getEnablePlayer(activity) == 1 ?
                ((PopupMainStreamActivity) activity).listViewMode : ((PopupFloatingMainActivity) activity).listViewMode;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL");
        filter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
        filter.addAction("action.reload.playlist");
        activity.registerReceiver(receiver, filter);
    }

    /**
     * Loads on a new thread, then posts to the UI thread to give the same list to both adapters,
     * so switching view needs no reload. A null or empty result shows No video, and the loading
     * layout is hidden either way.
     */
    private void reloadVideos() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                videos = loader.getPlaylistVideos(playlist);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.setVideos(videos);
                        gridAdapter.setVideos(videos);

                        loadingLayout.setVisibility(View.GONE);
                        if (videos != null && videos.size() > 0) {
                            emptyText.setText("");
                        } else {
                            emptyText.setText("No video");
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initViews.
        activity.unregisterReceiver(receiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the list handed to the player; lists of up to 150 videos are passed whole with
        // the clicked position.
        ArrayList<PopupVideoYoutube> videos = new ArrayList<>();
        int size = this.videos.size();
        // Long lists are cut down to about 50 items around the clicked one
        if (size > 150) {
            // Example with 200 videos: a click on 180 takes indexes 180 down to 130, which is 51
            // items in reverse, and a click on 10 takes 10 up to 60. Either way the clicked video
            // comes first, so position becomes 0.
            if (position >= size - 50) {
                for (int i = position; i >= position - 50; i--) videos.add(this.videos.get(i));
                position = 0;
            } else if (position <= size - 50) {
                for (int i = position; i <= position + 50; i++) videos.add(this.videos.get(i));
                position = 0;
            }
        }
        else videos = this.videos;

        // Player setting 1 opens StreamPopupActivity with the list. Any other value broadcasts
        // SET_LIST with the list and position to whatever receiver handles that action.
        if (SessionPreferences.getEnablePlayer(activity) == 1) {
            Intent intent = new Intent(activity, StreamPopupActivity.class);
            intent.putParcelableArrayListExtra("key_list_Song", videos);
            intent.putExtra("key_position", position);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
            intent.putParcelableArrayListExtra("list", videos);
            intent.putExtra("pos", position);
            activity.sendBroadcast(intent);
        }
    }
}
