/*
 * Shows the videos from FavoriteManager.getHistoryVideos in a list or card adapter chosen by the
 * host activity's listViewMode. initViews sets the adapter, starts a background load and registers
 * a receiver. On that receiver, UPDATE_HISTORY reloads, NOTIFY_ALL_VIDEO and
 * action.reload.playlist redraw both adapters, and CHANGE_VIEW swaps the adapter. A tap turns the
 * loaded videos into a play queue for the stream player or a SET_LIST broadcast.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;

import java.util.ArrayList;

public class StreamHistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener, DownloadPaths {

	private VideoListAdapter7 listAdapter;
	private MainVideoAdapter cardAdapter;
	private ListView listView;
	private FavoriteManager historyDb;
	private View noDataView;
	private View loadingView;
	/**
	 * Assigned on the loader thread and read by onItemClick, which takes its size, so a load must
	 * have finished first.
	 */
	private ArrayList<PopupVideoYoutube> videos;

	@Override
	protected void initViews(View view) {
		noDataView = view.findViewById(R.id.layoutNoData);
		loadingView = view.findViewById(R.id.layoutLoading);

		historyDb = new FavoriteManager(activity);

		listView = view.findViewById(R.id.listViewVideo);
		listView.setOnItemClickListener(this);

		listAdapter = new VideoListAdapter7(activity);
		cardAdapter = new MainVideoAdapter(activity);

		// The adapter is set before loading starts, so the list already has it when the load's
		// callback fills it.
		updateAdapter();

		loadHistory();

		registerReceiver();
	}

	private void updateAdapter() {
		if (isListViewMode()) {
			listView.setAdapter(listAdapter);
		} else {
			listView.setAdapter(cardAdapter);
		}
	}

	// The player type (0 = main app, 1 = stream) decides which host activity holds the view flag
	private boolean isListViewMode() {
		// Any value other than 0 or 1 reads PopupFloatingMainActivity, and a host of a different
		// type fails the cast.
		return SessionPreferences.getEnablePlayer(activity) == 0 ?
				((MainActivity) activity).listViewMode : SessionPreferences.getEnablePlayer(activity) == 1 ?
				((PopupMainStreamActivity) activity).listViewMode :
				((PopupFloatingMainActivity) activity).listViewMode;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in initViews.
		activity.unregisterReceiver(receiver);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_history;
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.popup.playermusic.action.UPDATE_HISTORY");
		// onReceive has no branch for this action or the next one, so both arrive and do nothing.
		filter.addAction("com.popup.playermusic.action.ADD_TO_PLAYLIST_FAVORITE");
		filter.addAction("com.popup.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
		filter.addAction("com.popup.playermusic.action.NOTIFY_ALL_VIDEO");
		filter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
		filter.addAction("action.reload.playlist");
		activity.registerReceiver(receiver, filter);
	}

	/**
	 * Built as a field initializer, so it exists before initViews registers it.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			// UPDATE_HISTORY must match exactly, while the two actions after it are compared
			// ignoring case.
			if (action.equals("com.popup.playermusic.action.UPDATE_HISTORY")) {
				loadHistory();
			} else if (action.equalsIgnoreCase("com.popup.playermusic.action.NOTIFY_ALL_VIDEO")) {
				listAdapter.notifyDataSetChanged();
				cardAdapter.notifyDataSetChanged();
			} else if (action.equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")) {
				updateAdapter();
			} else if ("action.reload.playlist".equals(action)) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
						if (cardAdapter != null) {
							cardAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	};

	private void loadHistory() {
		loadingView.setVisibility(View.VISIBLE);
		// The no-data view is hidden here and shown again only for a null or empty result, so a
		// reload that finds videos leaves it hidden.
		noDataView.setVisibility(View.GONE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				videos = historyDb.getHistoryVideos();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Both adapters get the same list object.
						listAdapter.setVideos(videos);
						cardAdapter.setVideos(videos);
						loadingView.setVisibility(View.GONE);
						if (videos == null || videos.size() <= 0) {
							noDataView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With 200 videos, a tap on 160 takes the first branch and queues 160 down to 110, which
		// is 51 items. A tap on 40 queues 40 through 90. In both cases position becomes 0, so
		// playback starts with the tapped video.
		int maxSize = 150;
		ArrayList<PopupVideoYoutube> list = new ArrayList<>();
		int size = videos.size();
		int before = 50;
		int after = 50;
		if (size > maxSize) {
			// Long lists are cut to a window of items around the clicked one
			if (position >= size - after) {
				for (int i = position; i >= position - before; i--) {
					list.add(videos.get(i));
				}
				position = 0;
			} else if (position <= size - after) {
				for (int i = position; i <= position + after; i++) {
					list.add(videos.get(i));
				}
				position = 0;
			}
		} else {
			// Up to 150 videos, the whole list goes out and position stays on the tapped row.
			list = videos;
		}
		// Mode 1 opens StreamPopupActivity with the queue as extras, and other modes broadcast it
		// under SET_LIST.
		if (SessionPreferences.getEnablePlayer(activity) == 1) {
			Intent intent = new Intent(activity, StreamPopupActivity.class);
			intent.putParcelableArrayListExtra("key_list_Song", list);
			intent.putExtra("key_position", position);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		} else {
			Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
			intent.putParcelableArrayListExtra("list", list);
			intent.putExtra("pos", position);
			activity.sendBroadcast(intent);
		}
	}
}
