/*
 * Lists popular videos from VideoLoader.getViralVideos, filtered by country, date range, sort
 * order and category, with three spinners for the filters. The country choices are parsed in the
 * background from a JSON text file opened through AppUtils, and the spinners are filled once that
 * finishes. The adapter shown follows listViewMode on whichever of three host activities
 * SessionPreferences.getEnablePlayer selects. loadVideos resets the list and fetches the first
 * page. Coming to rest at the list end calls loadMore, and both share loadTask, so starting one
 * cancels the other. A tap either opens StreamPopupActivity or broadcasts SET_LIST, depending on
 * the player mode.
 */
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
import android.widget.Spinner;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViralVideoFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private ListView listView;

    private ArrayList<PopupVideoYoutube> videos;
    private VideoListAdapter3 listAdapter;
    private AddToPlaylistAdapter smallListAdapter;
    private WorkerThread loadTask;

    private View loadingView;
    private VideoLoader videoRepository;

    /**
     * Gates loadMore. It is false while any load is running and after a short page, and true once
     * a load finishes with more possibly available.
     */
    private boolean hasMore = false;
    private boolean atScrollEnd = false;
    /**
     * Until initViews sets this, loadVideos only records the result count, since the views and
     * adapters do not exist yet.
     */
    private boolean initialized;

    private BroadcastReceiver changeViewReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")) {
                updateAdapter();
            }
        }
    };

    @Override
    protected void initViews(View rootView) {

        videoRepository = new VideoLoader(activity);
        loadingView = rootView.findViewById(R.id.layoutLoading);
        listView = rootView.findViewById(R.id.listView);
        listAdapter = new VideoListAdapter3(activity);
        smallListAdapter = new AddToPlaylistAdapter(activity);
        // The footer goes on before updateAdapter's first setAdapter call, which ListView required
        // before API 19.
        addFooter();
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        updateAdapter();
        bindSpinners(rootView);
        // Set before loadVideos so that the first call actually fetches.
        initialized = true;

        loadCountries();
        loadVideos(resultCount);
        registerReceiver();
    }

    /**
     * Shows the spinner and gives both adapters a new empty list. Whatever state the footer starts
     * in, the addFooter and removeFooter pair leaves it removed; loadVideos adds it back when a
     * full page arrives.
     */
    private void reload() {
        if (loadingView.getVisibility() == View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
        }
        addFooter();
        videos = new ArrayList<PopupVideoYoutube>();
        if (listAdapter != null && smallListAdapter != null) {
            listAdapter.setVideos(videos);
            smallListAdapter.setVideos(videos);
        }
        removeFooter();

    }

    View footerView;
    private boolean footerAdded = false;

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

    private void updateAdapter() {
        if (isListView()) {
            listView.setAdapter(listAdapter);
        } else {
            listView.setAdapter(smallListAdapter);
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
        activity.registerReceiver(changeViewReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(changeViewReceiver);
    }

    private boolean isListView() {
        // Mode 0 reads MainActivity, mode 1 reads PopupMainStreamActivity, and any other value
        // reads PopupFloatingMainActivity. The host must be the matching class or the cast throws
        // ClassCastException.
        if(SessionPreferences.getEnablePlayer(activity)==0)
         return ((MainActivity) activity).listViewMode;
        else if(SessionPreferences.getEnablePlayer(activity)==1)
            return ((PopupMainStreamActivity) activity).listViewMode;
        else
            return ((PopupFloatingMainActivity) activity).listViewMode;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_soft;
    }

    /**
     * dateFilter and sortFilter stay "" until a spinner supplies a value. resultCount starts at
     * "20" and is passed to the loader as text.
     */
    String dateFilter = "";
    String sortFilter = "";
    Country country = new Country();
    String resultCount = "20";
    String categoryId = "";

    /**
     * Lists the videos of one category (a YouTube category id, as CategoryAdapter.getItem gives;
     * "" for all) with the current filters.
     */
    public void setCategory(String categoryId) {
        this.categoryId = categoryId;
        loadVideos(resultCount);
    }

    /**
     * The count is stored even before initialization, so a call made then still takes effect on
     * the first load.
     */
    public void loadVideos(String countResult) {
        this.resultCount = countResult;
        if (initialized) {
            // Clearing hasMore first stops a scroll from starting loadMore while this load is in
            // flight.
            hasMore = false;
            loadingView.setVisibility(View.VISIBLE);
            reload();
            if (loadTask != null) {
                loadTask.cancel();
            }
            loadTask = new WorkerThread(activity) {
                @Override
                protected void doWork() {
                    // The category is set on the loader before the fetch, since getViralVideos
                    // takes no category argument.
                    videoRepository.setCategoryId(categoryId);
                    videos = videoRepository.getViralVideos(country, SessionPreferences.getYoutubeApiKey(activity), resultCount, dateFilter, sortFilter);
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    listAdapter.setVideos(videos);
                    smallListAdapter.setVideos(videos);
                    // Paging is re-enabled even when the result is empty.
                    hasMore = true;
                    // The 20 threshold is fixed rather than taken from resultCount. For example,
                    // with resultCount "50", a result of 30 videos still re-adds the footer, while
                    // 15 videos leave it off as reload left it.
                    if (videos.size() > 0 && 20L <= videos.size()) {
                        addFooter();
                    }


                    loadingView.setVisibility(View.GONE);


                }
            };
            loadTask.start();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            // reached end
            atScrollEnd = true;
        } else {
            atScrollEnd = false;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (hasMore && scrollState == SCROLL_STATE_IDLE && atScrollEnd) {
            loadMore();
        }
    }

    /**
     * Only reached while hasMore is true, which holds only after the last load finished, so the
     * cancel normally finds a completed task.
     */
    private void loadMore() {
        if (loadTask != null) {
            loadTask.cancel();
        }

        // Paging is blocked until this page arrives, so lingering at the end cannot queue
        // duplicate requests.
        hasMore = false;
        loadTask = new WorkerThread(activity) {
            List<PopupVideoYoutube> moreVideos = null;

            @Override
            protected void doWork() {
                // Only the API key is passed, so the loader continues from its own state from the
                // last getViralVideos call.
                moreVideos = videoRepository.loadMoreViralVideos(SessionPreferences.getYoutubeApiKey(activity));
            }

            @Override
            protected void onFinished() {
                // The page is appended only to the adapter currently shown.
                if (isListView()) {
                    listAdapter.appendVideos(moreVideos);
                    Log.e("ViralVideoSoftByFragment", "onPostExcute()----> adapter: ");
                } else {
                    smallListAdapter.addVideos(moreVideos);
                    Log.e("ViralVideoSoftByFragment", "onPostExcute()----> adapterSmall: ");
                }
                hasMore = true;
                // A page of 1 to 19 videos is taken as the last one: the footer goes and paging
                // stops. An empty page leaves both the footer and hasMore as they were, so a later
                // scroll tries again.
                if (moreVideos.size() > 0 && 20L > moreVideos.size()) {
                    removeFooter();
                    hasMore = false;
                }
            }
        };
        loadTask.start();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Long lists are cut down to about 50 videos starting at the clicked one
        ArrayList<PopupVideoYoutube> vlist = new ArrayList<PopupVideoYoutube>();
        // The window is always taken from listAdapter's list, whichever adapter is on screen.
        int totalVideo = listAdapter.getVideos().size();
        if (position >= totalVideo) return; // a tap on the footer row
        // With 200 videos, tapping index 180 sends 180 down to 130 in reverse order, and tapping
        // index 10 sends 10 through 60. pos then becomes 0. With 150 or fewer, the whole list goes
        // with the tapped position.
        if (totalVideo > 150) {
            if (position > totalVideo - 50) {
                for (int i = position; i >= position - 50; i--) {
                    vlist.add(listAdapter.getVideos().get(i));
                }
                position = 0;
            } else if (position <= totalVideo - 50) {
                for (int i = position; i <= position + 50 && i < totalVideo; i++) {
                    vlist.add(listAdapter.getVideos().get(i));
                }
                position = 0;
            }
        } else {
            vlist = listAdapter.getVideos();
        }

        Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
        intent.putParcelableArrayListExtra("list", vlist);
        intent.putExtra("pos", position);
        // Mode 1 opens StreamPopupActivity with the list and position under its own keys, and the
        // SET_LIST intent is not sent. Other modes broadcast it, and only mode 0 also calls
        // showPlayer.
        if (SessionPreferences.getEnablePlayer(activity) == 1) {
            Intent i = new Intent(activity, StreamPopupActivity.class);
            i.putParcelableArrayListExtra("key_list_Song", vlist);
            i.putExtra("key_position", position);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            activity.sendBroadcast(intent);
            if (SessionPreferences.getEnablePlayer(activity) == 0) {
                ((MainActivity) activity).showPlayer();
            }
        }
    }

    /**
     * Replaced by the parsed list in loadCountries. The country spinner adapter is built from this
     * field in initSpinnerData.
     */
    ArrayList<Country> countries = new ArrayList<Country>();

    private void loadCountries() {

        countries = new ArrayList<Country>();
        new WorkerThread(activity) {

            @Override
            protected void doWork() {
                countries = parseCountries();
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                initSpinnerData();
            }

        }.start();
    }

    /**
     * Always starts with an "All" entry with id -1 and empty location and radius. Expects an
     * object whose "country" array holds entries with id, name, location and radius. On any error
     * the list parsed so far is returned, for example "All" plus the entries before the first bad
     * one.
     */
    private ArrayList<Country> parseCountries() {
        ArrayList<Country> countries = new ArrayList<Country>();
        countries.add(new Country(-1, "All", "", ""));
        try {
            JSONObject json = new JSONObject(AppUtils.readText(AppUtils.openFile("count_radius.txt", getActivity())));
            JSONArray jarray = json.getJSONArray("country");
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jObject = jarray.getJSONObject(i);
                Country c = new Country();
                c.setId(jObject.getInt("id"));
                c.setName(jObject.getString("name"));
                c.setLocation(jObject.getString("location"));
                c.setRadius(jObject.getString("radius"));
                countries.add(c);
            }
            return countries;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countries;
    }

    private Spinner dateSpinner;
    private Spinner sortSpinner;
    private Spinner countrySpinner;

    ArrayList<SortOption> dateOptions;
    ArrayList<SortOption> sortOptions;

    private DateSpinnerAdapter dateAdapter;
    private DateSpinnerAdapter sortAdapter;
    private CountrySpinnerAdapter countryAdapter;

    /**
     * Only the listeners are attached here; the adapters come later in initSpinnerData, once the
     * countries are parsed.
     */
    private void bindSpinners(View rootView) {
        dateSpinner = rootView.findViewById(R.id.spinnerDate);
        sortSpinner = rootView.findViewById(R.id.spinnerSortBy);
        countrySpinner = rootView.findViewById(R.id.spinnerCountry);

        dateSpinner.setOnItemSelectedListener(this);
        sortSpinner.setOnItemSelectedListener(this);
        countrySpinner.setOnItemSelectedListener(this);
    }

    /**
     * The second argument of each SortOption is the value copied into dateFilter or sortFilter
     * when that entry is picked. For example, "This week" gives "w" and "View count" gives
     * "viewCount".
     */
    private void initSpinnerData() {
        dateOptions = new ArrayList<SortOption>();
        dateOptions.add(new SortOption("All time", "all"));
        dateOptions.add(new SortOption("Last hour", "h"));
        dateOptions.add(new SortOption("Today", "d"));
        dateOptions.add(new SortOption("This week", "w"));
        dateOptions.add(new SortOption("This month", "m"));
        dateOptions.add(new SortOption("This year", "y"));

        sortOptions = new ArrayList<SortOption>();
        sortOptions.add(new SortOption("Relevance", "relevance"));
        sortOptions.add(new SortOption("View count", "viewCount"));
        sortOptions.add(new SortOption("Upload date", "date"));
        sortOptions.add(new SortOption("Rating", "rating"));

        dateAdapter = new DateSpinnerAdapter(activity, R.layout.simple_spinner_item, dateOptions);
        sortAdapter = new DateSpinnerAdapter(activity, R.layout.simple_spinner_item, sortOptions);
        countryAdapter = new CountrySpinnerAdapter(activity, R.layout.simple_spinner_item, countries);

        dateSpinner.setAdapter(dateAdapter);
        sortSpinner.setAdapter(sortAdapter);
        countrySpinner.setAdapter(countryAdapter);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The spinner is told apart by its view id. Each change updates one filter and reloads
        // from scratch with all current filters.
        switch (adapterView.getId()) {
            case R.id.spinnerDate:
                dateFilter = dateAdapter.getOption(i).getValue();
                loadVideos(resultCount);
                break;
            case R.id.spinnerSortBy:
                sortFilter = sortAdapter.getOption(i).getValue();
                loadVideos(resultCount);
                break;
            case R.id.spinnerCountry:
                country = countryAdapter.getCountry(i);
                loadVideos(resultCount);
                break;
        }

    }

    /**
     * Nothing changes here; the filters keep their last values.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

}
