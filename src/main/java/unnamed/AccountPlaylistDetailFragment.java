/*
 * Shows the videos of one account playlist and hands a tapped video, with a queue around it, to
 * whichever player the saved player mode selects. initViews builds both adapters, starts
 * loadVideos and registers the broadcast receiver. loadVideos fetches the first page on a plain
 * thread, then fills both adapters on the UI thread and sets loaded. Once loaded, a scroll that
 * comes to rest on the last row calls loadMoreVideos, which asks the same VideoLoader for the next
 * page. isGridMode picks which of the two adapters the ListView shows, both after the first load
 * and on a view-change broadcast.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint's ValidFragment check is silenced because of the playlist constructor; a copy the framework
 * rebuilds goes through the no-argument constructor and so has no playlist.
 */
@SuppressLint("ValidFragment")
public class AccountPlaylistDetailFragment extends BaseFragment 

implements  AbsListView.OnScrollListener, AdapterView.OnItemClickListener, DownloadPaths {

	

	private PlaylistManager playlistManager;

	

	private FavoriteManager videoManager;

	private ListView listView;

	/**
	 * Written by the loader thread in loadVideos and read by onItemClick to build the play queue.
	 */
	private ArrayList<PopupVideoYoutube> videos;

	/**
	 * Both adapters are given the same videos, so updateAdapter can switch between them without
	 * fetching again.
	 */
	private VideoListAdapter3 gridAdapter;



	private AddToPlaylistAdapter listAdapter;

	private ProgressBar progressBar;

	private InputMethodManager inputMethodManager;

	private YoutubePlaylist playlist;

	private View footerView, noDataView;

	private String playlistName;

	private VideoLoader videoLoader;

	

	/**
	 * Set once the first page has been applied; until then onScrollStateChanged never asks for
	 * more.
	 */
	private boolean loaded = false;

	private boolean scrolledToBottom = false;

	private boolean loadingMore = false;

	public AccountPlaylistDetailFragment() {

		

	}

	public AccountPlaylistDetailFragment(YoutubePlaylist playlist){

		this.playlist = playlist;

		// The title is read here, so the playlist passed in must not be null.
		playlistName = this.playlist.getTitle();

		

	}

	@Override

	protected void initViews(View rootView) {

		videoLoader = new VideoLoader(activity);

		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		playlistManager = new PlaylistManager(activity);

		videoManager = new FavoriteManager(activity);

		noDataView = rootView.findViewById(R.id.layoutNoData);

		progressBar = rootView.findViewById(R.id.playlist_progressbar);

		listView = rootView.findViewById(R.id.listViewVideo);

		

		gridAdapter = new VideoListAdapter3(activity);

		listAdapter = new AddToPlaylistAdapter(activity);

		listView.setOnItemClickListener(this);

		listView.setOnScrollListener(this);

		loadVideos();

		// Registered after the first load has started; onDestroy undoes the registration.
		registerReceiver();

		

	}

	private void registerReceiver(){

		IntentFilter intent = new IntentFilter();

    	intent.addAction("com.popup.playermusic.action.NOTIFY_ALL_VIDEO");

    	intent.addAction("com.popup.playermusic.action.CHANGE_VIEW");

    	intent.addAction("action.reload.playlist");

    	// From Android 13 a receiver registered at runtime must say whether other apps may reach
    	// it; RECEIVER_NOT_EXPORTED keeps it to broadcasts from this app.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

    		activity.registerReceiver(receiver, intent, Context.RECEIVER_NOT_EXPORTED);

    	} else {

    		activity.registerReceiver(receiver, intent);

    	}

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		

		@Override

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Both adapters are refreshed, including the one not attached, so either is current
			// when the view mode switches.
			if(action.equalsIgnoreCase("com.popup.playermusic.action.NOTIFY_ALL_VIDEO")){

				gridAdapter.notifyDataSetChanged();

				listAdapter.notifyDataSetChanged();

			}

			else if (action.equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")){

				// A view-mode change only swaps which adapter the ListView holds; no data is
				// fetched again.
				updateAdapter();

			}

			else if("action.reload.playlist".equals(action)){

				if (gridAdapter != null) {

					gridAdapter.notifyDataSetChanged();

				}

				if (listAdapter != null) {

					listAdapter.notifyDataSetChanged();

				}

			}



		}

	};

	@Override

	public void onDestroy() {

		super.onDestroy();

		// A copy restored after process death never ran initViews (the host closes it first), so
		// there is no registration to undo.
		try {
			activity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}

	}

	private void loadVideos() {

		hideKeyboard();

		// A playlist with an empty id loads nothing, so loaded stays false and scrolling never
		// pages.
		if(!TextUtils.isEmpty(playlist.getId())) {

			progressBar.setVisibility(View.VISIBLE);

			

			new Thread(new Runnable() {

				

				@Override

				public void run() {

					// Runs off the UI thread; only the runnable posted below touches views.
					videos = videoLoader.getPlaylistVideos(playlist.getId());

					activity.runOnUiThread(new Runnable() {

						

						@Override

						public void run() {

							progressBar.setVisibility(View.GONE);

							gridAdapter.setVideos(videos);

							listAdapter.setVideos(videos);

							loaded = true;

							if(videos != null && videos.size() >0){

								noDataView.setVisibility(View.GONE);

								// A first page of 20 or more means there may be another, so a
								// loading footer is added; a shorter page gets none.
								if(videos.size() >= 20){

									footerView = LayoutInflater.from(activity).inflate(R.layout.layout_footer,  null);

									listView.addFooterView(footerView);

								}

							}else{

								noDataView.setVisibility(View.VISIBLE);

							}

							// The adapter is attached only now, after any footer has been added,
							// and follows the host's current mode.
							updateAdapter();

						}

					});

				}

			}).start();

		}

	}

	private void updateAdapter(){

		if(isGridMode()){

			listView.setAdapter(gridAdapter);

		}else{

			listView.setAdapter(listAdapter);

		}

	}

	private boolean isGridMode(){

		// Reads listViewMode from the host, cast to the activity the player mode implies: 0 is
		// MainActivity, 1 is PopupMainStreamActivity, any other value PopupFloatingMainActivity. A
		// host of another type fails the cast.
		return  SessionPreferences.getEnablePlayer(activity) == 0 ? ((MainActivity) activity).listViewMode:(SessionPreferences.getEnablePlayer(activity) == 1 ? ((PopupMainStreamActivity) activity).listViewMode: ((PopupFloatingMainActivity) activity).listViewMode);

	}

	private void loadMoreVideos() {

		Log.i("PlaylistDetail", "loadMoreResults()");

		loadingMore = true;

		// A loader count below 20 is taken as the end of the playlist: the footer goes and no
		// request is made. A count of 13 stops here; a count of 20 or 40 fetches again.
		if (20L > videoLoader.getLoadedVideos()) {

			Log.i("PlaylistDetail", "---------------------------------");

			Log.i("PlaylistDetail", "NUMBER_OF_VIDEOS_RETURNED : " + 20L);

			Log.i("PlaylistDetail", "getLoadedVideos()         : " + videoLoader.getLoadedVideos());

			if (footerView != null) {

				listView.removeFooterView(footerView);

			}

			loadingMore = false;

			

		} else {

			hideKeyboard();

			Log.e("PlaylistDetail", "---------------------------------");

			Log.e("PlaylistDetail", "NUMBER_OF_VIDEOS_RETURNED : " + 20L);

			Log.e("PlaylistDetail", "getLoadedVideos()         : " + videoLoader.getLoadedVideos());

			Log.i("PlaylistDetail", "hahahahahahaha");

			new Thread(new Runnable() {

				List<PopupVideoYoutube> loadedVideos = null;

		

				@Override

				public void run() {

					

					// The result is applied on the UI thread to whichever adapter is attached, and
					// a null or empty page removes the footer.
					loadedVideos = videoLoader.loadMorePlaylistVideos();

					activity.runOnUiThread(new Runnable() {

						

						@Override

						public void run() {

							if (loadedVideos != null && loadedVideos.size() > 0) {

								if(isGridMode()){

									gridAdapter.appendVideos(loadedVideos);

								}else{

									listAdapter.addVideos(loadedVideos);

								}

							} else {

								if (footerView != null) {

									listView.removeFooterView(footerView);

								}

							}

						}

					});

				}

			}).start();

		}

	}

	private void hideKeyboard() {

		try {

			if(inputMethodManager.isActive()) {

				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

			}

		} catch (Exception e) {

			// No focused view: nothing to hide

		}

	}

	@Override

	protected int getLayoutId() {

		return R.layout.fragment_playlist_detail;

	}

	@Override

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// True when the last row, footer included, is on screen; for example a first row of 10
		// plus 5 visible rows equals a total of 15.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {

			scrolledToBottom = true;

		} else {

			scrolledToBottom = false;

		}

	}

	@Override

	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Paging waits for the first page and for the scroll to come to rest at the bottom, so one
		// fling gives at most one request.
		if (loaded) {

			if (scrollState == SCROLL_STATE_IDLE) {

				if (scrolledToBottom) {

					loadMoreVideos();

				}

			}

		}

	}

	@Override

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Long lists are cut down to the clicked video and its 50 neighbours
		ArrayList<PopupVideoYoutube> queue = new ArrayList<>();

		int k = videos.size();
		if (position >= k) return; // a tap on the footer row

		// With 200 videos, tapping 170 (at or past 150) queues 170 down to 120, which is 51 items
		// in reverse order; tapping 10 queues 10 up to 60. Either way the tapped video comes
		// first, so position becomes 0.
		if(k>150){

			if(position>=k-50){

				for(int i=position;i>=position-50;i--){

					queue.add(videos.get(i));

				}

				position=0;



			}else if(position<=k-50){

				for(int i=position;i<=position+50;i++){

					queue.add(videos.get(i));

				}

				position=0;



			}

		}else {

			// Up to 150 videos the whole list is queued and the tapped position is kept.
			queue = videos;

		}

		// Mode 0 broadcasts the queue and asks MainActivity to show its player; mode 1 starts
		// StreamPopupActivity with its own extra keys; any other mode only broadcasts.
		if(SessionPreferences.getEnablePlayer(activity)==0){



			Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");

			intent.putParcelableArrayListExtra("list", queue);

			intent.putExtra("pos",position);

			activity.sendBroadcast(intent);

			((MainActivity) activity).showPlayer();

		}else if(SessionPreferences.getEnablePlayer(activity)==1){

			Intent intent = new Intent(activity, StreamPopupActivity.class);

			intent.putParcelableArrayListExtra("key_list_Song", queue);

			intent.putExtra("key_position", position);

			activity.startActivity(intent);

			activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);

		}else{



			Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");

			intent.putParcelableArrayListExtra("list", queue);

			intent.putExtra("pos",position);

			activity.sendBroadcast(intent);

		}


	}



	

}
