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

/**
 * Adapter for video rows built from video_item_small. The adapter itself listens to every row's
 * option button and finds the row's video through the button's tag, so one listener serves all
 * recycled rows.
 */
public class VideoListAdapter4 extends BaseVideoAdapter implements View.OnClickListener {

	private FavoriteManager historyStore;
	private PlaylistManager playlistStore;
	private Context context;
	private ArrayList<Playlist> playlists;
	private ArrayList<PopupVideoYoutube> videos;
	private ImageLoader imageLoader;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private InputMethodManager inputMethodManager;

	public VideoListAdapter4(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		historyStore = new FavoriteManager(this.context);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistStore = new PlaylistManager(this.context);
	}

	@Override
	public int getCount() {
		// A null list is shown as zero rows instead of failing.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list is replaced.
		return position;
	}

	@Override
	protected android.content.Context getContext() {
		return context;
	}

	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}

	/**
	 * The given list is kept by reference, not copied, so later edits by the caller show up on the
	 * next refresh.
	 */
	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.video_item_small;
	}

	@Override
	protected ItemHolder createViewHolder() {
		return new VideoViewHolder();
	}

	// copies the state of the matching video in the main activity's list into v
	private void syncWithMainList(PopupVideoYoutube v) {
		// The cast throws ClassCastException unless the adapter was built with MainActivity as its
		// context. A null or empty main list leaves v unchanged.
		List<PopupVideoYoutube> videos = ((MainActivity) context).videoList;
		if (videos == null || videos.size() <= 0)
			return;

		// The scan does not stop at the first match, so if an id appears twice the last entry
		// wins. Every entry in the main list must have a non-null id.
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
			PopupVideoYoutube item = (PopupVideoYoutube) getVideos().get(position);
			// Runs on every bind and changes the stored item in place, so the row shows the main
			// list's current state before any field is drawn.
			syncWithMainList(item);

			imageLoader.displayImage(item.getThumbnailUrl(), thumbView, false);
			titleView.setText(item.getTitle());
			publisherView.setText(item.getChannelId());
			viewCountView.setText(AppUtils.formatCount(item.getPublishedTime()) + " views");
			durationView.setText(TimeUtils.formatDuration(item.getDuration()));

			// Reset on every bind because holders are recycled. onClick reads this tag to know
			// which video was tapped.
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

			// Set once per holder. Only the tag changes between binds.
			optionButton.setOnClickListener(VideoListAdapter4.this);
		}

	}
	
	@Override
	public void onClick(View v) {
		PopupVideoYoutube video = (PopupVideoYoutube) v.getTag();
		showOptionsDialog(video);
	}

	private void showOptionsDialog(final PopupVideoYoutube video) {
		// Array indices are the switch cases below, so reordering or inserting an entry means
		// renumbering every case.
		final String[] items = new String[] { "Add to playlist", "Add to Youtube Account", "Add to favorite", "Delete from history", "Delete all history", "Share this video", "Cancel" };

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
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", video);
					context.sendBroadcast(intent);
				}
					break;
				case 2: {
					// The store is written before the broadcasts so receivers that reload see the
					// new favorite.
					historyStore.addToFavorites(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
				}
					break;
				case 3: {
					historyStore.removeFromHistory(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "This video is removed from history", Toast.LENGTH_SHORT).show();
				}
					break;
				case 4: {
					historyStore.clearHistory();
					context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "Clear all history", Toast.LENGTH_SHORT).show();
				}
					break;
				case 5: // share
				{
					AppUtils.openUrl(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
				}
					break;
				case 6: // cancel
				{
					if (VideoListAdapter4.this.dialog != null && VideoListAdapter4.this.dialog.isShowing()) {
						VideoListAdapter4.this.dialog.dismiss();
					}
				}
					break;
				}
			}
		});

		// Only one dialog is tracked in the field, so the old one is closed before the reference
		// is replaced.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showPlaylistDialog(final PopupVideoYoutube video) {
		// Kept in a field so the click handler indexes the same list that built the labels, and
		// 'which' equals the playlist's position. An empty store gives a dialog with only the two
		// buttons.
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
					historyStore.addToPlaylist(video, playlist);
				}
			}
		});

		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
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

		// Focus plus forced soft input opens the keyboard with the name dialog. The null check
		// covers a missing input service.
		nameInput.requestFocus();
		if (inputMethodManager != null) // toggle soft input
		{
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		dialogBuilder.setNegativeButton("Cancel", null);

		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimmed, so a name of only spaces counts as empty and is rejected.
				String new_name = nameInput.getText().toString().trim();
				if (!TextUtils.isEmpty(new_name)) {
					// Names must be unique. An existing playlist with the same name stops the add,
					// and the video is not added anywhere.
					Playlist playlist = playlistStore.getPlaylistByName(new_name);
					if (playlist == null) { // create playlist then add video to
											// it
						Playlist newPlaylist = new Playlist();
						newPlaylist.setName(new_name);
						long playlistId = playlistStore.addPlaylist(newPlaylist);
						// The id returned by the store is set before addToPlaylist so the video is
						// linked to the stored playlist.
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
