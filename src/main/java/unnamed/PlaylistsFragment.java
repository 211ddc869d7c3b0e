/*
 * initViews wires the list, the adapter and the CommentPoster loader and registers one receiver,
 * but fetches nothing; the first page comes only when reloadPlaylists is called, including from
 * its reload broadcasts. Loads run as WorkerThread tasks, each cancelling the one before it, and
 * their onFinished steps fill the adapter and set canLoadMore. Paging and the footer both compare
 * the loader's total count with the adapter's row count. The adapter shares the playlists list, so
 * rows added by paging sit at the same indices the receiver looks up. Opening a detail page saves
 * the host title, and handleBackPress puts it back.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;

import java.util.ArrayList;

/**
 * Lists the account's playlists, pages more in when a scroll settles at the bottom, and opens one
 * at a time in AccountPlaylistDetailFragment. Edit, delete and details broadcasts name a row by its
 * index in playlists.
 */
public class PlaylistsFragment extends BaseFragment 

implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Kept so a second tap does not stack another detail page while one is visible, and so
	 * handleBackPress knows whether to pop it.
	 */
	private AccountPlaylistDetailFragment detailFragment;

	

	private AccountManager helper;

	
	private ListView listView;

	private PlaylistAdapter adapter;

	private TextView emptyText;

	private RelativeLayout loadingLayout;

	private FragmentTransactionHelper fragmentSwitcher;

	private CommentPoster playlistLoader;

	private WorkerThread loadTask;
	/**
	 * Set by the load-details broadcast from the row index it carries.
	 */
	public YoutubePlaylist selectedPlaylist;

	

	private View footerView;

	private ArrayList<YoutubePlaylist> playlists;

	/**
	 * Set at the end of initViews; reloadPlaylists and loadMorePlaylists do nothing before then.
	 */
	private boolean loaded = false;

	

	private boolean footerShown = false;

	private boolean scrolledToBottom = false;

	/**
	 * Host title saved when a detail page opens and restored by handleBackPress.
	 */
	private CharSequence title = "";

	/**
	 * False until the first load finishes and again while a page request is out, so scroll events
	 * cannot start requests one after another.
	 */
	private boolean canLoadMore = false;



	@Override

	protected void initViews(View rootView) {

		fragmentSwitcher = new FragmentTransactionHelper(getActivity(), R.id.root);

		

		helper = new AccountManager(activity);

		adapter = new PlaylistAdapter(activity);

		

		loadingLayout = rootView.findViewById(R.id.layoutLoading);

		listView = rootView.findViewById(R.id.listView);

		listView.setOnItemClickListener(this);

		listView.setOnScrollListener(this);

		listView.setAdapter(adapter);

		

		emptyText = rootView.findViewById(R.id.tvNodata);

		emptyText.setText("");

		

		// Created only once per fragment instance, so a second initViews keeps the same loader.
		if(playlistLoader == null) {

			playlistLoader = new CommentPoster(activity);

		}

		

		registerReceivers();

		

		loaded = true;

	}



	public void reloadPlaylists() {

		playlists = new ArrayList<YoutubePlaylist>();

		

		if (loaded) {

			loadingLayout.setVisibility(View.VISIBLE);

			

			resetList();

			

			if (loadTask != null) {

				// Only one load task is held; starting a reload cancels the one before it.
				loadTask.cancel();

			}

			loadTask = new WorkerThread(activity) {



				@Override

				protected void doWork() {

					playlists = playlistLoader.getPlaylists();

				}



				@Override

				protected void onFinished() {

					super.onFinished();

					

					loadingLayout.setVisibility(View.GONE);

					adapter.setPlaylists(playlists);

					

					// Paging is allowed only once this first page is in.
					canLoadMore = true;

					

					if(playlists.size()>0){

						emptyText.setText("");

					}else{

						emptyText.setText("No data");

					}



					// A full first page of at least CommentPoster.PAGE items suggests more exist,
					// so the footer is shown; a shorter page leaves it off.
					if (playlists.size() >= CommentPoster.PAGE) {

						showFooter();

					}

				}



			};

			loadTask.start();

		}

	}

	

	public void loadMorePlaylists() {

		// Cleared first: if the loader already has every playlist, it stays false and scrolling
		// stops asking for pages until a reload sets it again. With a total of 45 and 45 rows,
		// this returns with no request.
		canLoadMore = false;

		

		if (loaded) {

			if (playlistLoader != null) {

				// With a total of 45 and 40 rows a page is fetched; after it adds 5 rows, 45 <= 45
				// hides the footer.
				if (playlistLoader.getTotalCount() > adapter.getCount()) {

					

					if (loadTask != null) {

						loadTask.cancel();

					}

					loadTask = new WorkerThread(activity) {

						private ArrayList<YoutubePlaylist> loadedPlaylists = new ArrayList<YoutubePlaylist>();

						@Override

						protected void doWork() {

							loadedPlaylists = playlistLoader.loadMorePlaylists();

						}



						@Override

						protected void onFinished() {

							super.onFinished();

							

							// Appends into the same list the fragment holds, so the receiver's
							// indices stay matched to the rows.
							adapter.addPlaylists(loadedPlaylists);

							canLoadMore = true;

							

							if (playlistLoader.getTotalCount() <= adapter.getCount()) {

								hideFooter();

							}

						}

						

					};

					loadTask.start();

				}

			}

		}

	}



	private void resetList() {

		if (loadingLayout.getVisibility() == View.GONE) {

			loadingLayout.setVisibility(View.VISIBLE);

		}

		

		emptyText.setText("");

		

		// Show followed by hide always ends with no footer: showFooter adds one only when none is
		// there, and hideFooter removes it.
		showFooter();

		

		playlists = new ArrayList<YoutubePlaylist>();

		if (adapter != null) {

			listView.setAdapter(adapter);

			adapter.setPlaylists(playlists);

		}

		

		hideFooter();

	}



	@Override

	protected int getLayoutId() {

		return R.layout.fragment_video;

	}



	@Override

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Positions at or past the count minus footers are footer rows; with 20 playlists and one
		// footer, position 20 is ignored.
		int footerCount = listView.getFooterViewsCount();

		if (position < parent.getCount() - footerCount) {

			YoutubePlaylist playlist = (YoutubePlaylist) parent.getItemAtPosition(position);

			if(playlist != null) {


				// A new detail page is made only when none is visible, so repeated taps open it
				// once.
				if( detailFragment == null || !detailFragment.isVisible()) {

					detailFragment = new AccountPlaylistDetailFragment(playlist);

					fragmentSwitcher.addFragment(detailFragment, true);
					
					// The host activity depends on the selected player mode
					if(SessionPreferences.getEnablePlayer(activity)==0){
						((MainActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
						((MainActivity) getActivity()).refreshMenu();
						// The current host title is saved before it is replaced, for
						// handleBackPress to restore.
						title = ((MainActivity)getActivity()).currentTitle;
						((MainActivity)getActivity()).setTitle(playlist.getTitle());
					}else if(SessionPreferences.getEnablePlayer(activity)==1){
						((PopupMainStreamActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
						((PopupMainStreamActivity) getActivity()).refreshMenu();
						title = ((PopupMainStreamActivity)getActivity()).currentTitle;
						((PopupMainStreamActivity)getActivity()).setTitle(playlist.getTitle());
					}else{
						((PopupFloatingMainActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionSort});
						((PopupFloatingMainActivity) getActivity()).refreshMenu();
						title = ((PopupFloatingMainActivity)getActivity()).currentTitle;
						((PopupFloatingMainActivity)getActivity()).setTitle(playlist.getTitle());
					}
					
				}

			}

		}

	}

	

	@Override

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (firstVisibleItem + visibleItemCount == totalItemCount) {

			scrolledToBottom = true;

		} else {

			scrolledToBottom = false;

		}

	}



	@Override

	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Paging needs all three: the last row on screen, the scroll at rest, and no page request
		// already out.
		if (scrolledToBottom) {

			if (scrollState == SCROLL_STATE_IDLE) {

				if (canLoadMore) {

					loadMorePlaylists();

				}

			}

		}

	}



	/**
	 * Keeps at most one footer in the list, so hideFooter always removes the one shown.
	 */
	public void showFooter() {

		if (footerShown) return;

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		footerView = inflater.inflate(R.layout.layout_footer, null, false);

		listView.addFooterView(footerView);

		footerShown = true;

	}

	

	public void hideFooter() {

		if (footerShown) {

			listView.removeFooterView(footerView);

			footerShown = false;

		}

	}

	

	private void registerReceivers() {

		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);

		filter.addAction("wotube.intent.delete.youtube.playlist");

		filter.addAction("wotube.intent.edit.youtube.playlist");

		filter.addAction("wotube.intent.reload.youtube.playlist");

		filter.addAction("wotube.intent.enable.youtube.progress");

		filter.addAction("wotube.intent.load.details");

		filter.addAction("wotube.intent.reload.video.account");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

		} else {

			getActivity().registerReceiver(receiver, filter);

		}

	}

	

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override

		public void onReceive(Context ctx, Intent intent) {

			String action = intent.getAction();

			if (action.equals("wotube.intent.reload.youtube.playlist")) {

				reloadPlaylists();

			} else if (action.equals("wotube.intent.edit.youtube.playlist")) {

				// A missing extra falls back to index 0; the index points into playlists, which
				// the adapter shares, so it names the tapped row.
				int position = intent.getIntExtra("this.Position", 0);

				PlaylistEditor.editPlaylist(ctx, playlistLoader, playlists.get(position));

			} else if (action.equals("wotube.intent.delete.youtube.playlist")) {

				int position = intent.getIntExtra("this.Position", 0);

				PlaylistEditor.deletePlaylist(ctx, playlistLoader, playlists.get(position));

			} else if (action.equals("wotube.intent.reload.video.account")) {

				reloadPlaylists();

			} else if (action.equals("wotube.intent.enable.youtube.progress")) {

				// This action only empties the list and shows the loading view; it starts no load.
				resetList();

			} else if (action.equals("wotube.intent.load.details")) {

				int position = intent.getIntExtra("this.Position", 0);

				selectedPlaylist = playlists.get(position);

				

			}

		}

	};



	@Override

	public void onDestroy() {

		super.onDestroy();

		try {

		    // Any failure, such as a receiver that was never registered, is caught and only
		    // logged.
		    getActivity().unregisterReceiver(receiver);

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

	

	public boolean handleBackPress() {

		// Returns false after popping a visible detail page and restoring the host's title and
		// menu; returns true when no detail page is visible.
		if( detailFragment != null && detailFragment.isVisible() ) {

			fragmentSwitcher.popFragment();

			

			if(SessionPreferences.getEnablePlayer(activity)==0){

				((MainActivity)getActivity()).setTitle(title);

				((MainActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionNew});

			}else if(SessionPreferences.getEnablePlayer(activity)==1){

				((PopupMainStreamActivity)getActivity()).setTitle(title);

				((PopupMainStreamActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionNew});

			}else{

				((PopupFloatingMainActivity)getActivity()).setTitle(title);

				((PopupFloatingMainActivity) getActivity()).setMenuItems(new Integer[]{R.id.actionNew});

			}

			return false;

		}

		return true;

	}

}
