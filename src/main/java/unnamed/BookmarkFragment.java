/*
 * Shows the favorite videos in one ListView that switches between a list-style and a grid-style
 * adapter. initViews finds the views, attaches the adapter that matches MainActivity's
 * listViewMode, starts a background load through FavoriteManager and registers a broadcast
 * receiver, which onDestroy unregisters. Broadcasts from elsewhere cause a reload, a redraw or an
 * adapter swap. A tapped row sends the whole shown list plus the tapped position in a SET_LIST
 * broadcast, and then the player is shown.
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
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;

public class BookmarkFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private FavoritesVideoAdapter listAdapter;
	private SmallFavoritesVideoAdapter gridAdapter;
	private View emptyView;
	private FavoriteManager loader;
	private View loadingView;
	/**
	 * Written on the loading thread and read back inside the UI-thread callback; both adapters are
	 * given this same list.
	 */
	private ArrayList<PopupVideoYoutube> videos;

	@Override
	protected void initViews(View view) {
		emptyView = view.findViewById(R.id.layoutNoData);
		loadingView = view.findViewById(R.id.layoutLoading);
		loader = new FavoriteManager(activity);
		listView = view.findViewById(R.id.listViewVideo);
		listView.setOnItemClickListener(this);
		listAdapter = new FavoritesVideoAdapter(activity);
		gridAdapter = new SmallFavoritesVideoAdapter(activity);
		// The adapter is attached before loading starts, so the loading callback only has to hand
		// the list to both adapters.
		refreshAdapter();
		loadVideos();
		// Registered last, after loader and the views exist, because a BOOK_MARK broadcast calls
		// loadVideos, which needs them; onDestroy undoes the registration.
		registerReceivers();
	}

	private void refreshAdapter() {
		// Both adapters are built once and always receive the same list, so swapping them on
		// CHANGE_VIEW shows current data without another load.
		if (isListViewMode()) {
			listView.setAdapter(listAdapter);
		} else {
			listView.setAdapter(gridAdapter);
		}
	}

	private boolean isListViewMode() {
		return ((MainActivity) activity).listViewMode;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_bookmark;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.popup.playermusic.action.BOOK_MARK")) {
				loadVideos();
			} else if (action.equalsIgnoreCase("com.popup.playermusic.action.NOTIFY_ALL_VIDEO")) {
				listAdapter.notifyDataSetChanged();
				gridAdapter.notifyDataSetChanged();
			} else if (action.equalsIgnoreCase("com.popup.playermusic.action.CHANGE_VIEW")) {
				refreshAdapter();
			}
		}
	};

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.popup.playermusic.action.BOOK_MARK");
		filter.addAction("com.popup.playermusic.action.ADD_TO_PLAYLIST_FAVORITE");
		filter.addAction("com.popup.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
		filter.addAction("com.popup.playermusic.action.NOTIFY_ALL_VIDEO");
		filter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
		activity.registerReceiver(receiver, filter);
	}

	private void loadVideos() {
		// The loading view stays up and the empty view stays hidden until the UI-thread callback
		// below decides which of them remains.
		loadingView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The query runs off the main thread, and the result is posted back with
				// runOnUiThread because adapters and views must only be touched on the UI thread.
				videos = loader.getFavoriteVideos();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listAdapter.setVideos(videos);
						gridAdapter.setVideos(videos);
						loadingView.setVisibility(View.GONE);
						// getFavoriteVideos may hand back null as well as an empty list, and both
						// show the empty view.
						if (videos == null || videos.size() <= 0)
							emptyView.setVisibility(View.VISIBLE);
					}
				});

			}
		}).start();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Footer rows are counted by the parent but hold no video, so they are cut from the end:
		// with 5 videos and 1 footer, getCount() is 6 and the loop copies positions 0 to 4.
		int number = listView.getFooterViewsCount();
		ArrayList<PopupVideoYoutube> list = new ArrayList<PopupVideoYoutube>();
		for (int i = 0; i < parent.getCount() - number; i++) {
			PopupVideoYoutube video = (PopupVideoYoutube) parent.getItemAtPosition(i);
			list.add(video);
		}
		// The receiver gets the full list and the tapped index rather than a single video.
		Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
		intent.putParcelableArrayListExtra("list", list);
		intent.putExtra("pos", position);
		activity.sendBroadcast(intent);
		((MainActivity) activity).showPlayer();
	}

}
