/*
 * Runs YouTube searches in one of five modes picked by a segmented radio group: three video sort
 * orders, playlists and channels. Each mode shows its results through its own adapter. search
 * builds a WorkerThread whose doWork fills the videos, playlists or channels field and whose
 * onFinished binds the matching adapter. After the first search finishes, coming to rest at the
 * list end calls loadMore, which appends the next page from the same VideoLoader. Tapping a
 * playlist or channel pushes a detail fragment, and tapping a video sends a window of the list to
 * the player by broadcast. sortOrder, query and the three result fields are shared by the UI code
 * and both task kinds.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.widget.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    private InputMethodManager inputManager;
    private ListView listView;
    private VideoListAdapter3 videoAdapter;
    private SearchPlaylistAdapter playlistAdapter;
    private PlaylistSearchAdapter channelAdapter;

    private ArrayList<PopupVideoYoutube> videos;
    private List<YoutubePlaylist> playlists;
    private List<PlaylistInfo> channels;

    private View loadingView;
    private TextView noVideoText;
    private SegmentedRadioGroup radioGroup;
    private FragmentTransactionHelper fragmentNavigator;

    private SearchPlaylistDetailFragment playlistFragment;
    private ChannelDetailFragment channelFragment;

    private VideoLoader videoRepository;

    private WorkerThread lastTask = null;
    /**
     * At most one search task and one page task are kept. Starting a new one cancels the stored
     * one first, and a new search also cancels the page task.
     */
    private WorkerThread searchTask = null;
    private WorkerThread moreTask = null;

    private String query = "";
    private YoutubeStreams.SearchOrder sortOrder = YoutubeStreams.SearchOrder.Relevance;

    private View footerView;

    /**
     * The radio id seen by the last readSortOrder call. onCheckedChanged compares against it to
     * tell a real mode change from a repeat.
     */
    private int checkedRadioId = R.id.button_relevance;

    /**
     * Set after the first search finishes and never reset here. Until then, scrolling cannot
     * trigger loadMore.
     */
    private boolean searchDone = false;
    private boolean atScrollEnd = false;

    @Override
    protected void initViews(View rootView) {

        videoRepository = new VideoLoader(activity);
        fragmentNavigator = new FragmentTransactionHelper(getActivity(), R.id.root);
        inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        loadingView = rootView.findViewById(R.id.layoutLoading);

        noVideoText = rootView.findViewById(R.id.tvNoVideo);
        noVideoText.setText("Search on Youtube");
        radioGroup = rootView.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);

        listView = rootView.findViewById(R.id.listViewVideo);
        videoAdapter = new VideoListAdapter3(activity);
        // Adapters start with whatever the result fields hold, which is null before any search, so
        // a rebuilt view shows the earlier results.
        videoAdapter.setVideos(videos);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // The footer is added before any setAdapter call, which ListView required before API 19.
        addFooter();

        playlistAdapter = new SearchPlaylistAdapter(activity);
        playlistAdapter.setPlaylists(playlists);

        channelAdapter = new PlaylistSearchAdapter(activity);
        channelAdapter.setItems(channels);

        // The adapter first shown follows the radio button that is checked when the view is built.
        readSortOrder();
        if (sortOrder == YoutubeStreams.SearchOrder.Playlists) {
            listView.setAdapter(playlistAdapter);
        } else if (sortOrder == YoutubeStreams.SearchOrder.Channels) {
            listView.setAdapter(channelAdapter);
        } else {
            listView.setAdapter(videoAdapter);
        }

        registerActionReceiver();
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.popup.playermusic.action.ADD_TO_PLAYLIST_SEARCH");
        filter.addAction("com.popup.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
        filter.addAction("com.popup.playermusic.action.NOTIFY_ALL_VIDEO");
        activity.registerReceiver(actionReceiver, filter);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only NOTIFY_ALL_VIDEO, matched ignoring case, passes this test; the two other
            // registered actions fall through and do nothing.
            if (!action.equals("com.popup.playermusic.action.ADD_TO_PLAYLIST_SEARCH")
                    && !action.equals("com.popup.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")
                    && action.equalsIgnoreCase("com.popup.playermusic.action.NOTIFY_ALL_VIDEO")) {
                videoAdapter.notifyDataSetChanged();
            }

        }
    };
    /**
     * Tracks the footer so addFooter and removeFooter can be called repeatedly without adding or
     * removing it twice.
     */
    private boolean footerAdded = false;

    /**
     * Inflates a fresh footer view each time it is added. In this class it is called only from
     * initViews, so once removeFooter runs, later searches do not bring the footer back.
     */
    public void addFooter() {
        if (footerAdded == false) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.layout_footer, null, false);
            listView.addFooterView(footerView);
            footerAdded = true;
        }
    }

    public void removeFooter() {
        if (footerAdded == true) {
            listView.removeFooterView(footerView);
            footerAdded = false;
        }
    }


    /**
     * Cancels any search in flight, then runs a new one for the current mode, cancelling any page
     * load of the last one. A blank query only hides the keyboard and clears the hint; no request
     * is made, but the blank query is still stored.
     */
    public void search(final String query) {
        this.query = query;

        if (lastTask != null) {
            lastTask.cancel();
        }

        hideKeyboard();
        noVideoText.setText("");
        if (searchTask != null) {
            searchTask.cancel();
        }
        // A whitespace-only query counts as blank here. onCheckedChanged tests the stored query
        // without trimming, so a query of "  " reaches this method and only hides the keyboard.
        if (!TextUtils.isEmpty(query.trim())) {
            if (moreTask != null) {
                moreTask.cancel();
            }
            loadingView.setVisibility(View.VISIBLE);
            // The mode is read once here. Both doWork and onFinished read the sortOrder
            // field itself, so a later readSortOrder call changes what they see.
            readSortOrder();
            searchTask = new WorkerThread(activity) {

                @Override
                protected void doWork() {
                    // Only the field for the current mode is replaced; the other two keep results
                    // from earlier searches.
                    if (sortOrder == YoutubeStreams.SearchOrder.Playlists) {
                        playlists = videoRepository.searchPlaylists(SearchFragment.this.query);
                    } else if (sortOrder == YoutubeStreams.SearchOrder.Channels) {
                        channels = videoRepository.searchChannels(SearchFragment.this.query);
                    } else
                        videos = videoRepository.searchVideos(SearchFragment.this.query, sortOrder);
                }

                @Override
                protected void onFinished() {
                    if (sortOrder == YoutubeStreams.SearchOrder.Playlists) {
                        listView.setAdapter(playlistAdapter);
                        playlistAdapter.setPlaylists(playlists);
                        // Fewer than 20 results means there is no further page, so the footer
                        // goes. For example, 12 results remove it, 20 or more keep it, and zero or
                        // null keep it but show the no-result message.
                        if (playlists != null && playlists.size() > 0 && 20L > playlists.size()) {
                            removeFooter();
                        }
                        // Both a null result and an empty list show the same no-result message.
                        if (playlists == null || playlists.size() <= 0) {
                            noVideoText.setText("No result. Please check internet and try again!");
                        } else {
                            noVideoText.setText("");
                        }

                    } else if (sortOrder == YoutubeStreams.SearchOrder.Channels) {
                        listView.setAdapter(channelAdapter);
                        channelAdapter.setItems(channels);
                        if (channels != null && channels.size() > 0 && 20L > channels.size()) {
                            removeFooter();
                        }
                        if (channels == null || channels.size() <= 0) {
                            noVideoText.setText("No result. Please check internet and try again!");
                        } else {
                            noVideoText.setText("");
                        }

                    } else {
                        listView.setAdapter(videoAdapter);
                        videoAdapter.setVideos(videos);
                        if (videos != null && videos.size() > 0 && 20L > videos.size()) {
                            removeFooter();
                        }
                        if (videos == null || videos.size() <= 0) {
                            noVideoText.setText("No result. Please check internet and try again!");
                        } else {
                            noVideoText.setText("");
                        }
                    }

                    // Enables loadMore from scrolling. The list is also made visible here in case
                    // it was hidden.
                    searchDone = true;
                    loadingView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                }
            };
            searchTask.start();
        }
    }

    /**
     * Maps the checked radio id to a search order. An id the switch does not list, such as -1 when
     * nothing is checked, leaves sortOrder unchanged but still updates checkedRadioId.
     */
    private void readSortOrder() {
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
        }
    }

    private void hideKeyboard() {
        try {
            if (inputManager.isActive()) {
                // getCurrentFocus returns null when no view has focus. The resulting exception is
                // caught and ignored, so the call does nothing in that case.
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // A mode change reruns the last query only when the id differs from the last one read and
        // a query exists. search then calls readSortOrder itself, so checkedRadioId catches up.
        // For example, with "cats" searched under Relevance, picking Channels reruns "cats" as a
        // channel search.
        if (checkedRadioId != i && !TextUtils.isEmpty(query)) {
            search(query);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

        // getCount includes the footer rows, so a position at or past count minus footers is a tap
        // on the footer and is ignored.
        int footersCount = listView.getFooterViewsCount();
        if (position < adapterView.getCount() - footersCount) {
            readSortOrder();
            // The action is picked by the clicked item's type rather than by sortOrder.
            if (adapterView.getItemAtPosition(position) instanceof YoutubePlaylist) {
                YoutubePlaylist playlist = (YoutubePlaylist) adapterView.getItemAtPosition(position);
                // A new detail fragment is pushed only when none of that kind is showing, so
                // repeated taps do not stack copies.
                if (playlist != null && (playlistFragment == null || !playlistFragment.isVisible())) {
                    playlistFragment = new SearchPlaylistDetailFragment(playlist);
                    fragmentNavigator.addFragment(playlistFragment, true);
                    ((MainActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
                    ((MainActivity) getActivity()).refreshMenu();
                }
            } else if (adapterView.getItemAtPosition(position) instanceof PlaylistInfo) {
                PlaylistInfo channel = (PlaylistInfo) adapterView.getItemAtPosition(position);
                if (channel != null && (channelFragment == null || !channelFragment.isVisible())) {
                    channelFragment = new ChannelDetailFragment(channel);
                    fragmentNavigator.addFragment(channelFragment, true);
                    ((MainActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
                    ((MainActivity) getActivity()).refreshMenu();
                }
            } else {
                // Long lists are cut down to about 50 videos starting at the clicked one
                ArrayList<PopupVideoYoutube> vlist = new ArrayList<PopupVideoYoutube>();
                int totalVideo = videoAdapter.getVideos().size();
                // With 200 videos, tapping index 190 sends indices 190 down to 140 in reverse
                // order, and tapping index 20 sends 20 through 70. pos is then 0 so the tapped
                // video leads. getVideos is called for every item added.
                if (totalVideo > 150) {
                    if (position > totalVideo - 50) {
                        for (int i = position; i >= position - 50; i--) {
                            vlist.add(videoAdapter.getVideos().get(i));
                        }
                        position = 0;
                    } else if (position <= totalVideo - 50) {
                        for (int i = position; i <= position + 50 && i < totalVideo; i++) {
                            vlist.add(videoAdapter.getVideos().get(i));
                        }
                        position = 0;
                    }

                } else {
                    // With 150 or fewer videos, the adapter's own list is sent with the tapped
                    // position unchanged.
                    vlist = videoAdapter.getVideos();
                }

                Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
                intent.putParcelableArrayListExtra("list", vlist);
                intent.putExtra("pos", position);
                activity.sendBroadcast(intent);
                ((MainActivity) activity).showPlayer();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible row is the last row, footer included. For example, a first
        // row of 10 with 8 visible and 18 in total.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            // reached end
            atScrollEnd = true;
        } else {
            atScrollEnd = false;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging waits for the list to come to rest so that a fling passing the end does not
        // request pages mid-scroll.
        if (searchDone && scrollState == SCROLL_STATE_IDLE && atScrollEnd) {
            loadMore();
        }
    }


    /**
     * No query is passed to the loadMore calls, so the next page comes from state the VideoLoader
     * keeps from the last search.
     */
    private void loadMore() {
        hideKeyboard();
        if (moreTask != null) {
            moreTask.cancel();
        }

        // Checks the stored query without trimming, so a whitespace-only query stored by search
        // still lets a page load run.
        if (!TextUtils.isEmpty(query)) {
            readSortOrder();
            moreTask = new WorkerThread(activity) {

                // Each page task keeps its own page in these fields, so the shared result fields
                // still hold the first page.
                List<YoutubePlaylist> playlistsMore = null;
                List<PopupVideoYoutube> videosMore = null;
                List<PlaylistInfo> channelsMore = null;

                @Override
                protected void doWork() {
                    if (sortOrder == YoutubeStreams.SearchOrder.Playlists) {
                        playlistsMore = videoRepository.loadMorePlaylists();
                    } else if (sortOrder == YoutubeStreams.SearchOrder.Channels) {
                        channelsMore = videoRepository.loadMoreChannels();
                    } else
                        videosMore = videoRepository.loadMoreVideos();

                }

                @Override
                protected void onFinished() {
                    if (sortOrder == YoutubeStreams.SearchOrder.Playlists) {
                        playlistAdapter.appendPlaylists(playlistsMore);

                    } else if (sortOrder == YoutubeStreams.SearchOrder.Channels) {
                        channelAdapter.appendItems(channelsMore);

                    } else {
                        videoAdapter.appendVideos(videosMore);
                    }

                }
            };
            moreTask.start();
        }
    }

    public boolean canExit() {
        boolean result = true;
        // && binds tighter than ||, so this reads "playlist detail visible, or channel detail
        // visible". In either case the top fragment is popped and false tells the caller not to
        // exit.
        if (playlistFragment != null && playlistFragment.isVisible() || (channelFragment != null && channelFragment.isVisible())) {
            fragmentNavigator.popFragment();
            result = false;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerActionReceiver in initViews. unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        activity.unregisterReceiver(actionReceiver);
    }
}
