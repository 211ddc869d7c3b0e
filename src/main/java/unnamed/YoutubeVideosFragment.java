package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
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
 * Lists videos of one account category. A list adapter and a grid adapter hold the same rows, so
 * switching the view mode needs no reload.
 */
public class YoutubeVideosFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, DownloadPaths {

    @Override
    protected void initViews(View layoutView) {

        loadingView = layoutView.findViewById(R.id.layoutLoading);
        listAdapter = new VideoListAdapter2(activity);
        gridAdapter = new VideoListAdapter(activity);
        videoStore = new FavoriteManager(activity);

        listView = layoutView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        updateAdapter();

        noDataText = layoutView.findViewById(R.id.tvNodata);
        noDataText.setText("");
        if (repository == null) {
            repository = new CommentPoster(activity);
        }

        initialized = true;
        // Starts with an empty list until loadCategory is called.
        resetList();
        registerReceiver();
    }

    /**
     * i == 0 clears the list before loading. Any other value keeps the current rows until the
     * result replaces them, which the account-reload broadcast uses.
     */
    public void loadCategory(String category, int i) {
        currentCategory = category;
        videos = new ArrayList<PopupVideoYoutube>();
        if (initialized) {
            canLoadMore = false;
            loadingView.setVisibility(View.VISIBLE);
            if (i == 0) { resetList(); }
            if (loadTask != null) { loadTask.cancel(); }

            loadTask = new WorkerThread(activity) {
                @Override
                protected void doWork() {
                    // Categories are matched by exact string. An unknown one leaves videos empty,
                    // so "No data" is shown.
                    if (currentCategory.equals("What To Watch")) {
                        videos = repository.getWatchVideos();
                    } else if (currentCategory.equals("Uploaded")) {
                        videos = repository.getUploadedVideos();
                    } else if (currentCategory.equals("Liked Videos")) {
                        videos = repository.getLikedVideos();
                    } else if (currentCategory.equals("Favorites")) {
                        videos = repository.getFavoriteVideos();
                    }
                    for (PopupVideoYoutube video: videos) {
                        // Only videos with a positive height are passed to videoStore.
                        if (video.getHeight() > 0) {
                            videoStore.saveVideo(video);
                        }

                    }
                }
                @Override
                protected void onFinished() {
                    super.onFinished();
                    loadingView.setVisibility(View.GONE);
                    // Both adapters get the same list so either view mode shows current data.
                    listAdapter.setVideos(videos, currentCategory);
                    gridAdapter.setVideos(videos, currentCategory);
                    Log.e("YoutubeVideosFragment.getVideo(...)", "onPostExcute()----> : " + videos.size());
                    canLoadMore = true;
                    if (videos.size() > 0) { noDataText.setText(""); }
                    else {noDataText.setText("No data");}
                    if (videos.size() >= CommentPoster.PAGE) { showFooter(); }
                }
            };
            loadTask.start();
        }
    }
    /**
     * Same rules as the first load: a page size of at least 25 and a total above the rows in
     * listAdapter.
     */
    public void loadMoreVideos() {
        canLoadMore = false;
        if (initialized && repository != null) {
            if (CommentPoster.PAGE <= repository.getPageSize()) {
                if (repository.getTotalCount() > listAdapter.getCount()) {
                    if (loadTask != null) { loadTask.cancel(); }

                    loadTask = new WorkerThread(activity) {
                        private ArrayList<PopupVideoYoutube> moreVideos = new ArrayList<PopupVideoYoutube>();
                        @Override
                        protected void doWork() {
                            if (currentCategory.equals("What To Watch")) {
                                moreVideos = repository.getMoreWatchVideos();
                            } else if (currentCategory.equals("Uploaded")) {
                                moreVideos = repository.getMoreUploadedVideos();
                            } else if (currentCategory.equals("Liked Videos")) {
                                moreVideos = repository.getMoreLikedVideos();
                            } else if (currentCategory.equals("Favorites")) {
                                moreVideos = repository.getMoreFavoriteVideos();
                            }
                            for (PopupVideoYoutube video: moreVideos) {
                                if (video.getHeight() > 0) {
                                    videoStore.saveVideo(video);
                                }
                            }
                        }
                        @Override
                        protected void onFinished() {
                            super.onFinished();
                            // Both adapters hold videos itself, so one append grows the list
                            // that onItemClick indexes and the other adapter only redraws.
                            listAdapter.appendVideos(moreVideos);
                            gridAdapter.notifyDataSetChanged();
                            canLoadMore = true;
                            if (repository.getTotalCount() <= listAdapter.getCount()) {
                                hideFooter();
                            }
                        }
                    };
                    loadTask.start();
                }
            }
        }
    }

    private void resetList() {

        if (loadingView.getVisibility() == View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
        }
        noDataText.setText("");
        showFooter();
        videos = new ArrayList<PopupVideoYoutube>();
        if (listAdapter != null) {
            listAdapter.setVideos(videos, "");
            gridAdapter.setVideos(videos, "");
            updateAdapter();
        }
        hideFooter();
    }

    public void showFooter() {
        // The guard keeps at most one footer in the list.
        if (!footerShown) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.layout_footer, null, false);
            listView.addFooterView(footerView);
            footerShown = true;
        }
    }


    public void hideFooter() {
        if (footerShown) {
            listView.removeFooterView(footerView);
            footerShown = false;
        }
    }

    @Override
    protected int getLayoutId() { return R.layout.fragment_video; }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Up to 150 videos, the whole list goes to the player, starting at the clicked position.
        // Above 150, 51 videos are sent and playback starts at index 0, the clicked one. With size
        // 200, position 180 sends indices 180 down to 130 in reverse order. Position 20 sends 20
        // up to 70.
        ArrayList<PopupVideoYoutube> queue = new ArrayList<PopupVideoYoutube>();
        int index;
        int size = videos.size();
        if (position >= size) return; // a tap on the footer row
        // Long lists are cut down to about 50 videos next to the clicked one
        if (videos.size() > 150) {
            index = 0;
            if (position >= (size-50)) {
                for (int i = position; i >= position - 50; i--) {
                    queue.add(videos.get(i));
                    index = 0;
                }
            } else if (position <= (size - 50)) {
                for (int i = position; i <= position + 50; i++) {

                    queue.add(videos.get(i));
                    index = 0;
                }
            }
        } else {
            queue = videos;
            index = position;
        }
        // Mode 0 broadcasts the queue and opens the player in MainActivity. Mode 1 starts
        // StreamPopupActivity with its own extra keys. Any other mode only broadcasts.
        if (SessionPreferences.getEnablePlayer(activity) == 0) {
            Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
            intent.putParcelableArrayListExtra("list", queue);
            intent.putExtra("pos", index);
            activity.sendBroadcast(intent);
            ((MainActivity)activity).showPlayer();
        } else if (SessionPreferences.getEnablePlayer(activity) == 1) {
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

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if ((firstVisibleItem+visibleItemCount) == totalItemCount) {
            scrolledToEnd = true;
        } else {
            scrolledToEnd = false;
        }
    }

    private boolean scrolledToEnd = false;
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrolledToEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && canLoadMore) {
            loadMoreVideos();
        }
    }
    /**
     * The context must be the activity type that matches the player setting, or the cast fails.
     */
    private boolean isGridMode() {
        if (SessionPreferences.getEnablePlayer(activity) == 0) {
            return ((MainActivity) activity).listViewMode;
        } else if (SessionPreferences.getEnablePlayer(activity) == 1) {
            return ((PopupMainStreamActivity) activity).listViewMode;
        } else {
            return ((PopupFloatingMainActivity) activity).listViewMode;
        }
    }
    /**
     * Both adapters hold the same rows, so swapping them keeps the content.
     */
    private void updateAdapter() {
        if (isGridMode()) {
            listView.setAdapter(gridAdapter);
        } else {
            listView.setAdapter(listAdapter);
        }
    }
    /**
     * Removal and playlist reloads only redraw rows. An account reload refetches the current
     * category without clearing it, except for "What To Watch". Time-tick and play-started actions
     * reach this receiver but match no branch.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("wotube.intent.removedd.success")) {
                if (listAdapter != null) { listAdapter.notifyDataSetChanged(); }
                if (gridAdapter != null) { gridAdapter.notifyDataSetChanged(); }
            } else if (action.equals("action.reload.playlist")) {
                if (listAdapter != null) { listAdapter.notifyDataSetChanged(); }
                if (gridAdapter != null) { gridAdapter.notifyDataSetChanged(); }
            } else if (action.equals("wotube.intent.reload.video.account")) {
                if (currentCategory != null && !currentCategory.equals("What To Watch")) { loadCategory(currentCategory, 1); }
            } else if (action.equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")) {
                updateAdapter();
            }
        }
    };

    private void registerReceiver(){
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction("wotube.intent.removedd.success");
        filter.addAction("action.reload.playlist");
        filter.addAction("wotube.intent.play.started");
        filter.addAction("wotube.intent.reload.video.account");
        filter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
        getActivity().registerReceiver(receiver, filter);
    }
    private String currentCategory;
    private FavoriteManager videoStore;
    private View footerView;
    private ListView listView;
    private TextView noDataText;
    private RelativeLayout loadingView;
    private WorkerThread loadTask;
    private VideoListAdapter gridAdapter;
    private VideoListAdapter2 listAdapter;
    private CommentPoster repository;
    private ArrayList<PopupVideoYoutube> videos;
    private boolean initialized = false, footerShown = false;
    private boolean canLoadMore = false;
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A receiver that is not registered makes this throw. The exception is logged and
            // ignored.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
