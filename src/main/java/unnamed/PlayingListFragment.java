/*
 * Shows the player's current list with the playing row marked, and turns a row tap into a SET_LIST
 * broadcast. updateVideos may arrive before the views exist: it stores the list and index, and
 * initViews replays them through the loaded flag. The loading view shows at start and on each tap,
 * and hides once a non-empty list arrives.
 */
package unnamed;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;

public class PlayingListFragment extends BaseFragment implements OnItemClickListener {
    private HighlightVideoAdapter adapter;
    private ListView listView;
    private boolean loaded;
    private View loadingView;
    private int currentIndex;
    private ArrayList<PopupVideoYoutube> videos;

    @Override
    protected void initViews(View view) {
        loadingView = view.findViewById(R.id.layoutLoadingPlaying);
        loadingView.setVisibility(View.VISIBLE);
        listView = (ListView) view.findViewById(R.id.listViewPlaying);
        adapter = new HighlightVideoAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // loaded is set before the replay so the list and index stored by earlier calls reach the
        // adapter.
        loaded = true;
        updateVideos(videos, currentIndex);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_playing;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("onDestroy()", "===========>: onDestroy Playing Fragment");
    }

    /**
     * A null or empty list leaves the loading view showing and the adapter unchanged.
     */
    public void updateVideos(ArrayList<PopupVideoYoutube> videos, int currentIndex) {
        this.videos = videos;
        this.currentIndex = currentIndex;
        if (loaded) {
            if (this.videos != null && this.videos.size() > 0) {
                loadingView.setVisibility(View.GONE);
                adapter.setVideos(this.videos, this.currentIndex);
                // Scrolls the list so the current row is in view.
                listView.setSelection(this.currentIndex);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        loadingView.setVisibility(View.VISIBLE);
        // Footer rows are left out so the rebuilt list holds only videos and pos matches its
        // index. Example: 10 video rows plus 1 footer give a 10-item list.
        int footerViews = listView.getFooterViewsCount();
        ArrayList<PopupVideoYoutube> videos = new ArrayList<PopupVideoYoutube>();
        int count = parent.getCount();
        for (int i = 0; i < count - footerViews; i++) {
            videos.add((PopupVideoYoutube) parent.getItemAtPosition(i));
        }
        Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
        intent.putParcelableArrayListExtra("list", videos);
        intent.putExtra("pos", position);
        activity.sendBroadcast(intent);
        // PlayerFragment2 shows this list in PopupMainStreamActivity, whose player is already in view.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onPlayingItemClicked();
        }
    }
}
