package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for video rows. Thumbnails load through ImageLoader, and each row's option button opens
 * an action dialog.
 */
public class VideoListAdapter5 extends BaseListAdapter implements View.OnClickListener, DownloadPaths {

	private Context context;

	private ArrayList<PopupVideoYoutube> videos;

	private ImageLoader imageLoader;

	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private ArrayList<Playlist> playlists;
	private FavoriteManager favoriteManager;
	private PlaylistManager playlistManager;
	/**
	 * A single field, overwritten by every bind and click. It only holds the last path computed.
	 */
	private String cachePath = "";
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// 5 is the message sent by deleteCachedFile after deletion. The toast runs on the
			// thread that created this handler, not the worker thread.
			case 5:
				Toast.makeText(context, "This cached file has been deleted", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			return true;
		}
	});
	private InputMethodManager inputMethodManager;

	public VideoListAdapter5(Context context) {
		super();
		this.context = context;
		// -1 means no placeholder, so a thumbnail still loading shows empty.
		imageLoader = new ImageLoader(context, -1);
		favoriteManager = new FavoriteManager(context);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistManager = new PlaylistManager(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getItem and bindData assume a non-null list.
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
		return new ViewHolder();
	}

	class ViewHolder implements ListItemHolder {
		TextView titleView, publisherView, viewCountView, durationView, cachedView;
		ImageView optionButton, thumb;

		@Override
		public void bindViews(View view) {
			optionButton = (ImageView) view.findViewById(R.id.btnOption);
			thumb = (ImageView) view.findViewById(R.id.imageThumb);
			titleView = (TextView) view.findViewById(R.id.tvTitle);
			publisherView = (TextView) view.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) view.findViewById(R.id.tvViewCount);
			durationView = (TextView) view.findViewById(R.id.tvDuration);
			cachedView = (TextView) view.findViewById(R.id.tvCached);

			optionButton.setOnClickListener(VideoListAdapter5.this);
		}

		@Override
		public void bindData(int pos) {
			// Thumbnail keeps a 32:18 ratio of the screen width
			thumb.getLayoutParams().height = ScreenUtils.getScreenWidth(context) / 32 * 18;

			PopupVideoYoutube video = getVideos().get(pos);

			// Copies fields from the owning activity's list onto this item, so the row shows that
			// list's data.
			syncWithList(video);

			// The thumbnail URL is read from the description field. false keeps the full decoded
			// size.
			imageLoader.displayImage(video.getDescription(), thumb, false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getChannelId());
			viewCountView.setText(AppUtils.formatCount(video.getPublishedTime()) + " views");
			durationView.setText(TimeUtils.formatDuration(video.getDuration()));

			// The tag carries the video to onClick.
			optionButton.setTag(video);

			// The cached file path is baseDirectory plus the video id plus ".mp4". onClick and
			// deleteCachedFile build the same path.
			cachePath = baseDirectory + video.getVideoId() + ".mp4";
			File file = new File(cachePath);

			PopupVideoYoutube v = favoriteManager.getVideo(video.getVideoId());
			if (v != null) {
				// The badge is shown only when the file exists, the stored row's height is 1, and
				// the download preference is 1. A preference of 0 hides it. Any other value leaves
				// the visibility the recycled row already had.
				if (file.exists() && v.getHeight() == 1) {
					if (SessionPreferences.getDownload(context) == 0) {
						cachedView.setVisibility(View.GONE);
					} else if (SessionPreferences.getDownload(context) == 1) {
						cachedView.setVisibility(View.VISIBLE);
					}
				} else {
					cachedView.setVisibility(View.GONE);
				}
			} else {
				cachedView.setVisibility(View.GONE);
			}
		}
	}

	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	public void addVideos(List<PopupVideoYoutube> videos) {
		for (PopupVideoYoutube video : videos) {
			// Requires an earlier setVideos call with a non-null list.
			this.videos.add(video);
		}
		notifyDataSetChanged();
	}

	private void syncWithList(PopupVideoYoutube item) {
		List<PopupVideoYoutube> videos = new ArrayList<PopupVideoYoutube>();
		// The cast depends on the player setting: 0 means MainActivity, 1 means
		// PopupMainStreamActivity, and anything else means PopupFloatingMainActivity. The context
		// must match, or the cast throws.
		if (SessionPreferences.getEnablePlayer(context) == 0)
			videos = ((MainActivity) context).videoList;
		else if (SessionPreferences.getEnablePlayer(context) == 1)
			videos = ((PopupMainStreamActivity) context).videoList;
		else
			videos = ((PopupFloatingMainActivity) context).videoList;
		if (videos != null && videos.size() > 0) {
			for (int i = 0; i < videos.size(); i++) {
				PopupVideoYoutube video = videos.get(i);
				// Every match is copied, so the last matching entry wins.
				if (video.getVideoId().equals(item.getVideoId())) {
					item.copyFrom(video);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		PopupVideoYoutube video = (PopupVideoYoutube) view.getTag();
		// The cached menu is offered under the same conditions that show the badge.
		if (SessionPreferences.getDownload(context) == 1) {
			PopupVideoYoutube v = favoriteManager.getVideo(video.getVideoId());
			if (v != null) {
				cachePath = baseDirectory + video.getVideoId() + ".mp4";
				File file = new File(cachePath);
				if (file.exists() && v.getHeight() == 1) {
					showCachedOptionsDialog(video);
				} else {
					showOptionsDialog(video);
				}
			} else {
				showOptionsDialog(video);
			}
		} else {
			showOptionsDialog(video);
		}
	}

	private void showOptionsDialog(final PopupVideoYoutube video) {
		final String[] options = new String[] { "Add to playlist", "Add to Youtube Account", "Add to favorites", "Share this video", "Cancel" };

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		// Each case index must match the position in options; inserting an option shifts every
		// later case.
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showPlaylistDialog(video);
					break;
				case 1:
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", video);
					context.sendBroadcast(intent);
					break;
				case 2:
					favoriteManager.addToFavorites(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					AppUtils.openUrl(context, "https://www.youtube.com/watch?v=" + video.getVideoId());

					break;
				case 4:
					// Cancel closes the dialog held in the field.
					if (VideoListAdapter5.this.dialog != null && VideoListAdapter5.this.dialog.isShowing()) {
						VideoListAdapter5.this.dialog.dismiss();
					}
					break;

				default:
					break;
				}
			}
		});

		// Only one dialog is shown at a time. The previous one is closed before the field is
		// replaced.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showCachedOptionsDialog(final PopupVideoYoutube video) {
		// "Delete cached file" sits at index 3, so Share and Cancel move to 4 and 5 here.
		final String[] options = new String[] { "Add to playlist", "Add to Youtube Account", "Add to favorites", "Delete cached file", "Share this video", "Cancel" };

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showPlaylistDialog(video);
					break;
				case 1:
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", video);
					context.sendBroadcast(intent);
					break;
				case 2:
					favoriteManager.addToFavorites(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					deleteCachedFile(video);
					break;
				case 4:
					AppUtils.openUrl(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 5:
					if (VideoListAdapter5.this.dialog != null && VideoListAdapter5.this.dialog.isShowing()) {
						VideoListAdapter5.this.dialog.dismiss();
					}
					break;

				default:
					break;
				}

			}
		});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Runs on a worker thread and reports back through handler message 5.
	 */
	private void deleteCachedFile(final PopupVideoYoutube video) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				PopupVideoYoutube v = favoriteManager.getVideo(video.getVideoId());
				if (video != null) {
					favoriteManager.resetDownload(v);
					context.sendBroadcast(new Intent("action.reload.playlist"));
					FileUtils.deleteFile(baseDirectory + video.getVideoId() + ".mp4");
					handler.sendEmptyMessage(5);
				}
			}
		}).start();
	}

	private void showPlaylistDialog(final PopupVideoYoutube video) {
		playlists = playlistManager.getPlaylists();
		// Names are built in the same order as playlists, so the clicked index maps back to the
		// right playlist.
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
				Playlist playlist = playlists.get(which);
				if (playlist != null && video != null) {
					favoriteManager.addToPlaylist(video, playlist);
				}
			}
		});
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only refreshes the list.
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
		final EditText input = new EditText(context);
		dialogBuilder.setView(input);
		input.requestFocus();

		if (inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(2, 0);
		}

		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name is trimmed. Empty names and names already in use are rejected with a
				// toast.
				String name = input.getText().toString().trim();
				if (!TextUtils.isEmpty(name)) {
					Playlist playlist = playlistManager.getPlaylistByName(name);
					if (playlist == null) {
						Playlist p = new Playlist();
						p.setName(name);
						int id = playlistManager.addPlaylist(p);
						// The id must be set before addToPlaylist, which links the video through
						// playlist.getId().
						p.setId(id);
						favoriteManager.addToPlaylist(video, p);
						context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					} else {
						Toast.makeText(context, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(context, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The playlist dialog closed itself when its button was pressed, so nothing is dismissed
		// before the field is replaced.
		dialog = dialogBuilder.create();
		dialog.show();
	}
}
