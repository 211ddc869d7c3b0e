package unnamed;

import android.annotation.SuppressLint;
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
 * Shows one playlist's videos in either card or row form. It loads more videos when the list is
 * scrolled to the end and hands the chosen slice to the active player.
 */
@SuppressLint("ValidFragment")
public class PlaylistDetailFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, DownloadPaths {

	private View noDataView;
	private View footerView;
	private ListView listView;
	private boolean loaded = false;
	private boolean atListEnd = false;
	private ProgressBar progressBar;
	private VideoLoader videoLoader;

	private VideoListAdapter cardAdapter;
	private VideoListAdapter2 listAdapter;

	private PlaylistInfo playlist;
	private String playlistName;
	private FavoriteManager videoDatabase;
	private InputMethodManager inputMethodManager;
	private PlaylistManager playlistDatabase;

	/**
	 * NOTIFY_ALL_VIDEO redraws both adapters. CHANGE_VIEW switches between grid and row adapters.
	 * The reload action redraws whatever adapters exist.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.popup.playermusic.action.NOTIFY_ALL_VIDEO")) {
				cardAdapter.notifyDataSetChanged();
				listAdapter.notifyDataSetChanged();
			} else if (action.equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")) {
				updateAdapter();
			}else if("action.reload.playlist".equals(action)){
				if(cardAdapter != null){
					cardAdapter.notifyDataSetChanged();
				}
				if(listAdapter != null){
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	private ArrayList<PopupVideoYoutube> videos;

	public PlaylistDetailFragment() {
		
	}
	
	/**
	 * Only this constructor sets playlist, which loadVideos reads.
	 */
	public PlaylistDetailFragment(PlaylistInfo playlist) {
		this.playlist = playlist;
		playlistName = this.playlist.getName();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playlist_detail;
	}

	@Override
	protected void initViews(View view) {
		videoLoader = new VideoLoader(activity);
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistDatabase = new PlaylistManager(activity);
		videoDatabase = new FavoriteManager(activity);
		noDataView = view.findViewById(R.id.layoutNoData);
		progressBar = view.findViewById(R.id.playlist_progressbar);
		listView = view.findViewById(R.id.listViewVideo);
		cardAdapter = new VideoListAdapter(activity);
		listAdapter = new VideoListAdapter2(activity);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		// The adapters are created before the receiver is registered, because its handlers call
		// them.
		loadVideos();
		registerReceiver();
	}

	private void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.popup.playermusic.action.NOTIFY_ALL_VIDEO");
		filter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
		filter.addAction("action.reload.playlist");
		activity.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration made in initViews. A copy restored after process death never ran
		// it (the host closes it first), so there the call throws.
		try {
			activity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
	}

	private void loadVideos() {
		hideKeyboard();
		// A playlist with an empty id loads nothing and sets no adapter.
		if (!TextUtils.isEmpty(playlist.getId())) {
			progressBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {

				@Override
				public void run() {
					videos = videoLoader.getPlaylistVideos(playlist.getSourceId());

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);

							// Both adapters receive the same list object with an empty name, so
							// the row menus show "Delete from Playlist".
							cardAdapter.setVideos(videos, "");
							listAdapter.setVideos(videos, "");
							loaded = true;

							if (videos != null && videos.size() > 0) {
								noDataView.setVisibility(View.GONE);
								// A first load of 20 or more videos adds the footer. It is removed
								// once a later load returns nothing.
								if (videos.size() >= 20) {
									footerView = LayoutInflater.from(activity).inflate(R.layout.layout_footer, null);
									listView.addFooterView(footerView);
								}
							} else {
								noDataView.setVisibility(View.VISIBLE);
							}
							updateAdapter();
						}
					});
				}
			}).start();
		}
	}

	private void updateAdapter() {
		if (isGridMode())
			listView.setAdapter(cardAdapter);
		else
			listView.setAdapter(listAdapter);
	}
	
	/**
	 * The mode flag is read from the host activity, chosen by the same enable-player setting used
	 * in VideoListAdapter2.
	 */
	private boolean isGridMode(){
		return SessionPreferences.getEnablePlayer(activity) == 0 ? ((MainActivity) activity).listViewMode : 
			SessionPreferences.getEnablePlayer(activity) == 1 ? ((PopupMainStreamActivity) activity).listViewMode : ((PopupFloatingMainActivity) activity).listViewMode;
	}

	private void loadMoreVideos() {
		hideKeyboard();
		new Thread(new Runnable() {
			List<PopupVideoYoutube> moreVideos = null;
			@Override
			public void run() {
				moreVideos = videoLoader.loadMorePlaylistVideos();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (moreVideos != null && moreVideos.size() > 0) {
							// add more
							if(isGridMode()){
								cardAdapter.appendVideos(moreVideos);
							}else{
								listAdapter.appendVideos(moreVideos);
							}
						} else {
							// removed footer view
							if (footerView != null)
								listView.removeFooterView(footerView);
						}
					}
				});
			}
		}).start();
	}

	private void hideKeyboard() {
		try {
			// When nothing has focus, getCurrentFocus() returns null. The catch stops that from
			// ending the call.
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last visible row is the last row. With 30 rows, first 25 and 5 visible
		// gives 30.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atListEnd = true;
		} else {
			atListEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// More videos are fetched only after the first load and once scrolling stops at the end.
		if (loaded) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (atListEnd) {
					loadMoreVideos();
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Lists longer than 150 are cut to 51 items starting at the tapped video, and playback
		// starts at index 0. With 200 videos, tapping 180 gives 180 down to 130, while tapping 10
		// gives 10 through 60.
		ArrayList<PopupVideoYoutube> videoList = new ArrayList<PopupVideoYoutube>();
		int length = videos.size();
		if (position >= length) return; // a tap on the footer row
		if (length > 150) {
			if (position >= length - 50) {
				for (int i = position; i >= position - 50; i--)
					videoList.add(videos.get(i));
				position = 0;
			} else if (position <= length - 50) {
				for (int i = position; i <= position + 50; i++)
					videoList.add(videos.get(i));
				position = 0;
			} else {
				position = 0;
			}
		} else {
			videoList = videos;
		}
		// Setting 0 broadcasts the list and opens the embedded player. Setting 1 starts
		// StreamPopupActivity. Any other value only broadcasts.
		if(SessionPreferences.getEnablePlayer(activity) == 0){
			Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
			intent.putParcelableArrayListExtra("list", videoList);
			intent.putExtra("pos", position);
			activity.sendBroadcast(intent);
			((MainActivity) activity).showPlayer();
		}else if(SessionPreferences.getEnablePlayer(activity) == 1){
			Intent intentPopup = new Intent(activity, StreamPopupActivity.class);
			intentPopup.putParcelableArrayListExtra("key_list_Song", videoList);
			intentPopup.putExtra("key_position", position);
			activity.startActivity(intentPopup);
			activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}else{
			Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
			intent.putParcelableArrayListExtra("list", videoList);
			intent.putExtra("pos", position);
			activity.sendBroadcast(intent);
		}
	
	}

}
