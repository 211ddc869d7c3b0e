/*
 * Shows a list of videos in the small item layout, giving each row an options button that opens a
 * menu to add the video to a local playlist, send it out as an account broadcast, add it to
 * favorites or share a watch link. Each bind first overwrites the row's video with the matching
 * entry from the hosting activity's list, then tags the options button with that video so the
 * single shared click handler can find it. Every dialog is built with one builder and stored in
 * one dialog field, so opening a new menu replaces the tracked one.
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
import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for videos; each item opens an options menu for adding it to
 * a playlist or favorites, or sharing it.
 */
public class AddToPlaylistAdapter extends BaseListAdapter implements
		View.OnClickListener {
	/**
	 * Backing list; it stays null until setVideos is called, and while null the adapter shows no
	 * rows and addVideos does nothing.
	 */
	private ArrayList<PopupVideoYoutube> videos;
	private Context context;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Holds only the most recently shown dialog, so only that one can be dismissed through this
	 * field.
	 */
	private AlertDialog dialog;
	private ImageLoader imageLoader;
	/**
	 * Snapshot taken when the playlist picker opens; the picker's click handler indexes into it,
	 * so it must stay in the same order as the names shown.
	 */
	private ArrayList<Playlist> playlists;
	private InputMethodManager inputMethodManager;
	private PlaylistManager playlistStore;
	private FavoriteManager localStore;

	public AddToPlaylistAdapter(Context context) {
		super();
		this.context = context;
		imageLoader = new ImageLoader(this.context, -1);
		localStore = new FavoriteManager(this.context);
		// May be null; showNewPlaylistDialog checks before forcing the keyboard open.
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistStore = new PlaylistManager(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of failing.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever items are added or replaced.
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.video_item_small;
	}

	@Override
	protected ListItemHolder createHolder() {
		return new AddToPlaylistViewHolder();
	}

	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		this.videos = videos;
		// Keeps the caller's list reference as is, so later edits to that list appear after the
		// next refresh.
		notifyDataSetChanged();
	}

	public void addVideos(List<PopupVideoYoutube> videos) {
		// Appending needs a list from setVideos first; with a null list the new videos are
		// dropped.
		if (this.videos != null) {
			this.videos.addAll(videos);
			notifyDataSetChanged();
		}
	}

	class AddToPlaylistViewHolder implements ListItemHolder {
		ImageView thumbView;
		ImageView optionButton;
		TextView titleView;
		TextView publisherView;
		TextView durationView;
		TextView viewCountView;

		@Override
		public void bindViews(View rootView) {

			optionButton = (ImageView) rootView.findViewById(R.id.btnOption);
			thumbView = (ImageView) rootView.findViewById(R.id.imageThumb);
			titleView = (TextView) rootView.findViewById(R.id.tvTitle);
			publisherView = (TextView) rootView.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) rootView.findViewById(R.id.tvViewCount);
			durationView = (TextView) rootView.findViewById(R.id.tvDuration);
			// The adapter itself is the one listener for every row's button; the row is identified
			// by the tag set in bindData.
			optionButton.setOnClickListener(AddToPlaylistAdapter.this);
		}

		@Override
		public void bindData(int position) {
			final PopupVideoYoutube video = getVideos().get(position);
			// The video is merged before any view is filled, so the text below shows the merged
			// state.
			mergeFromActivity(video);
			imageLoader.displayImage(video.getDescription(), thumbView, false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getChannelId());
			viewCountView.setText(AppUtils.formatCount(video.getPublishedTime())
					+ " views");
			durationView.setText(TimeUtils.formatDuration(video.getDuration()));

			// Rows are recycled, so the tag is reset on every bind; onClick reads it back to know
			// which video was tapped.
			optionButton.setTag(video);
		}

	}

	// Copies the state of the matching video held by the hosting activity
	private void mergeFromActivity(PopupVideoYoutube video) {
		List<PopupVideoYoutube> listVideos;
		// The player preference picks the hosting activity: 0 reads MainActivity's list, 1 the
		// stream activity's, and any other value the floating one. The context must be an instance
		// of the chosen class or the cast fails.
		if (SessionPreferences.getEnablePlayer(context) == 0) {
			listVideos = ((MainActivity) context).videoList;
		} else if (SessionPreferences.getEnablePlayer(context) == 1) {
			listVideos = ((PopupMainStreamActivity) context).videoList;
		} else {
			listVideos = ((PopupFloatingMainActivity) context).videoList;
		}
		if (listVideos != null && listVideos.size() > 0) {
			for (int i = 0; i < listVideos.size(); i++) {
				PopupVideoYoutube v = listVideos.get(i);
				// Every match is copied, so if the list holds the same id twice, the later entry's
				// state is what the video ends up with.
				if (v.getVideoId().equals(video.getVideoId())) {
					video.copyFrom(v);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		PopupVideoYoutube video = (PopupVideoYoutube) view.getTag();
		showOptionsDialog(video);
	}

	private void showOptionsDialog(final PopupVideoYoutube video) {
		// The position of each label is the which index handled in the switch below; reordering
		// one means reordering the other.
		final String options[] = new String[] { "Add to playlist",
				"Add to Youtube Account", "Add to favorites",
				"Share this video", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					// The picker dismisses this menu through the dialog field before it shows
					// itself.
					showPlaylistDialog(video);
				}
					break;
				case 1: {
					Intent addToAccount = new Intent(
							"wotube.intent.add.video.account");
					// The video travels as the videoObject extra to whatever receiver listens for
					// this action.
					addToAccount.putExtra("videoObject", video);
					context.sendBroadcast(addToAccount);
				}
					break;
				case 2: {
					// Saves the favorite, then sends a bookmark broadcast and a local playlist
					// refresh so other screens reload.
					localStore.addToFavorites(video);
					context.sendBroadcast(new Intent(
							"com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent(
							"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
				}
					break;
				case 3: {
					// Shares a watch link built by appending the video id.
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v="
							+ video.getVideoId());
				}
					break;
				case 4: {
					if (AddToPlaylistAdapter.this.dialog != null
							&& AddToPlaylistAdapter.this.dialog.isShowing()) {
						AddToPlaylistAdapter.this.dialog.dismiss();
					}
				}
					break;
				default:
					break;
				}
			}
		});
		// Close any dialog still showing before the field is overwritten, so no earlier dialog is
		// left open without a reference.
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		this.dialog = this.dialogBuilder.create();
		this.dialog.show();
	}

	private void showPlaylistDialog(final PopupVideoYoutube video) {
		playlists = playlistStore.getPlaylists();
		// Names follow playlist order, so item i in the dialog matches playlists.get(i); with no
		// playlists the dialog shows only its two buttons.
		String items[] = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			items[i] = playlists.get(i).getName();
		}

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);

		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {
				Playlist playlist = playlists.get(position);
				if (playlist != null && video != null) {
					localStore.addToPlaylist(video, playlist);
				}
			}
		});
		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only refreshes the list; nothing is stored.
						notifyDataSetChanged();
					}
				});

		dialogBuilder.setPositiveButton("New Playlist",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the name prompt; the video picked from the menu is carried along
						// so it is added to the new playlist.
						showNewPlaylistDialog(video);
					}
				});

		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		this.dialog = this.dialogBuilder.create();
		this.dialog.show();

	}

	private void showNewPlaylistDialog(final PopupVideoYoutube video) {
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Enter new playlist name");

		final EditText input = new EditText(context);
		dialogBuilder.setView(input);
		input.requestFocus();
		// Forces the soft keyboard up for the text field; skipped when the input service was not
		// available.
		if (inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(
					InputMethodManager.SHOW_FORCED, 0);
		}
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed before any check, so "  Rock " is stored as "Rock"
						// and a name of only spaces counts as empty.
						String playlistName = input.getText().toString().trim();
						if (!TextUtils.isEmpty(playlistName)) {
							// Names must be unique: a stored playlist with the same trimmed name
							// makes the entry fail with a toast.
							if (playlistStore.getPlaylistByName(playlistName) == null) {
								Playlist playlist = new Playlist();
								playlist.setName(playlistName);
								// The id returned when storing the playlist is set first, so the
								// video is linked to the stored playlist's id.
								playlist.setId(playlistStore.addPlaylist(playlist));
								localStore.addToPlaylist(video, playlist);
								// Other screens showing local playlists are told to reload so the
								// new playlist appears.
								context.sendBroadcast(new Intent(
										"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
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
		this.dialog = this.dialogBuilder.create();
		this.dialog.show();
	}
}
