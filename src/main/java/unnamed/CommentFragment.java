/*
 * Shows a video's comments in a list, pages more in when the user scrolls to the end, and lets the
 * user post a comment from an input row placed above the list. initViews builds the helpers and
 * views, registers the broadcast receiver and starts the first load. Each later load runs on a
 * WorkerThread: doWork fetches, and onFinished updates the adapter, footer, empty text and
 * progress bar. The loaded flag, the comments list, the footer state and the signingIn flag are
 * shared between these paths. Posting runs a chain of broadcasts: a sign-in request, an
 * account-state reply, and a success notice that this fragment itself receives in order to reload
 * the list.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;

public class CommentFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener {

	private ListView listView;
	private ProgressBar progressBar;
	private TextView emptyText;
	/**
	 * Holds the latest load, which each new load cancels before replacing it.
	 */
	private WorkerThread commentLoader;
	private CommentAdapter commentAdapter;
	private VideoLoader commentSource;

	/**
	 * Latest fetched page; each load replaces it and hands the whole list to the adapter.
	 */
	ArrayList<Comment> comments;
	// used for scrolling listview
	private boolean loaded = false;
	/**
	 * Set by onScroll when the last row is visible and read by onScrollStateChanged.
	 */
	private boolean atBottom = false;
	/**
	 * Gate against overlapping page requests: it becomes true only after a load finishes, and
	 * loadMoreComments clears it as soon as it starts.
	 */
	private boolean canLoadMore = false;
	private String videoId = "";
	private AccountManager accountChecker;
	private View headerView;
	private Button sendButton;
	private EditText commentInput;
	private CommentPoster commentPoster;
	private InputMethodManager inputMethodManager;
	/**
	 * A new video reloads comments, an account-state change resumes a pending post, a sign-in
	 * cancel clears the pending flag, and a posted comment triggers a delayed reload.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("wotube.intent.removed.bookmark")){

			} else if(action.equals("wotube.intent.reload.info.root")) {
				PopupVideoYoutube video = intent.getParcelableExtra("videoObject");
				setVideoId(video.getVideoId());
			} else if(action.equals(IntentActions.ACTION_ACCOUNT_STATE)){
				// Only posts when the user asked to sign in from the dialog, so unrelated account
				// changes do nothing.
				if( signingIn){
					postComment();
				}
			} else if(action.equals("wotube.intent.canceel.signin.account")) {
				signingIn = false;

			} else if(action.equals("wotube.intent.add.comment.success")){
				// postComment broadcasts this action on success; the spinner stays visible until
				// reloadComments finishes.
				progressBar.setVisibility(View.VISIBLE);
				reloadAfterDelay();
			}
		}

	};

	@Override
	protected void initViews(View view) {
		commentSource = new VideoLoader(activity);
		accountChecker = new AccountManager(activity);
		if(commentPoster == null){
			commentPoster = new CommentPoster(activity);
		}
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		findViews(view);
		registerReceivers();
		// loaded must be true before loadComments runs, because loadComments does nothing until
		// the views exist.
		loaded = true;
		loadComments();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.comment_ic_view;
	}

	public void setVideoId(String id){
		// An identical id does nothing, so a repeated broadcast for the same video keeps the
		// current list; a new id reloads from scratch.
		if(!videoId.equals(id)) {
			videoId = id;
			loadComments();
		}
	}
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction("wotube.intent.removed.bookmark");
		filter.addAction("wotube.intent.reload.info.root");
		filter.addAction(IntentActions.ACTION_ACCOUNT_STATE);
		filter.addAction("wotube.intent.add.comment.success");
		filter.addAction("wotube.intent.canceel.signin.account");
		// The receiver is registered on the activity, so onDestroy must unregister it.
		getActivity().registerReceiver(receiver, filter);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
		// for example when initViews did not run; the exception is only logged.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void findViews(View view) {
		listView = (ListView) view.findViewById(R.id.lvComment);
		// The header is added before any adapter is set on the list.
		initHeader();
		progressBar = (ProgressBar) view.findViewById(R.id.progressBarComment);
		progressBar.setVisibility(View.VISIBLE);
		commentAdapter = new CommentAdapter(activity);
		listView.setOnScrollListener(this);
		emptyText = (TextView) view.findViewById(R.id.tvNodata);
		emptyText.setText("");
	}

	private void resetList() {
		if (progressBar.getVisibility() == View.GONE){
			progressBar.setVisibility(View.VISIBLE);
		}
		emptyText.setText("");

		// The footer is attached while setAdapter runs and removed right after, so the list starts
		// empty and without a footer; onFinished of loadComments adds it back when a full page
		// arrives.
		showFooter();
		comments = new ArrayList<Comment>();
		if (commentAdapter != null) {
			commentAdapter.setComments(comments);
			listView.setAdapter(commentAdapter);
		}
		hideFooter();
	}
	public void loadComments() {
		// The list is cleared even when the guard below fails, so a call before initViews leaves
		// an empty list and starts no load.
		comments = new ArrayList<Comment>();

		// The length check skips the empty initial id; for example "" or "abc" loads nothing.
		if (loaded && videoId != null && videoId.length() > 3) {
			progressBar.setVisibility(View.VISIBLE);
			if (commentLoader != null)
				commentLoader.cancel();
			resetList();
			commentLoader = new WorkerThread(activity) {
				@Override
				protected void doWork() {
					comments = commentSource.getComments(
							videoId,SessionPreferences.getYoutubeApiKey(activity));

				}
				@Override
				protected void onFinished() {
					super.onFinished();
					commentAdapter.setComments(comments);
					canLoadMore = true;
					Log.e("ViralCommentFragment.getVideoComments()",
							"onPostExcute()----> : " + comments.size());

					// With 24 or more comments (25 - 1), a footer is shown as a hint that more can
					// be loaded; 10 comments show "No data"-free rows and no footer.
					if (comments.size() > 0)
						emptyText.setText("");
					else
						emptyText.setText("No data");

					// a full page holds 25 comments
					if (comments.size() >= 25 - 1)
						showFooter();
					progressBar.setVisibility(View.GONE);

				}
			};
			commentLoader.start();
		}
	}

	/**
	 * Refetches the current video without resetList or the videoId check, so the old rows stay
	 * visible until the new page replaces them; it is used after posting a comment.
	 */
	public void reloadComments() {
		comments = new ArrayList<Comment>();

		if (loaded) {
			if (commentLoader != null)
				commentLoader.cancel();
			commentLoader = new WorkerThread(activity) {
				@Override
				protected void doWork() {
					comments = commentSource.getComments(videoId,SessionPreferences.getYoutubeApiKey(activity));
				}

				@Override
				protected void onFinished() {
					super.onFinished();
					progressBar.setVisibility(View.GONE);
					commentAdapter.setComments(comments);
					canLoadMore = true;

					if (comments.size() > 0)
						emptyText.setText("");
					else
						emptyText.setText("No data");

					if (comments.size() >= 25 - 1)
						showFooter();
				}
			};

			commentLoader.start();
		}
	}

	/**
	 * Fetches the next page and appends it to the adapter. canLoadMore stays false until a fetch
	 * finishes, so the scroll listener cannot start a second request in the meantime. When
	 * commentSource is null or the fragment is not loaded, canLoadMore stays false.
	 */
	public void loadMoreComments() {
		Log.e("ViralCommentFragment", "loadMoreComment()----> : ");

		canLoadMore = false;

		if (loaded) {
			if (commentSource == null) {
				Log.e("ViralCommentFragment", "loadMoreComment()----> : 111111111");
			} else {
				// If the adapter holds fewer than 24 rows, the first page was the last one, so
				// only the footer is removed. Example: 18 rows gives 24 > 18, so the footer goes
				// and nothing is fetched; 25 rows starts a fetch.
				if (25 - 1 > commentAdapter.getCount()) {
					Log.e("ViralCommentFragment",
							"loadMoreComment()----> :25-----2-----" + commentAdapter.getCount());

					hideFooter();
				} else {

					if (commentLoader != null)
						commentLoader.cancel();

					commentLoader = new WorkerThread(activity) {
						private ArrayList<Comment> moreComments = new ArrayList<Comment>();

						@Override
						protected void doWork() {
							moreComments = commentSource.getNextComments();
						}

						@Override
						protected void onFinished() {
							super.onFinished();
							commentAdapter.appendComments(moreComments);
							canLoadMore = true;

							// a page short of 25 is the last one
							if (25 - 1 > moreComments
									.size())
								hideFooter();
						}
					};
					commentLoader.start();
				}
			}

		}
	}
	/**
	 * Inflates the comment input row and adds it as a list header, so it scrolls with the
	 * comments.
	 */
	public void initHeader(){
		headerView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header_comment, null, false);
		listView.addHeaderView(headerView);

		sendButton = (Button) headerView.findViewById(R.id.btSend);
		sendButton.setOnClickListener(this);

		commentInput = (EditText) headerView.findViewById(R.id.editTextComment);
		commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				return false;
			}
		});
	}

	private View footerView;
	/**
	 * Both showFooter and hideFooter check this flag, so repeated calls never add a second footer
	 * or remove a missing one.
	 */
	private boolean footerShown = false;
	/**
	 * True from the moment a sign-in or post is requested until the post finishes or sign-in is
	 * cancelled; onClick ignores the send button while it is set.
	 */
	private boolean signingIn = false;


	@SuppressLint("InflateParams")
	public void showFooter() {
		if (!footerShown) {
			footerView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_footer, null, false);
			listView.addFooterView(footerView);
			footerShown = true;
		}

	}

	public void hideFooter() {
		if (footerShown) {
			listView.removeFooterView(footerView);
			footerShown = false;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: the first visible row is 10 and 5 rows are visible, which equals 15 total rows,
		// so the last row, possibly the footer, is on screen.
		if(firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads only when scrolling has stopped at the bottom and no fetch is pending.
		if (atBottom && scrollState == SCROLL_STATE_IDLE && canLoadMore) {
			loadMoreComments();

		}
	}
	@Override
	public void onClick(View v) {
		// Empty text is checked first, then the signed-in state; a signed-out user gets the
		// dialog, and the post waits for the account-state broadcast.
		if(TextUtils.isEmpty(commentInput.getText().toString())) {
			AppUtils.showToast(activity, "Please write a comment!");
		} else if(accountChecker.isSignedIn()) {
			if(!signingIn){
				postComment();
			}

		} else {
			showSignInDialog();
		}
	}
	public void showSignInDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Notification").setMessage("Please sign in google account!").setCancelable(false)
		.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Marks a pending post so the account-state broadcast can resume it.
				signingIn = true;
				activity.sendBroadcast(new Intent("wotube.intent.signin.account"));
			}
		}).setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				signingIn = false;
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void postComment() {
		// Set before the background post so a second tap on send is ignored until onFinished
		// clears it.
		signingIn = true;
		hideKeyboard();
		commentInput.setHint(activity.getResources().getString(R.string.hint_comment));
		commentInput.clearFocus();
		progressBar.setVisibility(View.VISIBLE);
		new WorkerThread(activity) {
			boolean success = false;
			@Override
			protected void doWork() {
				// The text is read inside doWork, so it must still be in the box; onFinished is
				// the only place that clears it.
				success = commentPoster.addComment(videoId, commentInput.getText().toString());
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				signingIn = false;
				commentInput.setText("");
				progressBar.setVisibility(View.GONE);

				if(success) {
					// The receiver above picks up this broadcast and schedules a reload.
					activity.sendBroadcast(new Intent("wotube.intent.add.comment.success"));
					AppUtils.showToast(activity, "Add comment successed");

				} else {
					AppUtils.showToast(activity, "Add comment failed");
				}

			}
		}.start();
	}

	/**
	 * Waits one second on a plain thread, then calls reloadComments on the UI thread, because
	 * reloadComments touches views.
	 */
	public void reloadAfterDelay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);

					// The reload's task is made on the UI thread, whose Looper it posts to.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reloadComments();
						}
					});

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	public void hideKeyboard() {
		try {
			if(inputMethodManager != null && inputMethodManager.isActive()) {
				// If no view has focus, getCurrentFocus returns null and the resulting exception
				// is swallowed, leaving the keyboard as it is.
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
		}
	}
}
