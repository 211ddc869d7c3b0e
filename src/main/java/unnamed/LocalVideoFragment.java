/*
 * Shows the videos of one playlist, loaded through FavoriteManager, with either a list adapter or
 * a small-item adapter chosen by MainActivity's listViewMode. initViews builds the views, attaches
 * the adapter, starts a load on a plain thread and registers a receiver. A refresh broadcast
 * reloads the list and a change-view broadcast swaps the adapter. Results are handed back to the
 * UI thread before they touch any view. A tap sends a window of the list to the player with a
 * SET_LIST broadcast and asks MainActivity to show the player.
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
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class LocalVideoFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private RelativeLayout loadingView;
    private TextView emptyText;
    private PlaylistVideoAdapter listAdapter;
    private PlaylistSmallVideoAdapter gridAdapter;

    private FavoriteManager loader;
    private ArrayList<PopupVideoYoutube> videos;
    private Playlist playlist;

    @SuppressLint("ValidFragment")
	public LocalVideoFragment(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    protected void initViews(View rootView) {
        // The loader and both adapters must exist before loadVideos runs, because its UI callback
        // feeds both adapters. The receiver is registered last because its handlers use listView
        // and the adapters.
        loader = new FavoriteManager(activity);
        loadingView = rootView.findViewById(R.id.layoutLoading);
        emptyText = rootView.findViewById(R.id.tvNodata);
        emptyText.setText("");

        listView = rootView.findViewById(R.id.listView);
        listAdapter = new PlaylistVideoAdapter(activity, playlist);
        gridAdapter = new PlaylistSmallVideoAdapter(activity, playlist);
        listView.setOnItemClickListener(this);
        updateView();
        loadVideos();

        registerReceiver();
    }

    private void updateView() {
        if (isListMode()) {
            listView.setAdapter(listAdapter);
        } else {
            listView.setAdapter(gridAdapter);
        }
    }

    private boolean isListMode() {
        // Assumes the host is MainActivity; any other activity makes this cast throw
        // ClassCastException.
        return ((MainActivity) activity).listViewMode;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL");
        filter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
        activity.registerReceiver(refreshReceiver, filter);
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL")) {
                loadVideos();
            } else if (action.equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")) {
                updateView();
            }
        }
    };

    private void loadVideos() {
        loadingView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // videos is written on the plain worker thread and read in the runnable posted
                // back to the UI thread. If two loads overlap, whichever finishes last sets the
                // adapters.
                videos = loader.getPlaylistVideos(playlist);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Both adapters get the same list, so switching the view mode needs no
                        // reload.
                        listAdapter.setVideos(videos);
                        gridAdapter.setVideos(videos);
                        loadingView.setVisibility(View.GONE);
                        // Both a null result and an empty list show the "No video" hint.
                        if (videos == null || videos.size() <= 0) {
                            emptyText.setText("No video");
                        } else {
                            emptyText.setText("");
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
        // Pairs with registerReceiver in initViews. unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        activity.unregisterReceiver(refreshReceiver);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Long lists are cut down to about 50 videos starting at the clicked one
        ArrayList<PopupVideoYoutube> vlist = new ArrayList<PopupVideoYoutube>();
        int totalVideo = videos.size();
        // With 200 videos, clicking index 180 (above 150) sends indices 180 down to 130, which is
        // 51 videos in reverse order. Clicking index 10 sends indices 10 through 60. Either way
        // pos becomes 0, so the clicked video is first.
        if (totalVideo > 150) {
            if (position > totalVideo - 50) {
                for (int i = position; i >= position -50; i--) {
                    vlist.add(videos.get(i));
                }
                position = 0;
            } else if (position <= totalVideo - 50) {
                // The i < totalVideo bound only matters when position is exactly totalVideo - 50.
                // For example, with 200 videos and position 150, indices 150 to 199 are sent,
                // which is 50 videos.
                for (int i = position; i <= position + 50 && i < totalVideo; i++) {
                    vlist.add(videos.get(i));
                }
                position = 0;
            }
        } else {
            // With 150 or fewer videos, the field's own list is sent with the original position.
            vlist = videos;
        }

        // The list and start index travel in the SET_LIST broadcast under the keys "list" and
        // "pos".
        Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
        intent.putParcelableArrayListExtra("list", vlist);
        intent.putExtra("pos", position);
        activity.sendBroadcast(intent);
        ((MainActivity)activity).showPlayer();
    }
}
