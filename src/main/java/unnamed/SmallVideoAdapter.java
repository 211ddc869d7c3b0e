package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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
 * Adapter for the compact video rows. Each row's option button opens one of two menus, chosen by
 * the download setting and by whether a cached file exists for the video. baseDirectory comes from
 * DownloadPaths.
 */
public class SmallVideoAdapter extends BaseVideoAdapter implements View.OnClickListener, DownloadPaths{
	private Context context;
	private ArrayList<PopupVideoYoutube> videos;
	private ImageLoader imageLoader;
	private AlertDialog.Builder dialogBuilder;
	private FavoriteManager videoDatabase;
	private String cachedFilePath = "";
	private AlertDialog dialog;
	private InputMethodManager inputMethodManager;
	private ArrayList<Playlist> playlists;
	private PlaylistManager playlistDatabase;
	/**
	 * This Handler is built without a Looper, so it binds to the thread that creates the adapter.
	 * deleteCachedFile posts what == 5 to it from its worker thread so the toast is shown here.
	 * Every message is reported as handled, whatever its what.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 5) {
				Toast.makeText(context, "This cached file has been deleted", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});
	/**
	 * The context must be the activity that matches SessionPreferences.getEnablePlayer: 0 for
	 * MainActivity, 1 for PopupMainStreamActivity, and any other value for
	 * PopupFloatingMainActivity. syncWithActivityList casts it accordingly, so a mismatch throws
	 * ClassCastException on the first bind.
	 */
	public SmallVideoAdapter(Context c) {
		this.context = c;
		this.imageLoader = new ImageLoader(c, -1);
		videoDatabase = new FavoriteManager(context);
		this.inputMethodManager = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistDatabase = new PlaylistManager(context);
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setVideos is called.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int pos) {
		return getVideos().get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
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
	protected ItemHolder createViewHolder() {
		return new SmallVideoViewHolder();
	}	
	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}
	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		this.videos = videos;
		this.notifyDataSetChanged();
	}
	/**
	 * Appends to the existing list, so setVideos must already have been given a non-null list.
	 */
	public void addVideos2(List<PopupVideoYoutube> list) {
		for (PopupVideoYoutube video : list) {
			videos.add(video);
		}
		Log.e("StreamViralVideoAdapter", "addVideos()----> : 111111111");
		this.notifyDataSetChanged();
		Log.e("StreamViralVideoAdapter", "addVideos()----> : 22222222");
	}
	
	/**
	 * Sync current video object with the matching object in the video list of the
	 * current activity (MainActivity, PopupMainStreamActivity or PopupFloatingMainActivity),
	 * so this item takes over the latest state of that object.
	 */
	private void syncWithActivityList(PopupVideoYoutube video) {
		List<PopupVideoYoutube> videoSource = new ArrayList<PopupVideoYoutube>();
		if (SessionPreferences.getEnablePlayer(context) == 0) {
			videoSource = ((MainActivity) context).videoList;	
		}
		else if (SessionPreferences.getEnablePlayer(context) == 1) {
			videoSource = ((PopupMainStreamActivity) context).videoList;	
		}else{
			videoSource = ((PopupFloatingMainActivity) context).videoList;
		}
		
		//nothing to sync when videoSource is null or empty
		if (videoSource == null || videoSource.size() == 0) {
			return;
		}
		PopupVideoYoutube item = null;
		// The loop does not stop at the first match, so if several entries share the id, the last
		// one is copied. Each entry's videoId must be non-null for equals to be called on it.
		for (int i = 0; i < videoSource.size(); i++) {
			item = videoSource.get(i);
			if (item.getVideoId().equals(video.getVideoId())) {
				video.copyFrom(item);
			}
		}
	}
	class SmallVideoViewHolder implements ItemHolder{
		ImageView optionButton, thumbnail;
		TextView titleView, publisherView, viewCountView, durationView, cachedLabel;

		private SmallVideoViewHolder() {}

		@Override
		public void bindViews(View contentView) {
			optionButton = (ImageView) contentView.findViewById(R.id.btnOption);
			thumbnail = (ImageView) contentView.findViewById(R.id.imageThumb);
			titleView = (TextView) contentView.findViewById(R.id.tvTitle);
			publisherView = (TextView) contentView.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) contentView.findViewById(R.id.tvViewCount);
			durationView = (TextView) contentView.findViewById(R.id.tvDuration);
			cachedLabel = (TextView) contentView.findViewById(R.id.tvCached);
			optionButton.setOnClickListener(SmallVideoAdapter.this);
		}

		@Override
		public void bindData(int pos) {
			PopupVideoYoutube video = getVideos().get(pos);
			// The sync runs before any field is read, so the row shows the activity's current
			// state for this video.
			syncWithActivityList(video);
			//load image
			imageLoader.displayImage(video.getDescription(), thumbnail, false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getChannelId());
			viewCountView.setText(AppUtils.formatCount(video.getPublishedTime()) + " views");
			durationView.setText(TimeUtils.formatDuration(video.getDuration()));
			optionButton.setTag(video);
			// This field is overwritten on every bind and click, so only the latest value means
			// anything. Video id "abc" gives baseDirectory + "abc.mp4".
			cachedFilePath = baseDirectory + video.getVideoId() + ".mp4";
			//check if cached file is exists or not
			//(only for download)
			File file = new File(cachedFilePath);
			// The cached label is shown only when a database record exists, the file exists, the
			// record's height is 1 and the download setting is 1. If the setting is neither 0 nor
			// 1, the visibility is left as it was from the row's previous binding.
			PopupVideoYoutube videoData = videoDatabase.getVideo(video.getVideoId());
			if (videoData != null) {
				if (!file.exists() || videoData.getHeight() != 1) {
					cachedLabel.setVisibility(View.GONE);
				}else {
					if (SessionPreferences.getDownload(context) == 0) {
						cachedLabel.setVisibility(View.GONE);
					}else if(SessionPreferences.getDownload(context) == 1){
						cachedLabel.setVisibility(View.VISIBLE);
					}
				}	
			}else {
				cachedLabel.setVisibility(View.GONE);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		// The tag is set in bindData. The cached menu is offered under the same conditions that
		// make the label visible.
		final PopupVideoYoutube video = (PopupVideoYoutube) v.getTag();
		if (SessionPreferences.getDownload(context) == 1) {
			PopupVideoYoutube videoData = videoDatabase.getVideo(video.getVideoId());
			if (videoData != null) {
				cachedFilePath = baseDirectory + video.getVideoId() + ".mp4";
				if (!new File(cachedFilePath).exists() || videoData.getHeight() != 1) {
					showOptionsDialog(video);
				}else {
					showCachedOptionsDialog(video);
				}
			}else {
				showOptionsDialog(video);
			}
		}else {
			showOptionsDialog(video);
		}
	}
	private void showOptionsDialog(final PopupVideoYoutube video){
		// The switch cases below are positions in this array. Reordering or inserting an entry
		// shifts which action runs.
		final String options[] = {
				"Add to playlist",
				"Add to Youtube Account",
				"Add to favorites",
				"Share this video",
				"Cancel"
		};
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int position) {
				switch (position) {
				case 0:
					showPlaylistPicker(video);
					
					break;
				case 1:
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", video);
					context.sendBroadcast(intent);
					break;
				case 2:
					videoDatabase.addToFavorites(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 4:
					if (SmallVideoAdapter.this.dialog != null && SmallVideoAdapter.this.dialog.isShowing()) {
						SmallVideoAdapter.this.dialog.dismiss();
					}
					break;

				default:
					break;
				}
				
			}
		});
		// Only one dialog is tracked. A showing one is dismissed before the reference is replaced.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}
	private void showCachedOptionsDialog(final PopupVideoYoutube video){
		// Same as the plain menu, with "Delete cached file" inserted at index 3. Share and Cancel
		// therefore move to 4 and 5.
		final String options[] = {
				"Add to playlist",
				"Add to Youtube Account",
				"Add to favorites",
				"Delete cached file",
				"Share this video",
				"Cancel"
		};
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int position) {
				switch (position) {
				case 0:
					showPlaylistPicker(video);
					
					break;
				case 1:
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", video);
					context.sendBroadcast(intent);
					break;
				case 2:
					videoDatabase.addToFavorites(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					deleteCachedFile(video);
					break;
				case 4:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 5:
					if (SmallVideoAdapter.this.dialog != null && SmallVideoAdapter.this.dialog.isShowing()) {
						SmallVideoAdapter.this.dialog.dismiss();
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
	private void deleteCachedFile(final PopupVideoYoutube video){
		// The database lookup and delete, the broadcast and the file deletion run off the calling
		// thread. Only the toast goes back through messageHandler.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				PopupVideoYoutube videoData = videoDatabase.getVideo(video.getVideoId());
				if (video != null) {
					videoDatabase.resetDownload(videoData);
					context.sendBroadcast(new Intent("action.reload.playlist"));
					FileUtils.deleteFile(baseDirectory + video.getVideoId() + ".mp4");
					messageHandler.sendEmptyMessage(5);
				}
				
			}
		}).start();
	}
	
	private void showPlaylistPicker(final PopupVideoYoutube video){
		// The list is kept in a field so the click handler indexes the same list the names were
		// taken from. An empty result gives a dialog with no items.
		playlists = playlistDatabase.getPlaylists();
		String[] items = new String[playlists.size()];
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
					videoDatabase.addToPlaylist(video, playlist);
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
	private void showNewPlaylistDialog(final PopupVideoYoutube video){
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Enter new playlist name");
		final EditText editText = new EditText(context);
		dialogBuilder.setView(editText);
		editText.requestFocus();
		if (inputMethodManager != null) {
			// SHOW_FORCED opens the keyboard while the dialog is being built, so the user can type
			// the name straight away.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String playlistName = editText.getText().toString().trim();
				// The name is trimmed first, so a name of only spaces is rejected. A name that
				// already exists is rejected without adding the video.
				if (!TextUtils.isEmpty(playlistName)) {
					if (playlistDatabase.getPlaylistByName(playlistName) == null) {
						Playlist playlist = new Playlist();
						playlist.setName(playlistName);
						// The id returned by addPlaylist is set before the video is linked, so the
						// link refers to the stored playlist.
						playlist.setId(playlistDatabase.addPlaylist(playlist));
						videoDatabase.addToPlaylist(video, playlist);
						context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					}else{
						Toast.makeText(context, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(context, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		dialog = dialogBuilder.create();
		dialog.show();
	}
}
