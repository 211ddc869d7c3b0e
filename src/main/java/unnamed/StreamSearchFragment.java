/*
 * Searches YouTube by a query and shows videos, playlists or channels, chosen by the checked
 * button of a segmented radio group that also sets the video sort order. search cancels earlier
 * tasks and starts a task that queries VideoLoader and then fills the adapter matching that order.
 * Once a search has finished, stopping the scroll at the end of the list starts loadMore, which
 * appends the next page. Clicking a playlist or channel pushes a detail fragment through
 * FragmentTransactionHelper, which handleBack pops, and clicking a video hands it to a player. A
 * broadcast receiver registered in initViews and unregistered in onDestroy redraws the video list.
 */
package unnamed;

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
import android.widget.RadioGroup;
import android.widget.TextView;

import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;
import com.callevex.popup.tube2.widget.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

public class StreamSearchFragment extends BaseFragment
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, DownloadPaths {

    private View loadingView;
    private TextView noVideoText;
    private SegmentedRadioGroup radioGroup;
    private ListView listView;
    private VideoListAdapter5 videoAdapter;
    private SearchPlaylistAdapter playlistAdapter;
    private PlaylistSearchAdapter channelAdapter;
    private View footerView;
    private InputMethodManager inputMethodManager;

    /**
     * Latest results of each kind, null until a search of that kind finishes. A new search
     * replaces them rather than merging.
     */
    private ArrayList<PopupVideoYoutube> videos;
    private List<YoutubePlaylist> playlists;
    private List<PlaylistInfo> channels;

    private FragmentTransactionHelper stackManager;
    /**
     * Kept so that a second click while a detail is visible does not push another one, and so
     * handleBack can tell whether to pop.
     */
    private SearchPlaylistDetailFragment playlistFragment;
    private StreamChannelDetailFragment channelFragment;

    private VideoLoader dataSource;
    /**
     * searchTask runs the current search and moreTask the current next-page load; each is
     * cancelled before its replacement starts.
     */
    private WorkerThread pendingTask = null;
    private WorkerThread searchTask = null;
    private WorkerThread moreTask = null;

    /**
     * Last query passed to search, even a blank one; loadMore and a radio change reuse it.
     */
    private String query = "";

    /**
     * Derived from the checked radio button by updateSortOrder. checkedRadioId holds the button id
     * last read, so onCheckedChanged can tell a real change.
     */
    private YoutubeStreams.SearchOrder sortOrder = YoutubeStreams.SearchOrder.Relevance;
    private int checkedRadioId = R.id.button_relevance;

    /**
     * searchCompleted becomes true after the first search shows its results and gates loadMore;
     * atListEnd is kept current by onScroll.
     */
    private boolean searchCompleted = false;
    private boolean atListEnd = false;

    /**
     * For the two playlist-dialog actions the receiver returns at once. A video notification
     * redraws the video adapter directly, while a playlist reload posts the redraw to the UI
     * thread and checks the adapter for null first.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.popup.playermusic.action.ADD_TO_PLAYLIST_SEARCH")
                    || action.equals("com.popup.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")) return;

            if (action.equalsIgnoreCase("com.popup.playermusic.action.NOTIFY_ALL_VIDEO")) videoAdapter.notifyDataSetChanged();
            else if ("action.reload.playlist".equals(action)) {
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (videoAdapter != null) videoAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * Tracks whether footerView is attached, so the footer is added or removed only when its state
     * actually changes.
     */
    private boolean footerShown = false;

    @Override
    protected void initViews(View view) {
        // Sets up the loader, the fragment stack on R.id.root and the keyboard service before
        // anything calls search or hideKeyboard.
        dataSource = new VideoLoader(activity);
        stackManager = new FragmentTransactionHelper(getActivity(), R.id.root);

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        loadingView = view.findViewById(R.id.layoutLoading);
        noVideoText = view.findViewById(R.id.tvNoVideo);
        noVideoText.setText("Search on Youtube");

        radioGroup = view.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);

        listView = view.findViewById(R.id.listViewVideo);
        videoAdapter = new VideoListAdapter5(activity);
        // videos may still be null here; a query kept from an earlier view is searched again at
        // the end of this method.
        videoAdapter.setVideos(videos);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        showFooter();

        playlistAdapter = new SearchPlaylistAdapter(activity);
        playlistAdapter.setPlaylists(playlists);

        channelAdapter = new PlaylistSearchAdapter(activity);
        channelAdapter.setItems(channels);

        // The adapter attached first follows the checked button, so the list matches the mode the
        // next search will use.
        updateSortOrder();
        if (sortOrder == YoutubeStreams.SearchOrder.Playlists) listView.setAdapter(playlistAdapter);
        else if (sortOrder == YoutubeStreams.SearchOrder.Channels) listView.setAdapter(channelAdapter);
        else listView.setAdapter(videoAdapter);
        registerReceiver();

        if (!TextUtils.isEmpty(query)) search(query);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.popup.playermusic.action.ADD_TO_PLAYLIST_SEARCH");
        filter.addAction("com.popup.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
        filter.addAction("com.popup.playermusic.action.NOTIFY_ALL_VIDEO");
        filter.addAction("action.reload.playlist");
        activity.registerReceiver(receiver, filter);
    }

    /**
     * Inflates a fresh footer each time it is attached; the flag keeps a second call from adding
     * another.
     */
    public void showFooter() {
        if (!footerShown) {
            footerView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_footer, null, false);
            listView.addFooterView(footerView);
            footerShown = true;
        }
    }

    /**
     * Detaches the footer only if showFooter attached it.
     */
    public void hideFooter() {
        if (footerShown) {
            Log.e("StreamViralSearchFragment", "removeFooterView()----> : ");
            listView.removeFooterView(footerView);
            footerShown = false;
        }
    }

    /**
     * The query is stored and the old search cancelled even for a blank query, which then returns
     * with the list untouched. For a real query the next-page task is cancelled too, so a page
     * from the old search cannot be appended to the new results. The sort order is read again from
     * the radio group before the task uses it.
     */
    public void search(String query) {
        this.query = query;

        if (pendingTask != null) pendingTask.cancel();
        hideKeyboard();
        noVideoText.setText("");

        if (searchTask != null) searchTask.cancel(); // cancels any existing search tasks on search
        if (TextUtils.isEmpty(query.trim())) return;
        if (moreTask != null) moreTask.cancel(); // the last search's next page
        loadingView.setVisibility(View.VISIBLE);
        updateSortOrder();

        // doWork stores results only in the field matching the order, so the other two keep their
        // earlier results.
        searchTask = new WorkerThread(activity) {
            @Override
            protected void doWork() {
                if (sortOrder == YoutubeStreams.SearchOrder.Playlists)
                    playlists = dataSource.searchPlaylists(StreamSearchFragment.this.query);
                else if (sortOrder == YoutubeStreams.SearchOrder.Channels)
                    channels = dataSource.searchChannels(StreamSearchFragment.this.query);
                else videos = dataSource.searchVideos(StreamSearchFragment.this.query, sortOrder);
            }

            @Override
            protected void onFinished() {
                // Each branch attaches its adapter, gives it the new results and sets the footer:
                // fewer than 20 results hide it and 20 or more show it, so 15 playlists hide it
                // and 20 show it. With null or no results the footer stays as it was and the
                // no-result text is shown.
                if (sortOrder == YoutubeStreams.SearchOrder.Playlists) {
                    listView.setAdapter(playlistAdapter);
                    playlistAdapter.setPlaylists(playlists);
                    if (playlists != null && playlists.size() > 0) {
                        if (playlists.size() < 20L) {
                            hideFooter();
                        } else {
                            showFooter();
                        }
                    }
                    if (playlists != null && playlists.size() > 0) noVideoText.setText("");
                    else noVideoText.setText("No result. Please check internet and try again!");
                }
                else if (sortOrder == YoutubeStreams.SearchOrder.Channels) {
                    listView.setAdapter(channelAdapter);
                    channelAdapter.setItems(channels);
                    if (channels != null && channels.size() > 0) {
                        if (channels.size() < 20L) {
                            hideFooter();
                        } else {
                            showFooter();
                        }
                    }
                    if (channels != null && channels.size() > 0) noVideoText.setText("");
                    else noVideoText.setText("No result. Please check internet and try again!");
                }
                else {
                    listView.setAdapter(videoAdapter);
                    videoAdapter.setVideos(videos);
                    if (videos != null && videos.size() > 0) {
                        if (videos.size() < 20L) {
                            hideFooter();
                        } else {
                            showFooter();
                        }
                    }
                    if (videos != null && videos.size() > 0) noVideoText.setText("");
                    else noVideoText.setText("No result. Please check internet and try again!");
                }
                // Only from here on may scrolling trigger loadMore; the loading view is hidden
                // whatever the result.
                searchCompleted = true;
                loadingView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        };
        searchTask.start();
    }

    /**
     * An unknown id leaves sortOrder as it was, but checkedRadioId still takes the id just read.
     */
    private void updateSortOrder() {
        checkedRadioId = radioGroup.getCheckedRadioButtonId();
        switch (checkedRadioId) {
            case R.id.button_relevance:
                sortOrder = YoutubeStreams.SearchOrder.Relevance;
                break;

            case R.id.button_published:
                sortOrder = YoutubeStreams.SearchOrder.Published;
                break;

            case R.id.button_viewcount:
                sortOrder = YoutubeStreams.SearchOrder.ViewCount;
                break;

            case R.id.button_playlists:
                sortOrder = YoutubeStreams.SearchOrder.Playlists;
                break;

            case R.id.button_channels:
                sortOrder = YoutubeStreams.SearchOrder.Channels;
                break;

            default:
                break;
        }
    }

    /**
     * getCurrentFocus returns null when no view has focus, and the catch absorbs the resulting
     * exception, so the keyboard step never stops a search.
     */
    private void hideKeyboard() {
        try {
            if (inputMethodManager.isActive())
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    /**
     * Reruns the search only when the new button differs from the one last read and a query
     * exists; search then reads the new button itself.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedRadioId != checkedId && !TextUtils.isEmpty(query)) search(query);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the item count minus the footers belong to the loading footer, so
        // clicks there are ignored.
        int footerViewsCount = listView.getFooterViewsCount();
        if (position < parent.getCount() - footerViewsCount) {
            // Refreshes sortOrder, but the branch taken below depends on the clicked item's class,
            // not on the order.
            updateSortOrder();
            if (parent.getItemAtPosition(position) instanceof YoutubePlaylist) {
                YoutubePlaylist playlist = (YoutubePlaylist) parent.getItemAtPosition(position);
                if (playlist == null) return;
                // Pushes a detail fragment only when none is visible. Player settings 1 and 2 then
                // cut the host menu down to the sort action, and any other setting leaves the menu
                // as it is.
                if (playlistFragment == null || !playlistFragment.isVisible()) {

                    playlistFragment = new SearchPlaylistDetailFragment(playlist);
                    stackManager.addFragment(playlistFragment, true);

                    if (SessionPreferences.getEnablePlayer(activity) == 1) {
                        ((PopupMainStreamActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
                        ((PopupMainStreamActivity) getActivity()).refreshMenu();
                    } else if (SessionPreferences.getEnablePlayer(activity) == 2) {
                        ((PopupFloatingMainActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
                        ((PopupFloatingMainActivity) getActivity()).refreshMenu();
                    }
                }
            }
            else if (parent.getItemAtPosition(position) instanceof PlaylistInfo) {
                PlaylistInfo info = (PlaylistInfo) parent.getItemAtPosition(position);
                if (info == null) return;
                // Same steps as for playlists, but with a channel detail fragment.
                if (channelFragment == null || !channelFragment.isVisible()) {

                    channelFragment = new StreamChannelDetailFragment(info);
                    stackManager.addFragment(channelFragment, true);

                    if (SessionPreferences.getEnablePlayer(activity) == 1) {
                        ((PopupMainStreamActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
                        ((PopupMainStreamActivity) getActivity()).refreshMenu();
                    } else if (SessionPreferences.getEnablePlayer(activity) == 2) {
                        ((PopupFloatingMainActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
                        ((PopupFloatingMainActivity) getActivity()).refreshMenu();
                    }
                }
            }
            else {
                // Same trimming as for the local list: with over 150 videos, 51 starting at the
                // clicked one are passed with position 0. For example, clicking 160 of 200 passes
                // indexes 160 down to 110.
                ArrayList<PopupVideoYoutube> videos = new ArrayList<>();
                int size = videoAdapter.getVideos().size();
                // Long lists are cut down to about 50 items around the clicked one
                if (size > 150) {
                    if (position >= size - 50) {
                        for (int i = position; i >= position - 50; i--) videos.add(videoAdapter.getVideos().get(i));
                        position = 0;
                    } else if (position <= size - 50) {
                        for (int i = position; i <= position + 50; i++) videos.add(videoAdapter.getVideos().get(i));
                        position = 0;
                    }
                }
                else videos = videoAdapter.getVideos();

                // Player setting 1 starts StreamPopupActivity; any other setting broadcasts
                // SET_LIST with the list and position.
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
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible row, footer included, is the last row. For example, rows 30
        // to 39 visible out of 40 gives 30 + 10 = 40.
        if (firstVisibleItem + visibleItemCount == totalItemCount) atListEnd = true;
        else atListEnd = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only when scrolling has stopped at the end and a search has
        // completed.
        if (searchCompleted && scrollState == SCROLL_STATE_IDLE && atListEnd) loadMore();
    }

    /**
     * Cancels the previous page load first, even when the query is empty and nothing new starts.
     */
    private void loadMore() {
        hideKeyboard();
        if (moreTask != null) moreTask.cancel();
        if (TextUtils.isEmpty(query)) return;

        updateSortOrder();
        // The VideoLoader calls take no query, so the next page follows from what dataSource holds
        // from the last search. Results land in the task's own fields and are appended to the
        // adapter matching the sort order read just before, without touching the footer.
        moreTask = new WorkerThread(activity) {
            List<YoutubePlaylist> playlistResults = null;
            List<PopupVideoYoutube> videoResults = null;
            List<PlaylistInfo> channelResults = null;

            @Override
            protected void doWork() {
                if (sortOrder == YoutubeStreams.SearchOrder.Playlists) playlistResults = dataSource.loadMorePlaylists();
                else if (sortOrder == YoutubeStreams.SearchOrder.Channels) channelResults = dataSource.loadMoreChannels();
                else videoResults = dataSource.loadMoreVideos();
            }

            @Override
            protected void onFinished() {
                if (sortOrder == YoutubeStreams.SearchOrder.Playlists) playlistAdapter.appendPlaylists(playlistResults);
                else if (sortOrder == YoutubeStreams.SearchOrder.Channels) channelAdapter.appendItems(channelResults);
                else videoAdapter.addVideos(videoResults);
            }
        };
        moreTask.start();
    }

    /**
     * Returns false after popping a visible playlist or channel detail. Returns true when neither
     * is visible and nothing was popped.
     */
    public boolean handleBack() {
        if ((playlistFragment != null && playlistFragment.isVisible())
                || (channelFragment != null && channelFragment.isVisible()))
        {
            stackManager.popFragment();
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initViews.
        activity.unregisterReceiver(receiver);
    }

}
