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

@SuppressLint("ValidFragment")
public class ChannelDetailFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, DownloadPaths {

	private ListView listView;
	private VideoListAdapter listAdapter;
	private View footerView;
	private VideoLoader dataSource;
	private InputMethodManager inputMethodManager;

	private String playlistId;

	private boolean hasLoaded = false;
	private boolean atBottom = false;
	private ArrayList<PopupVideoYoutube> videos;
	private VideoListAdapter2 gridAdapter;
	private PlaylistInfo playlistInfo;
	private ProgressBar loadingBar;
	private View noDataView;
	private PlaylistManager playlistManager;
	private FavoriteManager loader;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equalsIgnoreCase("com.popup.playermusic.action.NOTIFY_ALL_VIDEO")){
				listAdapter.notifyDataSetChanged();
				gridAdapter.notifyDataSetChanged();
			} else if(action.equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")){
				updateAdapter();
			} else if("action.reload.playlist".equals(action)) {
				if(listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				if(gridAdapter != null) {
					gridAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	public ChannelDetailFragment() {

	}

	@SuppressLint("ValidFragment")
	public ChannelDetailFragment(PlaylistInfo info) {
		playlistInfo = info;
		playlistId = playlistInfo.getSourceId();
	}


	@Override
	protected void initViews(View view) {
		dataSource = new VideoLoader(activity);
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistManager = new PlaylistManager(activity);
		loader = new FavoriteManager(activity);
		noDataView = view.findViewById(R.id.layoutNoData);
		loadingBar = view.findViewById(R.id.playlist_progressbar);
		listView = view.findViewById(R.id.listViewVideo);
		listAdapter = new VideoListAdapter(activity);
		gridAdapter = new VideoListAdapter2(activity);

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		

		loadVideos();
		registerReceiver();
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.popup.playermusic.action.NOTIFY_ALL_VIDEO");
		filter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
		filter.addAction("action.reload.playlist");
		activity.registerReceiver(receiver, filter);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// A copy restored after process death never ran initViews (the host closes it first), so
		// there is no registration to undo.
		try {
			activity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
		if(SessionPreferences.getEnablePlayer(activity)==0){
			((MainActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSearch});
		}else if(SessionPreferences.getEnablePlayer(activity)==1){
			((PopupMainStreamActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSearch});
		} else{
			((PopupFloatingMainActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSearch});
		}
		
	}

	private void loadVideos() {
		hideKeyboard();
		if(!TextUtils.isEmpty(playlistInfo.getId())) {
			loadingBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {

				@Override
				public void run() {
					videos = dataSource.getPlaylistVideos(playlistInfo.getSourceId());
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingBar.setVisibility(View.GONE);
							listAdapter.setVideos(videos, "");
							gridAdapter.setVideos(videos, "");
							hasLoaded = true;
							if(videos == null || videos.size() <= 0) {
								noDataView.setVisibility(View.VISIBLE);
							} else {
								noDataView.setVisibility(View.GONE);
								if(videos.size() >= 20) {
									footerView = LayoutInflater.from(activity).inflate(R.layout.layout_footer, null);
									listView.addFooterView(footerView);
								}
							}
							updateAdapter();
						}
					});
				}
			}).start();
		}
	}

	private void updateAdapter() {
		if(isListMode()) {
			listView.setAdapter(listAdapter);
		} else {
			listView.setAdapter(gridAdapter);
		}
	}
	private boolean isListMode() {
		if(SessionPreferences.getEnablePlayer(activity)==0){
			return ((MainActivity) activity).listViewMode;
		}else if(SessionPreferences.getEnablePlayer(activity)==1){
			return ((PopupMainStreamActivity) activity).listViewMode;
		} else {
			return ((PopupFloatingMainActivity) activity).listViewMode;
		}
		
	}
	private void loadMoreVideos() {
		hideKeyboard();
		new Thread(new Runnable() {
			List<PopupVideoYoutube> moreVideos = null;

			@Override
			public void run() {
				moreVideos = dataSource.loadMorePlaylistVideos();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(moreVideos != null && moreVideos.size() > 0) {
							if(isListMode()){
								listAdapter.appendVideos(moreVideos);
							} else {
								gridAdapter.appendVideos(moreVideos);
							}
						} else {
							if(footerView != null) {
								listView.removeFooterView(footerView);
							}

						}

					}
				});
			}
		}).start();
	}

	private void hideKeyboard() {
		try {
			if(inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playlist_detail;
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (hasLoaded) {
			if(scrollState == SCROLL_STATE_IDLE && atBottom) {
				loadMoreVideos();
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		ArrayList<PopupVideoYoutube> queue = new ArrayList<PopupVideoYoutube>();
		int count = videos.size();
		if (pos >= count) return; // a tap on the footer row
		int index = 0;
		// Long lists only pass about 50 items next to the clicked one
		if (count > 150) {
			if (pos > count - 50) {
				for (int i = pos; i >= pos - 50; i--) {
					queue.add(videos.get(i));
				}
				index = 0;
			} else {
				if (pos <= count - 50) {
					for (int i = pos; i <= pos + 50 && i < count; i++) {
						queue.add(videos.get(i));
					}
					index = 0;
				} else {
					index = 0;
				}
			}
		} else {
			queue = videos;
			index = pos;
		}
		if(SessionPreferences.getEnablePlayer(activity)==0){
			Intent intentSend = new Intent("com.popup.playermusic.action.SET_LIST");
			intentSend.putParcelableArrayListExtra("list", queue);
			intentSend.putExtra("pos", index);
			activity.sendBroadcast(intentSend);

			((MainActivity) activity).showPlayer();
		}else if(SessionPreferences.getEnablePlayer(activity)==1){
			Intent i = new Intent(activity, StreamPopupActivity.class);
			i.putParcelableArrayListExtra("key_list_Song", queue);
			i.putExtra("key_position", index);
			activity.startActivity(i);
			activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}else{
			Intent intentSend = new Intent("com.popup.playermusic.action.SET_LIST");
			intentSend.putParcelableArrayListExtra("list", queue);
			intentSend.putExtra("pos", index);
			activity.sendBroadcast(intentSend);
		}
		
	}
}
