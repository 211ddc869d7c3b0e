/*
 * initViews must run first: it wires the list to a PlaylistSearchAdapter, creates the
 * CommentPoster and sets initialized, and until then loadVideos only resets its list field.
 * loadVideos fetches the first page in a WorkerThread and hands it to the adapter in onFinished.
 * Scroll callbacks call loadMoreVideos for later pages once the list rests at its end. items,
 * loadTask, canLoadMore and footerShown are shared by these paths, and each new task cancels the
 * previous one before replacing loadTask.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;

import java.util.ArrayList;

/**
 * Shows the account's subscribed channels from CommentPoster as one page plus more pages on
 * demand. A tap opens the channel's videos in a PlaylistDetailFragment over R.id.root, and the
 * host activity's title and menu are swapped while that panel is visible.
 */
public class SubscriptionsFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Shown when a first-page load begins and hidden in its onFinished; later-page loads leave it
     * alone.
     */
    private RelativeLayout loadingView;

    /**
     * The repository is created only when it is null, so a repeated call on the same instance
     * keeps the existing CommentPoster. Setting initialized at the end unlocks loadVideos and
     * loadMoreVideos.
     */
    @Override
    protected void initViews(View layoutView) {
        panelManager = new FragmentTransactionHelper(getActivity(), R.id.root);
        accountManager = new AccountManager(activity);
        channelAdapter = new PlaylistSearchAdapter(activity);
        loadingView = layoutView.findViewById(R.id.layoutLoading);
        listView = layoutView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(channelAdapter);

        noDataText = layoutView.findViewById(R.id.tvNodata);
        noDataText.setText("");
        if (repository == null) {
            repository = new CommentPoster(activity);
        }
        initialized = true;
        registerDetailsReceiver();
    }

    /**
     * Starts over from the first page: resetList clears the rows, then the adapter's list is
     * replaced with what repository.getVideos returns.
     */
    public void loadVideos() {
        items = new ArrayList<PlaylistInfo>();
        if (initialized) {
            canLoadMore = false;
            loadingView.setVisibility(View.VISIBLE);
            resetList();
            if (loadTask != null) { loadTask.cancel(); }
            loadTask = new WorkerThread(activity) {
                @Override
                protected void doWork() {
                    // onFinished reads items afterwards, so the result must be non-null; its size
                    // decides the No data text and the footer.
                    items = repository.getVideos();
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    loadingView.setVisibility(View.GONE);
                    // The adapter keeps this list object, so later appendItems calls grow items as
                    // well.
                    channelAdapter.setItems(items);
                    // canLoadMore is cleared when any load starts and set again only here or on
                    // the later-page path. Scrolling during a load cannot queue a second one.
                    canLoadMore = true;
                    if (items.size() > 0) { noDataText.setText(""); }
                    else {noDataText.setText("No data");}
                    if (items.size() >= CommentPoster.PAGE) { showFooter(); }
                }
            };
            loadTask.start();
        }
    }

    public void loadMoreVideos() {
        // Cleared before the checks and set back only in onFinished. If any check below fails,
        // canLoadMore stays false, and scrolling starts no further page until loadVideos finishes
        // again.
        canLoadMore = false;
        if (initialized && repository != null) {
            // Fetches only when getPageSize() is at least CommentPoster.PAGE and the total count
            // exceeds the rows already in the adapter. For example, a total of 40 with 20 rows
            // loaded passes, but 40 with 40 does not.
            if (CommentPoster.PAGE <= repository.getPageSize()) {
                if (repository.getTotalCount() > channelAdapter.getCount()) {
                    if (loadTask != null) { loadTask.cancel(); }
                    loadTask = new WorkerThread(activity) {

                        // Starts empty; if getMoreVideos returns null, appendItems ignores it and
                        // nothing is added.
                        private ArrayList<PlaylistInfo> moreItems = new ArrayList<PlaylistInfo>();

                        @Override
                        protected void doWork() {
                            moreItems = repository.getMoreVideos();
                        }
                        @Override
                        protected void onFinished() {
                            super.onFinished();
                            channelAdapter.appendItems(moreItems);
                            canLoadMore = true;
                            // The footer is dropped once the adapter holds the whole total. For
                            // example, 40 rows of a 40 total hide it, while 30 of 40 keep it.
                            if (repository.getTotalCount() <= channelAdapter.getCount()) {
                                hideFooter();
                            }
                        }
                    };
                    loadTask.start();
                }
            }
        }
    }

    /**
     * Empties the shown list and the status text and makes the loading view visible.
     */
    private void resetList() {

        if (loadingView.getVisibility() == View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
        }

        noDataText.setText("");
        // showFooter followed by hideFooter always ends with the footer removed and footerShown
        // false, whatever state the list was in before.
        showFooter();
        items = new ArrayList<PlaylistInfo>();
        if (channelAdapter != null) {
            listView.setAdapter(channelAdapter);
            channelAdapter.setItems(items);
        }
        hideFooter();
    }

    /**
     * The guard keeps at most one footer in the list, the one hideFooter removes.
     */
    public void showFooter() {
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
    protected int getLayoutId() {
        return R.layout.fragment_video;
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer was added without data, so getItemAtPosition returns null for it, and the
        // check below ignores taps on that row.
        PlaylistInfo item = (PlaylistInfo) parent.getItemAtPosition(position);
        if (item != null) {
            // Only one channel panel opens at a time; taps are ignored while it is visible.
            if (detailPanel == null || !detailPanel.isVisible()) {
                detailPanel = new PlaylistDetailFragment(item);
                panelManager.addFragment(detailPanel, true);
                // The preference decides the host type: 0 means MainActivity, 1 means
                // PopupMainStreamActivity, and anything else means PopupFloatingMainActivity. The
                // casts fail if the running activity is of another type. Each branch keeps only
                // the sort action and stores the current title for handleBackPressed.
                if (SessionPreferences.getEnablePlayer(activity) == 0) {
                    ((MainActivity)getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
                    ((MainActivity) getActivity()).refreshMenu();
                    savedTitle = ((MainActivity)getActivity()).currentTitle;
                    ((MainActivity)getActivity()).setTitle(item.getName());
                } else if (SessionPreferences.getEnablePlayer(activity) == 1) {
                    ((PopupMainStreamActivity)getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
                    ((PopupMainStreamActivity) getActivity()).refreshMenu();
                    savedTitle = ((PopupMainStreamActivity)getActivity()).currentTitle;
                    ((PopupMainStreamActivity)getActivity()).setTitle(item.getName());
                } else {
                    ((PopupFloatingMainActivity)getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
                    ((PopupFloatingMainActivity) getActivity()).refreshMenu();
                    savedTitle = ((PopupFloatingMainActivity)getActivity()).currentTitle;
                    ((PopupFloatingMainActivity)getActivity()).setTitle(item.getName());
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list counts as at its end when the last visible row is the last row, footer
        // included. For example, first 12, visible 8 and total 20 set scrolledToEnd.
        if ((firstVisibleItem+visibleItemCount) == totalItemCount) {
            scrolledToEnd = true;
        } else {
            scrolledToEnd = false;
        }
    }

    private boolean scrolledToEnd = false;
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads only after scrolling stops at the end, not while the list is still moving.
        if (scrolledToEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && canLoadMore) {
            loadMoreVideos();
        }
    }

    private BroadcastReceiver detailsReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("wotube.intent.load.details")) {
                intent.getIntExtra("this.Position", 0);
            }
        }

    };
    private void registerDetailsReceiver(){
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction("wotube.intent.load.details");
        getActivity().registerReceiver(detailsReceiver, filter);
    }

    private View footerView;
    private ListView listView;
    private TextView noDataText;
    private WorkerThread loadTask;
    private CommentPoster repository;
    private PlaylistSearchAdapter channelAdapter;
    private ArrayList<PlaylistInfo> items;
    private boolean initialized = false, footerShown = false;
    private AccountManager accountManager;
    private FragmentTransactionHelper panelManager;
    private PlaylistDetailFragment detailPanel;
    private CharSequence savedTitle = "";
    private boolean canLoadMore = false;

    /**
     * Returns false when it consumed the back press by popping the channel panel, restoring
     * savedTitle and emptying the menu items. Returns true, changing nothing, when no panel is
     * visible.
     */
    public boolean handleBackPressed() {
        if (detailPanel != null && detailPanel.isVisible()) {
            panelManager.popFragment();
            if (SessionPreferences.getEnablePlayer(activity) == 0) {
                ((MainActivity)getActivity()).setTitle(savedTitle);
                ((MainActivity)getActivity()).setMenuItems(new Integer[0]);
            } else if (SessionPreferences.getEnablePlayer(activity) == 1) {
                ((PopupMainStreamActivity)getActivity()).setTitle(savedTitle);
                ((PopupMainStreamActivity)getActivity()).setMenuItems(new Integer[0]);
            } else {
                ((PopupFloatingMainActivity)getActivity()).setTitle(savedTitle);
                ((PopupFloatingMainActivity)getActivity()).setMenuItems(new Integer[0]);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, for example if initViews did not run; the catch logs it instead.
        try {
            activity.unregisterReceiver(detailsReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
