/*
 * Shows watch-history videos as rows of the video_item layout, each with an options button that
 * opens a menu of actions for that video. It overrides BaseVideoAdapter's getLayoutId and
 * createViewHolder to supply the row layout and the ViewHolder, which finds a row's views and
 * fills them for a position. bindData first refreshes the row's video from MainActivity's
 * videoList and then stores it as the option button's tag, and onClick reads that tag back to open
 * the options dialog. The menu can add the video to favorites or a playlist, remove it from
 * history or clear history, and reports changes through broadcasts and toasts. The shared dialog
 * field tracks the latest dialog so an open one can be dismissed before another replaces it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;
import java.util.List;

public class HistoryVideoAdapter extends BaseVideoAdapter implements View.OnClickListener{
	
	
	private ImageLoader imageLoader;
	private Context context;
	private ArrayList<PopupVideoYoutube> videos;
	/**
	 * Rebuilt from scratch by each show*Dialog method, so no title, items or buttons carry over
	 * between dialogs.
	 */
	private AlertDialog.Builder dialogBuilder;
	/**
	 * The most recently created dialog; the options and add-to-playlist dialogs dismiss it if it
	 * is still showing before replacing it, and the Cancel option dismisses it.
	 */
	private AlertDialog dialog;
	private FavoriteManager favoriteStore;
	/**
	 * Snapshot taken when the add-to-playlist dialog opens, so its click handler indexes the same
	 * list the shown names came from.
	 */
	private ArrayList<Playlist> playlists;
	private PlaylistManager playlistStore;
	private InputMethodManager inputMethodManager;

	public HistoryVideoAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(this.context, -1);
		favoriteStore = new FavoriteManager(this.context);
		// Used by showNewPlaylistDialog to bring up the soft keyboard; that method skips the call
		// if this is null.
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		playlistStore = new PlaylistManager(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows appear before setVideos is called.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		// Expects setVideos to have supplied a list and position to be below getCount.
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they change whenever the list is replaced or reordered.
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.video_item;
	}

	@Override
	protected ItemHolder createViewHolder() {
		return new ViewHolder();
	}

	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		// The caller's list is kept by reference, so the caller's later edits to it show on the
		// next refresh.
		this.videos = videos;
		notifyDataSetChanged();
	}

	// Copies the state of the matching video from the main activity's list
	private void syncWithMainList(PopupVideoYoutube video) {
		// Precondition: the adapter must be built with a MainActivity as its context, or this cast
		// throws ClassCastException.
		List<PopupVideoYoutube> content = ((MainActivity) this.context).videoList;

		if (content != null && content.size() > 0) {
			// The loop does not stop at the first match, so if several entries share the video id,
			// the last one's state is what remains.
			for (int i = 0; i < content.size(); i++) {
				PopupVideoYoutube item = content.get(i);
				if (item.getVideoId().equals(video.getVideoId())) {
					video.copyFrom(item);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the video bindData attached to this button, so the menu acts on the row that
		// was tapped.
		PopupVideoYoutube video = (PopupVideoYoutube) v.getTag();
		showOptionsDialog(video);
	}
	

	private void showOptionsDialog(final PopupVideoYoutube video){
		// The switch below depends on this seven-entry order, index 0 "Add to playlist" through
		// index 6 "Cancel"; inserting or moving an entry means renumbering the cases.
		final String[] options = new String[] { "Add to playlist", "Add to Youtube Account","Add to favorite", "Delete from history", "Delete all history", "Share this video", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(this.context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddToPlaylistDialog(video);
					break;
				case 1:
					// Passes the whole video object as an extra, which compiles only because
					// PopupVideoYoutube is Parcelable or Serializable.
					Intent intentAdd = new Intent("wotube.intent.add.video.account");
	            	intentAdd.putExtra("videoObject", video);
	            	context.sendBroadcast(intentAdd);
					break;
				case 2:
					// Favorites are announced with the same BOOK_MARK and playlist-refresh
					// broadcasts that the favorites adapter sends when it removes one.
					favoriteStore.addToFavorites(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					// Only storage changes here; this adapter's videos list is left as it is, so
					// the row stays until setVideos is called again.
					favoriteStore.removeFromHistory(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "This video is removed from history", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					// Clears every history entry at once, then sends the same broadcasts as a
					// single removal, followed by a different toast.
					favoriteStore.clearHistory();
					// update history
					context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "Clear all history", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					// Appends the video id to the watch-page address and opens it through
					// AppUtils.openUrl.
					String url = "https://www.youtube.com/watch?v=" + video.getVideoId();
					AppUtils.openUrl(context, url);
					break;
				case 6:
					if (HistoryVideoAdapter.this.dialog != null && HistoryVideoAdapter.this.dialog.isShowing()) {
						HistoryVideoAdapter.this.dialog.dismiss();
					}
					break;
				default:
					break;
					}
			}
		});

		// Closes any dialog still open, so only one of this adapter's dialogs is on screen at a
		// time.
		if (dialog != null && dialog.isShowing()) {
			HistoryVideoAdapter.this.dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showAddToPlaylistDialog(final PopupVideoYoutube video) {
		// Re-read on each open, so playlists created since the last time appear.
		playlists = playlistStore.getPlaylists();

		// names[i] mirrors playlists.get(i); with no playlists the array is empty and the dialog
		// shows only its two buttons.
		String[] names = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			names[i] = playlists.get(i).getName();
		}

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(names, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped index into names, and it matches playlists because both come
				// from the same snapshot.
				Playlist playlist = playlists.get(which);
				if (playlist != null && video != null) {
					
					favoriteStore.addToPlaylist(video, playlist);
				}
			}
		});

		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel stores nothing; it only refreshes the rows.
						notifyDataSetChanged();
					}
				});
		dialogBuilder.setPositiveButton("New Playlist",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Pressing a dialog button closes this dialog, so the name dialog takes
						// its place without an explicit dismiss.
						showNewPlaylistDialog(video);
					}
				});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showNewPlaylistDialog(final PopupVideoYoutube video) {
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Enter new playlist name");

		final EditText input = new EditText(context);
		dialogBuilder.setView(input);

		// Focuses the field and toggles the soft keyboard so the name can be typed at once.
		input.requestFocus();
		if (inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
					0);
		}

		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		dialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Whitespace is trimmed first, so "  Road  " becomes "Road" and a blank
						// entry takes the error branch.
						String value = input.getText().toString().trim();
						if (!TextUtils.isEmpty(value)) {

							// Names must be unique: an existing playlist with this name is
							// rejected with a toast, not reused.
							Playlist playlist = playlistStore.getPlaylistByName(value);
							if (playlist == null) {
								playlist = new Playlist();
								playlist.setName(value);
								// The id returned by addPlaylist is set on the new object before
								// addToPlaylist receives it.
								playlist.setId(playlistStore.addPlaylist(playlist));
								favoriteStore.addToPlaylist(video, playlist);
								
								context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
							} else {
								Toast.makeText(context,
										"Fail! Playlist name is exists",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(context,
									"Fail! Playlist name is not null",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		dialog = dialogBuilder.create();
		dialog.show();
	}
	/**
	 * Holds one row's views: bindViews looks them up and wires the button, and bindData fills them
	 * for a position.
	 */
	class ViewHolder implements ItemHolder {

		ImageView optionButton;
		ImageView thumb;
		TextView title;
		TextView publisher;
		TextView viewCount;
		TextView duration;
		
		@Override
		public void bindViews(View root) {
			optionButton = (ImageView) root.findViewById(R.id.btnOption);
			thumb = (ImageView) root.findViewById(R.id.imageThumb);
			title = (TextView) root.findViewById(R.id.tvTitle);
			publisher = (TextView) root.findViewById(R.id.tvPublisher);
			viewCount = (TextView) root.findViewById(R.id.tvViewCount);
			duration = (TextView) root.findViewById(R.id.tvDuration);
			// All rows share the adapter as click listener; the tag set in bindData tells onClick
			// which video was tapped.
			optionButton.setOnClickListener(HistoryVideoAdapter.this);
		}

		/**
		 * Thumbnail height uses integer division before multiplying, so a 720-pixel-wide screen
		 * gives 720/32 = 22, then 22*18 = 396.
		 */
		@Override
		public void bindData(int position) {
			
			// thumbnail height follows the screen width at a 32:18 ratio
			thumb.getLayoutParams().height = ScreenUtils.getScreenWidth(context)/32*18;
			PopupVideoYoutube video = getVideos().get(position);
			// Syncs before any field is read, so the row shows the main list's current state for
			// this video.
			syncWithMainList(video);
			// The image source passed to the loader is the value of getDescription().
			imageLoader.displayImage(video.getDescription(), thumb, false);
			title.setText(video.getTitle());
			publisher.setText(video.getChannelId());
			// The count text is getPublishedTime() run through formatCount, with " views"
			// appended.
			viewCount.setText(AppUtils.formatCount(video.getPublishedTime()) + " views");
			duration.setText(TimeUtils.formatDuration(video.getDuration()));
			// Set last, so onClick receives the same synced video shown in this row.
			optionButton.setTag(video);
			
		}
	}

}
