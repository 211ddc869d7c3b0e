package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;

public class HistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private ListView listView;
	private HistoryVideoAdapter historyListAdapter;

	private FavoriteManager loader;
	private ArrayList<PopupVideoYoutube> history;
	private View loadingView;
	private View noDataView;
	private VideoListAdapter4 historyGridAdapter;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if(action.equals("com.popup.playermusic.action.UPDATE_HISTORY")) {
				loadHistory();
			} else if(action.equalsIgnoreCase("com.popup.playermusic.action.NOTIFY_ALL_VIDEO")){
				historyListAdapter.notifyDataSetChanged();
				historyGridAdapter.notifyDataSetChanged();
			} else if(action.equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")){
				updateAdapter();
			}
		}

	};

	@Override
	protected void initViews(View view) {
		noDataView = view.findViewById(R.id.layoutNoData);
		loadingView = view.findViewById(R.id.layoutLoading);
		loader = new FavoriteManager(activity);
		listView = view.findViewById(R.id.listViewVideo);
		listView.setOnItemClickListener(this);
		historyListAdapter = new HistoryVideoAdapter(activity);
		historyGridAdapter = new VideoListAdapter4(activity);
		updateAdapter();

		loadHistory();
		registerReceiver();
	}

	private void updateAdapter() {
		if(isListMode()) {
			listView.setAdapter(historyListAdapter);
		} else {
			listView.setAdapter(historyGridAdapter);
		}
	}

	private boolean isListMode() {
		return ((MainActivity) activity).listViewMode;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_history;
	}


	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.popup.playermusic.action.UPDATE_HISTORY");
		filter.addAction("com.popup.playermusic.action.ADD_TO_PLAYLIST_FAVORITE");
		filter.addAction("com.popup.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
		filter.addAction("com.popup.playermusic.action.NOTIFY_ALL_VIDEO");
		filter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
		activity.registerReceiver(receiver, filter);
	}

	private void loadHistory() {
		loadingView.setVisibility(View.VISIBLE);
		noDataView.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				history = loader.getHistoryVideos();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						historyListAdapter.setVideos(history);
						historyGridAdapter.setVideos(history);
						loadingView.setVisibility(View.GONE);						
						if(history != null && history.size() > 0) {
						} else {
							noDataView.setVisibility(View.VISIBLE);							
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		int sizeFooter = listView.getFooterViewsCount();
		ArrayList<PopupVideoYoutube> queue = new ArrayList<PopupVideoYoutube>();
		for (int i = 0; i < arg0.getCount() - sizeFooter; i++) {
			queue.add((PopupVideoYoutube) arg0.getItemAtPosition(i));
		}
		Intent intentSend = new Intent("com.popup.playermusic.action.SET_LIST");
		intentSend.putParcelableArrayListExtra("list", queue);
		intentSend.putExtra("pos", pos);
		activity.sendBroadcast(intentSend);

		((MainActivity) activity).showPlayer();

	}
}
