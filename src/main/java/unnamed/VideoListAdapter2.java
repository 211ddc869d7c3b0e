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
 * Adapter for the small video rows. A row's option button opens a menu whose items depend on the
 * current playlist name and on whether a cached file exists.
 */
public class VideoListAdapter2 extends BaseVideoAdapter implements View.OnClickListener, DownloadPaths {

	private Context context;
	private ImageLoader localCache;
	private FavoriteManager videoDatabase;
	private AlertDialog dialog;
	private AlertDialog.Builder dialogBuilder;
	private String cachedFilePath = "";
	private InputMethodManager inputMethodManager;
	private ArrayList<Playlist> playlists;
	private PlaylistManager playlistDatabase;
	private String playlistName = "";
	private ArrayList<PopupVideoYoutube> videos;

	/**
	 * Created with the Looper of the thread that builds the adapter. The deletion thread posts
	 * message 5 here so its toast is shown on that thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				Toast.makeText(context, "This cached file has been deleted", 0).show();
				break;
			}
			return true;
		}
	});



	/**
	 * Must run on the UI thread, because the handler above takes this thread's Looper.
	 */
	public VideoListAdapter2(Context context) {
		this.context = context;
		this.localCache = new ImageLoader(context, -1);
		videoDatabase = new FavoriteManager(this.context);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistDatabase = new PlaylistManager(this.context);
	}

	@Override
	public int getCount() {
		// No list set yet counts as an empty list.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int i) {
		// Assumes setVideos has been called with a non-null list.
		return getVideos().get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so ids change when rows shift.
		return i;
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
		return new VideoViewHolder();
	}

	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}

	/**
	 * Stores the caller's list itself, so later changes to it show up here. An empty name selects
	 * the playlist menu with a "Delete from Playlist" item.
	 */
	public void setVideos(ArrayList<PopupVideoYoutube> videos, String playlistName) {
		this.videos = videos;
		this.playlistName = playlistName;
		notifyDataSetChanged();
	}

	/**
	 * Appending before setVideos is silently ignored.
	 */
	public void appendVideos(List<PopupVideoYoutube> addedVideos) {
		if (videos != null) {
			videos.addAll(addedVideos);
			notifyDataSetChanged();
		}

	}
	
	/**
	 * Copies state from the matching item in the host activity's list into this item. An
	 * enable-player setting of 0 expects MainActivity, 1 expects PopupMainStreamActivity and
	 * anything else PopupFloatingMainActivity. Any other context type throws ClassCastException.
	 */
	private void syncWithActivity(PopupVideoYoutube video) {
		List<PopupVideoYoutube> activityList = new ArrayList<PopupVideoYoutube>();
		if(SessionPreferences.getEnablePlayer(context) == 0){
			activityList = ((MainActivity) context).videoList;
		}else if(SessionPreferences.getEnablePlayer(context) == 1){
			activityList = ((PopupMainStreamActivity) context).videoList;
		}else{
			activityList = ((PopupFloatingMainActivity) context).videoList;
		}

		if (activityList == null || activityList.size() <= 0)
			return;

		PopupVideoYoutube activityVideo;
		// Does not stop at the first match, so with duplicate ids the last match wins.
		for (int i = 0; i < activityList.size(); i++) {
			activityVideo = activityList.get(i);
			if (activityVideo.getVideoId().equals(video.getVideoId())) {
				video.copyFrom(activityVideo);
			}
		}
	}


	/**
	 * The cached menus are used only when downloads are on (setting 1), a record exists, the .mp4
	 * file exists and the record's getHeight() is 1. This must stay in step with the cached label
	 * rule in bind().
	 */
	@Override
	public void onClick(View view) {
		final PopupVideoYoutube videoItem = (PopupVideoYoutube) view.getTag();
		if(SessionPreferences.getDownload(context) == 1){
			PopupVideoYoutube cacheVideo = videoDatabase.getVideo(videoItem.getVideoId());
			if(cacheVideo != null){
				cachedFilePath = baseDirectory + videoItem.getVideoId() + ".mp4";
				File file =  new File(cachedFilePath);
				if (file.exists() && cacheVideo.getHeight() == 1){
					showCachedItemMenu(videoItem);
				}else{
					showItemMenu(videoItem);
				}
			}else{
				showItemMenu(videoItem);
			}
		}else{
			showItemMenu(videoItem);
		}
	}

	/**
	 * Playlists named "What To Watch" or "Uploaded" get the menu without the delete-from-playlist
	 * item.
	 */
	private void showItemMenu(PopupVideoYoutube videoItem) {
		if(playlistName.equals("What To Watch") || playlistName.equals("Uploaded")){
			showSimpleMenu(videoItem);
		}else{
			showPlaylistMenu(videoItem);	
		}
	}
	
	private void showCachedItemMenu(PopupVideoYoutube videoItem) {
		if(playlistName.equals("What To Watch") || playlistName.equals(("Uploaded"))){
			showCachedSimpleMenu(videoItem);
		}else{
			showCachedPlaylistMenu(videoItem);	
		}
	}
	
	/**
	 * The case numbers in the listener are positions in values. Adding or reordering a label means
	 * renumbering the cases too.
	 */
	private void showSimpleMenu(final PopupVideoYoutube videoItem) {
		final String[] values = new String[] { "Add to playlist", "Add to Youtube Account",
				"Add to favorites", "Share this video", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(videoItem.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);

		dialogBuilder.setItems(values, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddToPlaylistDialog(videoItem);
					break;
				case 1:
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", videoItem);
					context.sendBroadcast(intent);
					break;
				case 2:
					videoDatabase.addToFavorites(videoItem);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;

				case 3:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + videoItem.getVideoId());
					break;
				case 4:
					if (VideoListAdapter2.this.dialog != null && VideoListAdapter2.this.dialog.isShowing())
						VideoListAdapter2.this.dialog.dismiss();
					break;
				default:
					break;
				}
			}
		});

		// Only one menu is tracked at a time, so an open one is closed before the field is
		// replaced.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Same as the simple menu with "Delete from ..." inserted at index 2. Every later case is
	 * shifted by one.
	 */
	private void showPlaylistMenu(final PopupVideoYoutube videoItem) {
		final String[] values = new String[] { 
				"Add to playlist",
				"Add to Youtube Account", 
				TextUtils.isEmpty(playlistName) ? "Delete from Playlist" : "Delete from " + playlistName, 
				"Add to favorites", 
				"Share this video", 
				"Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(videoItem.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		 
		dialogBuilder.setItems(values, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddToPlaylistDialog(videoItem);
					break;
				case 1:
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", videoItem);
					context.sendBroadcast(intent);
					break;
				case 2:
					intent = new Intent("wotube.intent.remove.video.account");
					intent.putExtra("videoObject", videoItem);
					context.sendBroadcast(intent);
					break;
				case 3:
					videoDatabase.addToFavorites(videoItem);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;

				case 4:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + videoItem.getVideoId());
					break;
				case 5:
					if (VideoListAdapter2.this.dialog != null && VideoListAdapter2.this.dialog.isShowing())
						VideoListAdapter2.this.dialog.dismiss();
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
	 * Playlist menu plus "Delete cached file" at index 4. Share and Cancel move to 5 and 6.
	 */
	private void showCachedPlaylistMenu(final PopupVideoYoutube videoItem) {
		final String[] values = new String[] {
				"Add to playlist",
				"Add to Youtube Account", 
				TextUtils.isEmpty(playlistName) ? "Delete from Playlist" : "Delete from " + playlistName, 
				"Add to favorites",
				"Delete cached file" , 
				"Share this video", 
				"Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(videoItem.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		 
		dialogBuilder.setItems(values, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddToPlaylistDialog(videoItem);
					break;
				case 1:
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", videoItem);
					context.sendBroadcast(intent);
					break;
				case 2:
					intent = new Intent("wotube.intent.remove.video.account");
					intent.putExtra("videoObject", videoItem);
					context.sendBroadcast(intent);
					break;
				case 3:
					videoDatabase.addToFavorites(videoItem);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 4:
					deleteCachedFile(videoItem);
					break;
				case 5:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + videoItem.getVideoId());
					break;
				case 6:
					if (VideoListAdapter2.this.dialog != null && VideoListAdapter2.this.dialog.isShowing())
						VideoListAdapter2.this.dialog.dismiss();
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
	 * Simple menu plus "Delete cached file" at index 3.
	 */
	private void showCachedSimpleMenu(final PopupVideoYoutube videoItem) {
		final String[] values = new String[] { "Add to playlist", "Add to Youtube Account",
				"Add to favorites", "Delete cached file", "Share this video", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(videoItem.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(values, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddToPlaylistDialog(videoItem);
					break;
				case 1:
					Intent intent = new Intent("wotube.intent.add.video.account");
					intent.putExtra("videoObject", videoItem);
					context.sendBroadcast(intent);
					break;
				case 2:
					videoDatabase.addToFavorites(videoItem);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					deleteCachedFile(videoItem);
					break;
				case 4:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + videoItem.getVideoId());
					break;
				case 5:
					if (VideoListAdapter2.this.dialog != null && VideoListAdapter2.this.dialog.isShowing())
						VideoListAdapter2.this.dialog.dismiss();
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
	 * The database and file work runs off the UI thread. The user is told through the handler once
	 * it is done.
	 */
	private void deleteCachedFile(final PopupVideoYoutube videoItem) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				PopupVideoYoutube cacheVideo = videoDatabase.getVideo(videoItem.getVideoId());
				if(videoItem != null){
					videoDatabase.resetDownload(cacheVideo);
					// The reload broadcast is sent before the file is deleted, so listeners may
					// still see the file for a moment.
					context.sendBroadcast(new Intent("action.reload.playlist"));
					FileUtils.deleteFile(baseDirectory + videoItem.getVideoId() + ".mp4");
					handler.sendEmptyMessage(5);
				}
			}
		}).start();
	
	}

	/**
	 * playlists is kept in a field so that the clicked index maps into the same list that built
	 * the labels. With no playlists only the buttons are shown.
	 */
	private void showAddToPlaylistDialog(final PopupVideoYoutube videoItem) {
		playlists = playlistDatabase.getPlaylists();
		String[] playlistArray = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			playlistArray[i] = playlists.get(i).getName();
		}

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(playlistArray, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Playlist playlist = playlists.get(which);
				if (playlist != null && videoItem !=null) {
					videoDatabase.addToPlaylist(videoItem, playlist);
				}
			}
		});

		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyDataSetChanged();
			}
		});

		// support create a new one
		dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				showNewPlaylistDialog(videoItem);
			}
		});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();

	}

	/**
	 * Opened from the "New Playlist" button. The input is trimmed, and an empty name or a name
	 * that already exists is refused with a toast.
	 */
	private void showNewPlaylistDialog(final PopupVideoYoutube videoItem) {
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Enter new playlist name");
		final EditText input = new EditText(context);
		dialogBuilder.setView(input);
		input.requestFocus();
		if (inputMethodManager != null)
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String typing = input.getText().toString().trim();
				if (!TextUtils.isEmpty(typing)) {
					Playlist checkPlaylist = playlistDatabase.getPlaylistByName(typing);
					if (checkPlaylist == null) {
						Playlist playlist = new Playlist();
						playlist.setName(typing);
						// The id returned by addPlaylist has to be set before addToPlaylist uses
						// the playlist.
						playlist.setId(playlistDatabase.addPlaylist(playlist));
						videoDatabase.addToPlaylist(videoItem, playlist);
						context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					} else {
						Toast.makeText(context, "Fail! Playlist name is exists", 0).show();
					}
				} else {
					Toast.makeText(context, "Fail! Playlist name is not null", 0).show();
				}
			}
		});
		dialog = dialogBuilder.create();
		dialog.show();
	}

	class VideoViewHolder implements ItemHolder {
		ImageView thumbnail;
		TextView titleView;
		TextView viewCountView;
		TextView publisherView;
		TextView durationView;
		TextView cachedLabel;
		ImageView optionButton;

		@Override
		public void bindViews(View convertView) {
			optionButton = (ImageView) convertView.findViewById(R.id.btnOption);
			thumbnail = (ImageView) convertView.findViewById(R.id.imageThumb);
			titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			publisherView = (TextView) convertView.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) convertView.findViewById(R.id.tvViewCount);
			durationView = (TextView) convertView.findViewById(R.id.tvDuration);
			cachedLabel = (TextView)convertView.findViewById(R.id.tvCached);

			optionButton.setOnClickListener(VideoListAdapter2.this);
		}

		@Override
		public void bindData(int position) {
			// Every bind first refreshes the item from the host activity's list.
			final PopupVideoYoutube video = getVideos().get(position);
			syncWithActivity(video);
			localCache.displayImage(video.getDescription(), thumbnail, false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getChannelId());
			viewCountView.setText(new StringBuilder().append(AppUtils.formatCount(video.getPublishedTime())).append(" views").toString());
			durationView.setText(TimeUtils.formatDuration(video.getDuration()));
			optionButton.setTag(video);

			// The shared cachedFilePath field is overwritten on every bind. onClick recomputes it
			// before use.
			cachedFilePath = baseDirectory + video.getVideoId() + ".mp4";
			File file = new File(cachedFilePath);
			PopupVideoYoutube cacheVideo = videoDatabase.getVideo(video.getVideoId());
			if(cacheVideo != null){
				if (file.exists() && cacheVideo.getHeight() == 1){
					// The label shows only when the download setting is 1. For values other than 0
					// and 1 its visibility is left unchanged.
					if(SessionPreferences.getDownload(context) == 0){
						cachedLabel.setVisibility(View.GONE);
					}else if(SessionPreferences.getDownload(context) == 1){
						cachedLabel.setVisibility(View.VISIBLE);
					}
				}else{
					cachedLabel.setVisibility(View.GONE);
				}
			}else{
				cachedLabel.setVisibility(View.GONE);
			}
			
		}
	}
	
}
