/*
 * Lists the videos related to the current video and pages in more as the user scrolls to the end.
 * setVideo may be called before the views exist; until initViews sets ready and calls it again, it
 * only stores the video. Each load runs in a WorkerThread held in loadTask, cancelling the
 * previous one, and the loaded flag stops paging while a load is out. A tap sends the list, or a
 * 51-item slice of it, with a start position in an action.stream.related broadcast.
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

import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;
import java.util.List;

public class RelatedFragment2 extends BaseFragment implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, DownloadPaths {

	private ListView relatedListView;
	private VideoItemAdapter relatedAdapter;
	private WorkerThread loadTask;
	private PopupVideoYoutube currentVideo;
	private ArrayList<PopupVideoYoutube> relatedVideos;
	/**
	 * True only between a load finishing and the next one starting; onScrollStateChanged reads it
	 * to decide whether paging may start.
	 */
	private boolean loaded = false;
	/**
	 * Set once the views exist; until then setVideo does nothing but store the video.
	 */
	private boolean ready;
	private boolean atListEnd = false;
	private View loadingView;
	private VideoLoader videoLoader;
	/**
	 * Lets onDestroy skip unregistering when initViews never ran, and keeps a second onDestroy
	 * from unregistering twice.
	 */
	private boolean receiverRegistered = false;

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The adapter is only redrawn, with no new fetch, so rows can pick up playlist changes
			// made elsewhere.
			if ("action.reload.playlist".equals(action)) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (relatedAdapter != null) {
							relatedAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	};

	@Override
	protected void initViews(View view) {
		videoLoader = new VideoLoader(activity);
		loadingView = view.findViewById(R.id.layoutLoading);
		relatedListView = (ListView) view.findViewById(R.id.listView);
		relatedListView.setOnItemClickListener(this);
		relatedAdapter = new VideoItemAdapter(activity);
		// The footer row counts as a list position but is not in the adapter's videos, which is
		// why onItemClick ignores positions at or past the video count.
		View footer = LayoutInflater.from(activity).inflate(R.layout.layout_footer,
				null);
		relatedListView.addFooterView(footer);
		relatedListView.setOnScrollListener(this);
		relatedListView.setAdapter(relatedAdapter);
		activity.registerReceiver(refreshReceiver, new IntentFilter("action.reload.playlist"));
		receiverRegistered = true;
		ready = true;

		setVideo(currentVideo);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_related;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("onDestroy()", "===========>: onDestroy Related Fragment");
		if (receiverRegistered) {
			activity.unregisterReceiver(refreshReceiver);
			receiverRegistered = false;
		}

	}

	public void setVideo(PopupVideoYoutube video) {
		currentVideo = video;
		if (ready && currentVideo != null) {
			// Jumps back to the top so the new video's list starts at its first row.
			relatedListView.setSelection(0);

			loadingView.setVisibility(View.VISIBLE);

			// The previous task is cancelled before the new one starts, so loadTask only ever
			// refers to the newest load.
			if (loadTask != null) {
				loadTask.cancel();
			}
			loaded = false;
			loadTask = new WorkerThread(activity) {

				@Override
				protected void doWork() {
					// Fetch the related videos
					relatedVideos = videoLoader.getRelatedVideos(currentVideo
							.getVideoId());
				}

				@Override
				protected void onFinished() {
					super.onFinished();
					loadingView.setVisibility(View.GONE);
					// setVideos replaces the whole list, unlike the append in loadMoreRelated.
					relatedAdapter.setVideos(relatedVideos);
					// Gates paging. It stays false until this video's related list arrives.
					loaded = true;
				}
			};
			loadTask.start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ArrayList<PopupVideoYoutube> list = new ArrayList<PopupVideoYoutube>();
		int count = relatedAdapter.getVideos().size();
		if (position >= count) return; // a tap on the footer row
		// Over 150 videos, only 51 are sent and the tapped video becomes position 0. With 200
		// videos, a tap on 180 sends 180 down to 130 in that order, while a tap on 20 sends 20 up
		// to 70. At 150 or fewer, the whole list goes with the tapped position unchanged.
		if (count > 150) {
			if (position >= count - 50) {
				for (int i = position; i >= position - 50; i--) {
					list.add(relatedAdapter.getVideos().get(i));
				}
				position = 0;
			} else if (position <= count - 50) {
				for (int i = position; i <= position + 50; i++) {
					list.add(relatedAdapter.getVideos().get(i));
				}
				position = 0;
			}
		} else {
			list = relatedAdapter.getVideos();
		}
		Intent intent = new Intent("action.stream.related");
		intent.putParcelableArrayListExtra(
				"key_list_Song", list);
		intent.putExtra("key_position", position);
		activity.sendBroadcast(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer row, so the end counts as reached once the footer is
		// on screen.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atListEnd = true;
		} else {
			atListEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging starts only when scrolling has stopped at the end, not during a fling.
		if (loaded && scrollState == SCROLL_STATE_IDLE && atListEnd) {
			loadMoreRelated();
		}
	}

	private void loadMoreRelated() {
		// A paging load cancels whatever task is running; a video's related load has ended by then.
		if (loadTask != null) {
			loadTask.cancel();
		}
		loaded = false;
		loadTask = new WorkerThread(activity) {

			List<PopupVideoYoutube> moreVideos = null;

			@Override
			protected void doWork() {
				moreVideos = videoLoader
						.loadMoreRelatedVideos();
			}

			@Override
			protected void onFinished() {
				relatedAdapter.addVideos(moreVideos);
				loaded = true;
			}
		};
		loadTask.start();
	}
}
