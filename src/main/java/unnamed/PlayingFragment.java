/*
 * Shows the current playing list in a ListView, with a loading view that stays visible until a
 * non-empty list arrives. A tap broadcasts the whole shown list and the tapped position.
 * setPlayingList may run before the views exist: it stores the list and position, and initViews
 * replays them once ready is set. A receiver, registered at most once as tracked by
 * receiverRegistered, refreshes the adapter on a reload-playlist broadcast and is unregistered in
 * onDestroy.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;

public class PlayingFragment extends BaseFragment implements AdapterView.OnItemClickListener, DownloadPaths {
    private StreamVideoAdapter playingAdapter;
    private ListView listView;
    private ArrayList<PopupVideoYoutube> videos;
    /**
     * Set in initViews after the list view and adapter exist; until then setPlayingList only
     * stores its arguments.
     */
    private boolean ready;
    private int position;
    private View loadingView;
    private boolean receiverRegistered = false;

    @Override
    protected void initViews(View view) {
        registerReceiver();
        loadingView = view.findViewById(R.id.layoutLoadingPlaying);
        loadingView.setVisibility(View.VISIBLE);
        listView = (ListView) view.findViewById(R.id.listViewPlaying);
        playingAdapter = new StreamVideoAdapter(activity);
        listView.setAdapter(playingAdapter);
        listView.setOnItemClickListener(this);
        ready = true;
        setPlayingList(videos, position);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_playing;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            activity.unregisterReceiver(receiver);
            receiverRegistered = false;
        }

    }

    /**
     * A null or empty list is stored but leaves the loading view showing and the adapter
     * unchanged; a non-empty one fills the adapter and scrolls to the given position.
     */
    public void setPlayingList(ArrayList<PopupVideoYoutube> videos, int position) {
        this.videos = videos;
        this.position = position;
        if (ready && this.videos != null && this.videos.size() > 0) {
            loadingView.setVisibility(View.GONE);
            playingAdapter.setVideos(this.videos, this.position);
            listView.setSelection(this.position);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        loadingView.setVisibility(View.VISIBLE);
        // Footer rows are excluded from the rebuilt list; for example, 10 rows plus 1 footer give
        // 10 videos. The loading view stays visible until the next non-empty setPlayingList.
        int footerViewsCount = listView.getFooterViewsCount();
        ArrayList<PopupVideoYoutube> list = new ArrayList<PopupVideoYoutube>();
        for (int i = 0; i < parent.getCount() - footerViewsCount; i++) {
            list.add((PopupVideoYoutube) parent.getItemAtPosition(i));
        }
        Intent intent = new Intent("action.stream.playing");
        intent.putParcelableArrayListExtra("key_list_Song", list);
        intent.putExtra("key_position", position);
        activity.sendBroadcast(intent);
    }

    /**
     * The flag stops a second registration and lets onDestroy unregister only what was registered;
     * time-tick broadcasts match the filter but are not acted on.
     */
    private void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction("action.reload.playlist");
            activity.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.reload.playlist".equals(action)) {
                // Runs the adapter refresh on the UI thread, and skips it when no adapter has been
                // created yet.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (playingAdapter != null) {
                            playingAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };
}
