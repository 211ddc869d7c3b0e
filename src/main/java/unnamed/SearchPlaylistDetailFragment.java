package unnamed;

import android.annotation.SuppressLint;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Precondition: build this fragment with the YoutubePlaylist constructor. The no-argument one leaves the
 * playlist null, and initViews reads it at once through loadVideos.
 */
@SuppressLint("ValidFragment")
public class SearchPlaylistDetailFragment extends BaseFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, DownloadPaths {

	private View footerView;
	private TextView messageText;
	private View noDataLayout;
	private VideoLoader videoLoader;
	private YoutubePlaylist playlist;
	private ListView listView;
	private ProgressBar progressBar;
	private InputMethodManager inputMethodManager;

	private String playlistId;
	private PlaylistManager playlistStore;
	private FavoriteManager localVideoStore;
	private boolean dataLoaded = false;
	private boolean atListEnd = false;
	private boolean loadingMore = false;
	private VideoListAdapter5 listAdapter;
	private SmallVideoAdapter cardAdapter;

	private ArrayList<PopupVideoYoutube> videos;
	/**
	 * Only re-renders the current adapters and never reloads the data. It is registered after both
	 * adapters exist, so the NOTIFY_ALL_VIDEO branch can call them without null checks.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equalsIgnoreCase("com.popup.playermusic.action.NOTIFY_ALL_VIDEO")) {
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

	public SearchPlaylistDetailFragment() {
	}

	public SearchPlaylistDetailFragment(YoutubePlaylist playlist) {
		this.playlist = playlist;
		this.playlistId = playlist.getId();
	}

	@Override
	protected void initViews(View view) {
		videoLoader = new VideoLoader(activity);
		inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistStore = new PlaylistManager(activity);
		localVideoStore = new FavoriteManager(activity);

		noDataLayout = view.findViewById(R.id.layoutNoData);
		messageText = view.findViewById(R.id.tvNoVideo);
		progressBar = view.findViewById(R.id.playlist_progressbar);
		listView = view.findViewById(R.id.listViewVideo);

		listAdapter = new VideoListAdapter5(activity);
		cardAdapter = new SmallVideoAdapter(activity);

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		// Adapters are created before this call and the receiver is registered after it, so no
		// broadcast or load result finds an adapter missing.
		loadVideos();
		registerRefreshReceiver();
	}

	private void registerRefreshReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.popup.playermusic.action.NOTIFY_ALL_VIDEO");
		filter.addAction("com.popup.playermusic.action.CHANGE_VIEW");
		filter.addAction("action.reload.playlist");
		activity.registerReceiver(refreshReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in initViews, which a copy restored after process death never
		// ran (the host closes it first). The host's search item is restored in every mode
		// (SearchFragment opens this screen in mode 0).
		try {
			activity.unregisterReceiver(refreshReceiver);
		} catch (IllegalArgumentException e) {
		}
		if (SessionPreferences.getEnablePlayer(activity) == 0) {
			((MainActivity) getActivity()).setMenuItems(new Integer[] { R.id.actionSearch });
		} else if (SessionPreferences.getEnablePlayer(activity) == 1) {
			((PopupMainStreamActivity) getActivity())
					.setMenuItems(new Integer[] { R.id.actionSearch });
		} else if (SessionPreferences.getEnablePlayer(activity) == 2) {
			((PopupFloatingMainActivity) getActivity())
					.setMenuItems(new Integer[] { R.id.actionSearch });
		}
	}

	/**
	 * Reads the playlist's videos on a worker thread.
	 */
	private void loadVideos() {
		hideKeyboard();

		// With an empty source id nothing loads. The progress bar stays hidden, dataLoaded stays
		// false so scrolling never pages, and the list gets no adapter.
		if (!TextUtils.isEmpty(playlist.getId())) {
			progressBar.setVisibility(View.VISIBLE);

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Runs off the UI thread. A null result is handled below the same way as an
					// empty list.
					videos = videoLoader.getPlaylistVideos(playlist.getId());

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							listAdapter.setVideos(videos);
							cardAdapter.setVideos(videos);

							// Set even when nothing came back, so paging is enabled from here on.
							dataLoaded = true;
							if (videos != null && videos.size() > 0) {
								noDataLayout.setVisibility(View.GONE);
								// The footer is added only when a first page of at least 20 came
								// back. Fewer means there is nothing more to page, and 20 is the
								// same threshold loadMoreVideos checks.
								if (videos.size() >= 20) {
									footerView = LayoutInflater
											.from(activity)
											.inflate(R.layout.layout_footer, null);
									listView.addFooterView(footerView);
								}
							} else {
								noDataLayout.setVisibility(View.VISIBLE);
								if (!NetworkUtils.isConnected(activity)) {
									messageText.setText("No internet");
								} else {
									messageText.setText("No video");
								}
							}
							// The adapter is attached only after both adapters hold the data.
							updateAdapter();
						}
					});
				}
			}).start();
		}
	}

	private void updateAdapter() {
		if (isListViewMode()) {
			listView.setAdapter(listAdapter);
		} else {
			listView.setAdapter(cardAdapter);
		}
	}

	/**
	 * getEnablePlayer selects the host: 0 means MainActivity, 1 means PopupMainStreamActivity,
	 * anything else means PopupFloatingMainActivity. The cast throws if the host differs.
	 */
	private boolean isListViewMode() {
		return SessionPreferences.getEnablePlayer(activity) == 0 ? ((MainActivity) activity).listViewMode
				: SessionPreferences.getEnablePlayer(activity) == 1 ? ((PopupMainStreamActivity) activity).listViewMode
						: ((PopupFloatingMainActivity) activity).listViewMode;
	}

	private void loadMoreVideos() {
		Log.i("MARLO", "loadMoreResults()");

		// Set first so further idle-at-end scroll events do not start a second load while this one
		// runs.
		loadingMore = true;
		// When the loader reports fewer than 20 loaded videos, paging ends. For example, 12 loaded
		// means this was the last page, so the footer is removed and no thread starts.
		if (20L > videoLoader.getLoadedVideos()) {
			Log.i("MARLO", "---------------------------------");
			Log.i("MARLO", "NUMBER_OF_VIDEOS_RETURNED : "
					+ 20L);
			Log.i("MARLO", "getLoadedVideos()         : "
					+ videoLoader.getLoadedVideos());

			if (footerView != null) {
				listView.removeFooterView(footerView);
			}
			loadingMore = false;
		} else {
			hideKeyboard();
			Log.e("MARLO", "---------------------------------");
			Log.e("MARLO", "NUMBER_OF_VIDEOS_RETURNED : "
					+ 20L);
			Log.e("MARLO", "getLoadedVideos()         : "
					+ videoLoader.getLoadedVideos());
			Log.i("MARLO", "hahahahahahaha");
			new Thread(new Runnable() {

				List<PopupVideoYoutube> moreVideos = null;

				@Override
				public void run() {

					moreVideos = videoLoader.loadMorePlaylistVideos();
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// A null or empty page marks the end, and the footer is taken away.
							if (moreVideos != null && moreVideos.size() > 0) {

								if (isListViewMode()) {
									listAdapter.addVideos(moreVideos);
								} else {
									cardAdapter.addVideos2(moreVideos);
								}
							} else {
								if (footerView != null) {
									listView.removeFooterView(footerView);
								}
							}

							// Cleared on both paths so the next idle-at-end event can page again.
							loadingMore = false;
						}
					});
				}
			}).start();
		}
	}

	private void hideKeyboard() {
		// Exceptions are swallowed, for example when getCurrentFocus returns null because nothing
		// has focus.
		try {
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
						.getWindowToken(), 0);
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
		// True when the last row, footer included, is on screen.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atListEnd = true;
		} else {
			atListEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging starts only once the first load finished, the scroll has settled at the end and
		// no page is in flight.
		if (dataLoaded && scrollState == SCROLL_STATE_IDLE && atListEnd && !loadingMore) {
			loadMoreVideos();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		/** Lists over 150 items are cut to about 50 items starting at the clicked one */
		ArrayList<PopupVideoYoutube> list = new ArrayList<PopupVideoYoutube>();
		// Example with 200 videos: a click at 180 sends items 180 down to 130 (51, reversed), and
		// a click at 20 sends items 20 up to 70. Either way position becomes 0, so the clicked
		// video comes first. Lists of 150 or fewer go out whole with the original position.
		int count = videos.size();
		if (position >= count) return; // a tap on the footer row
		if (count > 150) {
			if (position >= count - 50) {
				for (int i = position; i >= position - 50; i--) {
					list.add(videos.get(i));
				}
				position = 0;
			} else if (position <= count - 50) {
				for (int i = position; i <= position + 50; i++) {
					list.add(videos.get(i));
				}
				position = 0;
			}
		} else {
			list = videos;
		}

		// Mode 1 opens the player activity directly. Other modes broadcast SET_LIST with the list
		// and position to whatever player is listening.
		if (SessionPreferences.getEnablePlayer(activity) == 1) {
			 Intent intent = new Intent(activity, StreamPopupActivity.class);
			 intent.putParcelableArrayListExtra("key_list_Song", list);
			 intent.putExtra("key_position", position);
			 activity.startActivity(intent);
			 activity.overridePendingTransition(R.anim.right_in,
			 R.anim.left_out);
		} else {
			Intent intent = new Intent("com.popup.playermusic.action.SET_LIST");
			intent.putParcelableArrayListExtra("list", list);
			intent.putExtra("pos", position);
			activity.sendBroadcast(intent);
		}

	}

}
