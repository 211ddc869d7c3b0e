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
 * Adapter for small video rows. The option button on each row opens one of two menus, chosen by
 * the download setting and by whether a cached file exists for that video.
 */
public class VideoListAdapter6 extends BaseVideoAdapter implements View.OnClickListener, DownloadPaths {

	private Context context2;
	private ImageLoader imageLoader;
	private ArrayList<PopupVideoYoutube> context;
	private FavoriteManager favoritesDb;
	private String currentVideoPath = "";
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private InputMethodManager inputMethodManager;
	private PlaylistManager playlistDb;
	private ArrayList<Playlist> playlists;

	public VideoListAdapter6(Context context) {
		this.context2 = context;
		imageLoader = new ImageLoader(context, -1);
		favoritesDb = new FavoriteManager(context2);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistDb = new PlaylistManager(context2);
	}

	@Override
	public int getCount() {
		// A null list shows zero rows. getItem and bind assume the list is set.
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
		return context2;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.video_item_small;
	}

	@Override
	protected ItemHolder createViewHolder() {
		return new ViewHolder();
	}

	public ArrayList<PopupVideoYoutube> getVideos() {
		return context;
	}

	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		this.context = videos;
		this.notifyDataSetChanged();
	}

	class ViewHolder implements ItemHolder {

		ImageView thumbnail;
		TextView title;
		TextView publisher;
		TextView duration;
		TextView viewCount;
		ImageView btnOption;
		TextView cachedBadge;

		@Override
		public void bindViews(View rootView) {
			btnOption = (ImageView) rootView.findViewById(R.id.btnOption);
			thumbnail = (ImageView) rootView.findViewById(R.id.imageThumb);
			title = (TextView) rootView.findViewById(R.id.tvTitle);
			publisher = (TextView) rootView.findViewById(R.id.tvPublisher);
			viewCount = (TextView) rootView.findViewById(R.id.tvViewCount);
			duration = (TextView) rootView.findViewById(R.id.tvDuration);
			cachedBadge = (TextView) rootView.findViewById(R.id.tvCached);
			btnOption.setOnClickListener(VideoListAdapter6.this);
		}

		@Override
		public void bindData(int position) {
			PopupVideoYoutube videoItem = getVideos().get(position);
			refreshFromActivity(videoItem);
			imageLoader.displayImage(videoItem.getDescription(), thumbnail, false);
			title.setText(videoItem.getTitle());
			publisher.setText(videoItem.getChannelId());
			viewCount.setText(AppUtils.formatCount(videoItem.getPublishedTime()) + " views");
			duration.setText(TimeUtils.formatDuration(videoItem.getDuration()));
			btnOption.setTag(videoItem);
			// The path is baseDirectory + id + ".mp4", for example id "abc" gives baseDirectory +
			// "abc.mp4". This field is shared and is overwritten by every bind and click.
			currentVideoPath = baseDirectory + videoItem.getVideoId() + ".mp4";
			File file = new File(currentVideoPath);
			PopupVideoYoutube video = favoritesDb.getVideo(videoItem.getVideoId());
			if (video !=null) {
				// The badge needs a favorites record, the file on disk, a stored height of 1, and
				// download setting 1. Any failed check hides it.
				if (file.exists() && video.getHeight() == 1) {
					if (SessionPreferences.getDownload(context2) == 0) {
						cachedBadge.setVisibility(View.GONE);
					} else if (SessionPreferences.getDownload(context2) == 1){
						cachedBadge.setVisibility(View.VISIBLE);
					}
				} else {
					cachedBadge.setVisibility(View.GONE);
				}
			} else {
				cachedBadge.setVisibility(View.GONE);
			}
		}
	}

	private void refreshFromActivity(PopupVideoYoutube videoItem) {
		List<PopupVideoYoutube> activityVideos = new ArrayList<>();
		if (SessionPreferences.getEnablePlayer(context2) == 0) {
			// The cast depends on the enable-player setting: 0 needs MainActivity, 1 needs
			// PopupMainStreamActivity, and any other value needs PopupFloatingMainActivity. Built
			// from another context, this throws ClassCastException.
			activityVideos = ((MainActivity) context2).videoList;
		} else if (SessionPreferences.getEnablePlayer(context2) == 1) {
			activityVideos = ((PopupMainStreamActivity) context2).videoList;
		} else {
			activityVideos = ((PopupFloatingMainActivity) context2).videoList;
		}
		if (activityVideos != null && activityVideos.size() > 0) {
			for (int i = 0; i < activityVideos.size(); i++) {
				// Every entry with a matching id is copied into the row item, so if ids repeat,
				// the last match wins. Each activity entry needs a non-null video id.
				if (activityVideos.get(i).getVideoId().equals(videoItem.getVideoId())) {
					videoItem.copyFrom(activityVideos.get(i));
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		final PopupVideoYoutube videoItem = (PopupVideoYoutube) v.getTag();
		if (SessionPreferences.getDownload(context2) == 1) {
			PopupVideoYoutube video = favoritesDb.getVideo(videoItem.getVideoId());
			if (video !=null) {
				currentVideoPath = baseDirectory + videoItem.getVideoId() + ".mp4";
				File file = new File(currentVideoPath);
				// These are the same conditions as the badge in bind, so the menu with "Delete
				// cached file" appears exactly when the badge does.
				if (file.exists() && video.getHeight() == 1) {
					showCachedOptionsDialog(videoItem);
				} else {
					showOptionsDialog(videoItem);
				}
			} else {
				showOptionsDialog(videoItem);
			}
		} else {
			showOptionsDialog(videoItem);
		}
	}

	private void showOptionsDialog(final PopupVideoYoutube videoItem) {
		String[] options = {"Add to playlist", "Add to Youtube Account", "Delete from favorites", "Delete all favorites", "Share this video", "Cancel"};
		
		dialogBuilder = new AlertDialog.Builder(context2);
		dialogBuilder.setTitle(videoItem.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {
				// Case numbers are indexes into the options array. Inserting or reordering an
				// option requires renumbering these cases.
				switch (position) {
				case 0:
					showPlaylistDialog(videoItem);
					break;
				case 1:
					// post to youtube
					Intent postYoutubeISt = new Intent("wotube.intent.add.video.account");
					postYoutubeISt.putExtra("videoObject", videoItem);
					context2.sendBroadcast(postYoutubeISt);
					break;
				case 2:
					// remove from favorites
					favoritesDb.removeFromFavorites(videoItem);					
					
					// Both broadcasts are sent after the database change, so receivers reload the
					// updated state.
					context2.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context2.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					
					break;
				case 3:
					// clear favorites
					favoritesDb.clearFavorites();					
					
					context2.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context2.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					
					break;
				case 4:
					// share this video
					AppUtils.shareLink(context2, "https://www.youtube.com/watch?v=" + videoItem.getVideoId());
					break;
				case 5:
					// cancel
					if (VideoListAdapter6.this.dialog != null) {
						if (VideoListAdapter6.this.dialog.isShowing()) {
							VideoListAdapter6.this.dialog.dismiss();
						}
					}
					break;
				}
			}

		});

		// Only one dialog is tracked, so the previous one is closed before the field is replaced.
		if(dialog!=null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}	
		}	
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void showCachedOptionsDialog(final PopupVideoYoutube videoItem) {
		String[] options = {"Add to playlist", "Add to Youtube Account", "Delete from favorites", "Delete cached file", "Delete all favorites", "Share this video", "Cancel"};
		
		dialogBuilder = new AlertDialog.Builder(context2);
		dialogBuilder.setTitle(videoItem.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {
				// Case numbers are indexes into the options array above. "Delete cached file" sits
				// at 3, so every later case is one higher than in showOptionsDialog. Keep both in
				// step when editing.
				switch (position) {
				case 0:
					showPlaylistDialog(videoItem);
					break;
				case 1:
					// post to youtube
					Intent postYoutubeISt = new Intent("wotube.intent.add.video.account");
					postYoutubeISt.putExtra("videoObject", videoItem);
					context2.sendBroadcast(postYoutubeISt);
					break;
				case 2:
					// remove from favorites
					favoritesDb.removeFromFavorites(videoItem);					
					
					context2.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context2.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					
					break;
				case 3:
					// remove cached file
					deleteCachedFile(videoItem);
					break;
				case 4:
					// clear favorites
					favoritesDb.clearFavorites();					
					
					context2.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context2.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 5:
					// share this video
					AppUtils.shareLink(context2, "https://www.youtube.com/watch?v=" + videoItem.getVideoId());
					break;
				case 6:
					// cancel
					if (VideoListAdapter6.this.dialog != null) {
						if (VideoListAdapter6.this.dialog.isShowing()) {
							VideoListAdapter6.this.dialog.dismiss();
						}
					}
					break;
				}
			}

		});

		if(dialog!=null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}	
		}	
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * The handler is bound to the looper of the thread that constructs the adapter. Build the
	 * adapter on the main thread so the toast runs there.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// 5: cached file deleted
			if (msg.what == 5) {
				Toast.makeText(context2, "This cached file has been deleted", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});
	
	private void deleteCachedFile(final PopupVideoYoutube videoItem) {
		// Deletion runs off the main thread, and the toast is posted back through the handler with
		// message 5.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				PopupVideoYoutube video = favoritesDb.getVideo(videoItem.getVideoId());
				if (videoItem != null) {
					favoritesDb.resetDownload(video);
					FileUtils.deleteFile(baseDirectory + videoItem.getVideoId() + ".mp4");
					handler.sendEmptyMessage(5);
					context2.sendBroadcast(new Intent("action.reload.playlist"));
				}
			}
		}).start();
	}

	private void showPlaylistDialog(final PopupVideoYoutube videoItem) {

		playlists = playlistDb.getPlaylists(); 
		// An empty playlist table gives an empty list, leaving only the Cancel and New Playlist
		// buttons.
		String[] playlistNames = new String[playlists.size()];
		
		for (int i = 0; i < playlists.size(); i++) {
			playlistNames[i] = playlists.get(i).getName();
		}

		dialogBuilder = new AlertDialog.Builder(context2);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);

		dialogBuilder.setItems(playlistNames, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// The position indexes the playlists field, which is reloaded each time the dialog
				// opens. It lines up with playlistNames because both come from the same list.
				Playlist playlist = playlists.get(position);				
				if (playlist == null || videoItem == null) {
					return;
				}
				favoritesDb.addToPlaylist(videoItem , playlist);
			}
		});

		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel re-binds the rows.
				notifyDataSetChanged();
			}
		});
		dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showNewPlaylistDialog(videoItem);
			}
		});
		
		if(dialog!=null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}	
		}	
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void showNewPlaylistDialog(final PopupVideoYoutube videoItem) {
		
		dialogBuilder = new AlertDialog.Builder(context2);
		dialogBuilder.setTitle("Enter new playlist name");
		final EditText input = new EditText(context2);
		dialogBuilder.setView(input);
		// focus edittext
		input.requestFocus();
		// show keyboard
		if(inputMethodManager!=null){
			// The keyboard is forced up before the dialog is shown.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}				
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Input is trimmed, so a whitespace-only name is rejected. An existing name is
				// refused rather than reused.
				String playlistName = input.getText().toString().trim();
				if (!TextUtils.isEmpty(playlistName)) {		
					Playlist playlist = playlistDb.getPlaylistByName(playlistName);
					if (playlist == null) {		
						// add list
						Playlist newPlaylist = new Playlist();
						newPlaylist.setName(playlistName);
						// The id returned by addPlaylist is set before linking, so the video is
						// attached under the stored id.
						newPlaylist.setId(playlistDb.addPlaylist(newPlaylist));
						
						favoritesDb.addToPlaylist(videoItem, newPlaylist);
						
						context2.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					} else {
						Toast.makeText(context2, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context2, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// No dismiss step is needed here. This dialog opens from a playlist dialog button, and
		// AlertDialog closes itself on a button click.
		dialog = dialogBuilder.create();
		dialog.show();
	}
}
