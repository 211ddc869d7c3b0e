/*
 * Lists the videos of one playlist in the full-size item layout, sizing each thumbnail from the
 * screen width. Each row's options button opens a menu to remove the video from that playlist,
 * send it out as an account broadcast, add it to favorites or share a watch link. Binding
 * overwrites each row's video with the matching entry from MainActivity's list and tags the
 * options button with it, so the adapter's single click handler knows which video was tapped.
 * Deletions apply to the playlist given to the constructor.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the videos of a playlist.
 */
public class PlaylistVideoAdapter extends BaseListAdapter implements
		View.OnClickListener {
	private ArrayList<PopupVideoYoutube> videos;
	/**
	 * Fixed at construction; the delete option removes videos from this playlist.
	 */
	private Playlist playlist;
	private Context context;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Holds only the most recently shown menu, which the Cancel option and the next menu dismiss.
	 */
	private AlertDialog dialog;
	private ImageLoader imageLoader;
	private FavoriteManager localStore;

	public PlaylistVideoAdapter(Context context, Playlist playlist) {
		super();
		this.context = context;
		this.playlist = playlist;
		imageLoader = new ImageLoader(this.context, -1);
		this.localStore = new FavoriteManager(this.context);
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
	protected ListItemHolder createHolder() {
		return new PlaylistViewHolder();
	}

	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		this.videos = videos;
		// Keeps the caller's list reference as is and redraws at once.
		notifyDataSetChanged();
	}

	class PlaylistViewHolder implements ListItemHolder {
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
			// The adapter itself is the one listener for every row's button; rows are told apart
			// by the tag set in bindData.
			optionButton.setOnClickListener(PlaylistVideoAdapter.this);
		}

		@Override
		public void bindData(int position) {
			int width = ScreenUtils.getScreenWidth(context);
			// Height is 18/32 of the screen width, with the division done first in integers: a
			// width of 1080 gives 1080 / 32 = 33, then 33 * 18 = 594 pixels.
			thumbView.getLayoutParams().height = (width / 32) * 18;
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

	// Copies the state of the matching video held by the main activity
	private void mergeFromActivity(PopupVideoYoutube video) {
		// The context is cast to MainActivity, so this adapter must be created with that activity
		// as its context.
		List<PopupVideoYoutube> listVideos = ((MainActivity) context).videoList;
		if (listVideos != null && listVideos.size() > 0) {
			for (int i = 0; i < listVideos.size(); i++) {
				PopupVideoYoutube v = listVideos.get(i);
				// Every match is copied, so with a repeated id the later entry's state is what the
				// video ends up with.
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
		final String options[] = new String[] { "Delete from playlist",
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
					// Removes the link in storage and broadcasts a local refresh; this adapter's
					// own list is left as is, so the row stays until the list is set again.
					localStore.removeFromPlaylist(video, playlist);
					context.sendBroadcast(new Intent(
							"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
				}
					break;
				case 1: {
					Intent addToAccount = new Intent(
							"wotube.intent.add.video.account");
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
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v="
							+ video.getVideoId());
				}
					break;
				case 4: {
					if (PlaylistVideoAdapter.this.dialog != null
							&& PlaylistVideoAdapter.this.dialog.isShowing()) {
						PlaylistVideoAdapter.this.dialog.dismiss();
					}
				}
					break;
				default:
					break;
				}
			}
		});
		// Close any menu still showing before the field is overwritten, so no earlier dialog is
		// left open without a reference.
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		this.dialog = this.dialogBuilder.create();
		this.dialog.show();
	}
}
