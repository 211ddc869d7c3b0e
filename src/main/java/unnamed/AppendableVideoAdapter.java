/*
 * Shows a list of videos that can grow, each row with a thumbnail, title, channel id, a count line
 * and a duration, plus an option button that opens an action menu. VideoViewHolder fills each row
 * after overwriting the item with the matching entry from the host activity's videoList, so rows
 * follow the host's current state. The button's tag carries the row's video to onClick, and the
 * menu can chain to a playlist picker and then to a new-playlist prompt. All of these dialogs go
 * through the single dialog and dialogBuilder fields, so only the latest one is tracked. setVideos
 * must run before appendVideos, because appendVideos ignores calls while no list is set.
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

import com.callevex.popup.tube2.HostActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;
import java.util.List;

public class AppendableVideoAdapter extends BaseVideoAdapter implements View.OnClickListener {

	private FavoriteManager historyStore;
	private PlaylistManager playlistStore;
	private Context context;
	private ArrayList<Playlist> playlists;
	private ArrayList<PopupVideoYoutube> videos;
	private ImageLoader imageLoader;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private InputMethodManager inputMethodManager;

	public AppendableVideoAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		historyStore = new FavoriteManager(this.context);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistStore = new PlaylistManager(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the view can be shown before setVideos; getItem has
		// no such guard and relies on positions staying below this count.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	/**
	 * Adds to the same list object passed to setVideos, so the caller's list grows too. Nothing is
	 * added and nothing refreshes while that list is null, and duplicates are not filtered.
	 */
	public void appendVideos(List<PopupVideoYoutube> videos) {
		if (this.videos != null) {
			this.videos.addAll(videos);
			notifyDataSetChanged();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.video_item_small;
	}

	@Override
	protected ItemHolder createViewHolder() {
		return new VideoViewHolder();
	}

	// copies the state of the matching video in the host activity's list into v
	private void syncWithMainList(PopupVideoYoutube v) {
		// Requires the adapter's context to be a host activity. Returns early on a null or empty
		// main list.
		List<PopupVideoYoutube> videos = ((HostActivity) context).videoList;
		if (videos == null || videos.size() <= 0)
			return;

		// There is no break, so every matching entry is copied into v in turn; with duplicate ids,
		// the later entries are applied last.
		for (int i = 0; i < videos.size(); ++i) {
			PopupVideoYoutube video = videos.get(i);
			if (video.getVideoId().equals(v.getVideoId())) {
				v.copyFrom(video);
			}
		}
	}

	class VideoViewHolder implements ItemHolder {
		ImageView optionButton;
		ImageView thumbView;
		TextView titleView;
		TextView publisherView;
		TextView viewCountView;
		TextView durationView;

		private VideoViewHolder() {
		}

		@Override
		public void bindData(int position) {
			// The item is synced before any field is read, so the row shows the host list's state
			// rather than the item as it was first loaded.
			PopupVideoYoutube item = getVideos().get(position);
			syncWithMainList(item);

			imageLoader.displayImage(item.getThumbnailUrl(), thumbView, false);
			titleView.setText(item.getTitle());
			publisherView.setText(item.getChannelId());
			viewCountView.setText(AppUtils.formatCount(item.getPublishedTime()) + " views");
			durationView.setText(TimeUtils.formatDuration(item.getDuration()));

			// The tag is reset on every bind because convertViews are reused, and onClick reads it
			// to find the video this button belongs to.
			optionButton.setTag(item);
		}

		@Override
		public void bindViews(View convertView) {
			optionButton = (ImageView) convertView.findViewById(R.id.btnOption);
			thumbView = (ImageView) convertView.findViewById(R.id.imageThumb);
			titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			publisherView = (TextView) convertView.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) convertView.findViewById(R.id.tvViewCount);
			durationView = (TextView) convertView.findViewById(R.id.tvDuration);

			// The adapter itself is the one listener for every row; each row's video travels
			// through the button tag.
			optionButton.setOnClickListener(AppendableVideoAdapter.this);
		}

	}

	@Override
	public void onClick(View v) {
		PopupVideoYoutube video = (PopupVideoYoutube) v.getTag();
		showOptionsDialog(video);
	}

	private void showOptionsDialog(final PopupVideoYoutube video) {
		// The case numbers in the handler below are positions in this array, so reordering or
		// inserting labels means renumbering the cases as well.
		final String[] items = new String[] { "Add to playlist", "Add to Youtube Account", "Add to favorites", "Share this video", "Cancel" };

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);

		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // add to playlist
				{
					showPlaylistDialog(video);
				}
					break;
				case 1: {
					// Passes the video under the "videoObject" extra to whatever receiver handles
					// this action; the adapter does no account work itself.
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", video);
					context.sendBroadcast(intent);
				}
					break;
				case 2: {
					// After the favorite is stored, two broadcasts let other screens reload
					// bookmarks and local playlists.
					historyStore.addToFavorites(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
				}
					break;
				case 3: // share
				{
					AppUtils.openUrl(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
				}
					break;
				case 4: // cancel
				{
					// Picking an item already closes a list dialog, so this only dismisses the
					// dialog field if it is still on screen.
					if (AppendableVideoAdapter.this.dialog != null && AppendableVideoAdapter.this.dialog.isShowing()) {
						AppendableVideoAdapter.this.dialog.dismiss();
					}
				}
					break;
				}
			}
		});

		// Closes any earlier dialog still showing before the field is overwritten, since the field
		// is the only handle kept to it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showPlaylistDialog(final PopupVideoYoutube video) {
		// The list is kept in a field so that the click handler indexes the same snapshot the
		// labels were built from: which equals the playlist's position. With no playlists, only
		// the two buttons are offered.
		playlists = playlistStore.getPlaylists();
		final String[] items = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			items[i] = playlists.get(i).getName();
		}

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);

		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				/**
				 * add video to the selected playlist
				 */
				Playlist playlist = playlists.get(which);

				if (playlist != null && video != null) {
					// No broadcast is sent here; only the new-playlist path sends
					// REFRESH_PLAYLIST_LOCAL.
					historyStore.addToPlaylist(video, playlist);
				}
			}
		});

		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Redrawing the rows re-syncs each visible item with the host list through
				// bindData.
				notifyDataSetChanged();
			}
		});

		dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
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

		final EditText nameInput = new EditText(context);
		dialogBuilder.setView(nameInput);

		// toggleSoftInput flips the keyboard state, so with SHOW_FORCED the keyboard appears for
		// the new field only if it was hidden.
		nameInput.requestFocus();
		if (inputMethodManager != null) // toggle soft input
		{
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		// A null listener lets the button just dismiss the dialog, with nothing saved.
		dialogBuilder.setNegativeButton("Cancel", null);

		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimming comes first, so a name made only of spaces counts as empty, and "  Rock
				// " is checked and stored as "Rock".
				String new_name = nameInput.getText().toString().trim();
				if (!TextUtils.isEmpty(new_name)) {
					// If a playlist is found under this name, creation is refused and the video is
					// not added to that playlist.
					Playlist playlist = playlistStore.getPlaylistByName(new_name);
					if (playlist == null) { // create playlist then add video to
											// it
						Playlist newPlaylist = new Playlist();
						newPlaylist.setName(new_name);
						// The id the store returns is set on the object before addToPlaylist, so
						// the video is linked using that stored id.
						long playlistId = playlistStore.addPlaylist(newPlaylist);
						newPlaylist.setId(playlistId);

						historyStore.addToPlaylist(video, newPlaylist);

						context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					} else {// notify playlist name is exist
						Toast.makeText(context, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
					}
				} else {// notify name is empty
					Toast.makeText(context, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
				}
			}
		});

		dialog = dialogBuilder.create();
		dialog.show();
	}
}
