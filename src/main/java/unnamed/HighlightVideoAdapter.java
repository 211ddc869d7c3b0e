/*
 * Shows a list of videos in which one row, chosen by the caller, has its title, channel and count
 * text drawn in the app's red while the other rows stay black. Before binding, each row is synced
 * with the host activity's videoList. Its option button hands the row's video through a tag to
 * onClick, which opens a menu of playlist, account, favorite and share actions. From the menu the
 * user can reach a playlist picker and then a new-playlist prompt, all tracked through the single
 * dialog and dialogBuilder fields. setVideos sets the list and the highlighted index together.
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

public class HighlightVideoAdapter extends BaseVideoAdapter implements View.OnClickListener {

	private FavoriteManager historyStore;
	private PlaylistManager playlistStore;
	private Context context;
	private ArrayList<Playlist> playlists;
	private ArrayList<PopupVideoYoutube> videos;
	private ImageLoader imageLoader;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private InputMethodManager inputMethodManager;
	/**
	 * Index of the highlighted row in videos; any value outside 0 to count-1, such as -1,
	 * highlights nothing. Only setVideos changes it.
	 */
	private int selectedPosition;

	public HighlightVideoAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		historyStore = new FavoriteManager(this.context);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistStore = new PlaylistManager(this.context);
	}

	@Override
	public int getCount() {
		// A null list means zero rows, so getItem is not reached before setVideos.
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

	/**
	 * Both values change together and then every row rebinds, so moving the highlight takes a
	 * setVideos call even when the list is the same.
	 */
	public void setVideos(ArrayList<PopupVideoYoutube> videos, int selectedPosition) {
		this.videos = videos;
		this.selectedPosition = selectedPosition;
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

	// copies the state of the matching video in the host activity's list into v
	private void syncWithMainList(PopupVideoYoutube v) {
		// Any host: the playing list is shown by PlayerFragment (MainActivity) and PlayerFragment2
		// (PopupMainStreamActivity). A missing or empty host list means no sync.
		List<PopupVideoYoutube> videos = ((HostActivity) context).videoList;
		if (videos == null || videos.size() <= 0)
			return;

		// Every entry is checked with no break, so with duplicate ids each match is copied into v
		// and the later ones are applied last.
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
			// Syncing first makes the row show the host list's state of this video.
			PopupVideoYoutube item = getVideos().get(position);
			syncWithMainList(item);

			imageLoader.displayImage(item.getThumbnailUrl(), thumbView, false);
			titleView.setText(item.getTitle());
			publisherView.setText(item.getChannelId());
			viewCountView.setText(AppUtils.formatCount(item.getPublishedTime()) + " views");
			durationView.setText(TimeUtils.formatDuration(item.getDuration()));

			// The tag is set again on each bind because rows are reused, and onClick reads it to
			// pick the video.
			optionButton.setTag(item);
			
			// Both branches set colors because a reused row may still be red from another
			// position; the duration text is not recolored. Example: with selectedPosition 2 only
			// row 2 turns red, and if its view is reused for row 5 the else branch turns it black
			// again.
			if (selectedPosition == position) {
				titleView.setTextColor(context.getResources().getColor(R.color.red_of_app));
				publisherView.setTextColor(context.getResources().getColor(R.color.red_of_app));
				viewCountView.setTextColor(context.getResources().getColor(R.color.red_of_app));
			}
			else {
				titleView.setTextColor(context.getResources().getColor(R.color.black));
				publisherView.setTextColor(context.getResources().getColor(R.color.black));
				viewCountView.setTextColor(context.getResources().getColor(R.color.black));
			}
		}

		@Override
		public void bindViews(View convertView) {
			optionButton = (ImageView) convertView.findViewById(R.id.btnOption);
			thumbView = (ImageView) convertView.findViewById(R.id.imageThumb);
			titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			publisherView = (TextView) convertView.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) convertView.findViewById(R.id.tvViewCount);
			durationView = (TextView) convertView.findViewById(R.id.tvDuration);

			// A single listener, the adapter, serves all rows; the tag set in bindData tells rows
			// apart.
			optionButton.setOnClickListener(HighlightVideoAdapter.this);
		}
	}

	@Override
	public void onClick(View v) {
		PopupVideoYoutube video = (PopupVideoYoutube) v.getTag();
		showOptionsDialog(video);
	}

	private void showOptionsDialog(final PopupVideoYoutube video) {
		// The case numbers below are positions in this array, so changing the labels means
		// renumbering the cases.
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
					// The video goes to whatever receiver handles this action, under the
					// "videoObject" extra.
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", video);
					context.sendBroadcast(intent);
				}
					break;
				case 2: {
					// After the favorite is saved, two broadcasts tell other screens to reload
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
					// An item click already closes the menu, so this only dismisses the dialog
					// field if it is still showing.
					if (HighlightVideoAdapter.this.dialog != null && HighlightVideoAdapter.this.dialog.isShowing()) {
						HighlightVideoAdapter.this.dialog.dismiss();
					}
				}
					break;
				}
			}
		});

		// An older dialog still on screen is closed first, because overwriting the field would
		// lose the only handle to it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showPlaylistDialog(final PopupVideoYoutube video) {
		// Kept in a field so the click handler reads the same snapshot the labels came from, with
		// which matching the index. An empty store leaves only the buttons.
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
					// Nothing is broadcast on this path, while the new-playlist path does send a
					// refresh.
					historyStore.addToPlaylist(video, playlist);
				}
			}
		});

		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rebinding the rows re-syncs visible items with the host list and reapplies the
				// highlight colors.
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

		// toggleSoftInput flips the keyboard's state, so SHOW_FORCED brings it up for the field
		// only when it was hidden.
		nameInput.requestFocus();
		if (inputMethodManager != null) // toggle soft input
		{
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		// With no listener, the button only dismisses the prompt.
		dialogBuilder.setNegativeButton("Cancel", null);

		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After trimming, a blank entry is rejected, and " Mix " is looked up and saved as
				// "Mix".
				String new_name = nameInput.getText().toString().trim();
				if (!TextUtils.isEmpty(new_name)) {
					// A playlist that already has this name blocks creation, and the video is not
					// added to it.
					Playlist playlist = playlistStore.getPlaylistByName(new_name);
					if (playlist == null) { // create playlist then add video to
											// it
						Playlist newPlaylist = new Playlist();
						newPlaylist.setName(new_name);
						// The store's returned id is put on the object before the video is linked,
						// so addToPlaylist sees the stored id.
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
