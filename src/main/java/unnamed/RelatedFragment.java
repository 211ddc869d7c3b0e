/*
 * showRelatedVideos stores the video. Once initViews has set ready, it scrolls to the top, cancels
 * any running task and loads the first page of related videos for that id through VideoLoader on a
 * WorkerThread. loaded is false while a page is being fetched and gates paging. onScroll records
 * whether the last row is visible; when scrolling comes to rest there, loadMore appends the next
 * page. A tap collects every video row and broadcasts them with the tapped position.
 */
package unnamed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;
import java.util.List;

/**
 * The embedded player's Related tab: videos related to the current one, a page more when the
 * scroll rests at the end. A tap hands the related list to the player (SET_LIST).
 */
public class RelatedFragment extends BaseFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {
    private ListView listView;
    private AppendableVideoAdapter adapter;
    private View loadingView;
    private WorkerThread loadTask;
    private VideoLoader videoLoader;
    private PopupVideoYoutube video;
    private ArrayList<PopupVideoYoutube> relatedVideos;
    private boolean ready;
    /**
     * False from the start of each fetch until its onFinished, so a rest at the end cannot request
     * a page while one is already being fetched.
     */
    private boolean loaded;
    private boolean atListEnd;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_related;
    }

    @Override
    protected void initViews(View view) {
        videoLoader = new VideoLoader(activity);
        loadingView = view.findViewById(R.id.layoutLoading);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        adapter = new AppendableVideoAdapter(activity);
        // The footer is added before setAdapter and counts in totalItemCount and getCount, so the
        // end is reached when the footer row is on screen.
        listView.addFooterView(LayoutInflater.from(activity).inflate(R.layout.layout_footer, null));
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);
        ready = true;
        showRelatedVideos(video);
    }

    public void showRelatedVideos(PopupVideoYoutube video) {
        // Kept until the views exist, then loaded by initViews.
        this.video = video;
        if (ready && video != null) {
            listView.setSelection(0);
            loadingView.setVisibility(View.VISIBLE);
            if (loadTask != null) {
                loadTask.cancel();
            }
            loaded = false;
            // The id is read before the task starts, so the task fetches for this video even if
            // showRelatedVideos is called again before the task runs.
            final String videoId = video.getVideoId();
            loadTask = new WorkerThread(activity) {
                @Override
                protected void doWork() {
                    relatedVideos = videoLoader.getRelatedVideos(videoId);
                }

                @Override
                protected void onFinished() {
                    loadingView.setVisibility(View.GONE);
                    adapter.setVideos(relatedVideos);
                    loaded = true;
                }
            };
            loadTask.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<PopupVideoYoutube> videos = new ArrayList<PopupVideoYoutube>();
        // The footer rows are left out: with 20 videos and one footer, getCount is 21 and the loop
        // copies positions 0 to 19.
        for (int i = 0; i < parent.getCount() - listView.getFooterViewsCount(); i++) {
            videos.add((PopupVideoYoutube) parent.getItemAtPosition(i));
        }
        Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
        intent.putParcelableArrayListExtra("list", videos);
        intent.putExtra("pos", position);
        activity.sendBroadcast(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 15 rows above, 6 visible and 21 in all, 15 + 6 = 21, so the end is reached.
        atListEnd = firstVisibleItem + visibleItemCount == totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (loaded && scrollState == SCROLL_STATE_IDLE && atListEnd) {
            loadMore();
        }
    }

    private void loadMore() {
        // Cleared before the task starts, so further idle events at the end do not start a second
        // page.
        loaded = false;
        loadTask = new WorkerThread(activity) {
            List<PopupVideoYoutube> moreVideos;

            @Override
            protected void doWork() {
                moreVideos = videoLoader.loadMoreRelatedVideos();
            }

            @Override
            protected void onFinished() {
                adapter.appendVideos(moreVideos);
                loaded = true;
            }
        };
        loadTask.start();
    }
}
