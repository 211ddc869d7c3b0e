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

public class FavoriteVideoAdapter extends BaseVideoAdapter implements View.OnClickListener, DownloadPaths{
	private Context context;
	private ImageLoader imageLoader;
	private FavoriteManager videoDao;
	private PlaylistManager playlistDao;
	private AlertDialog.Builder dialogBuilder;
	private InputMethodManager inputMethodManager;
	private AlertDialog dialog;
	private ArrayList<Playlist> playlists;
	private String cachedPath = "";
	private ArrayList<PopupVideoYoutube> videos;
	
	/**
	 * Built without an explicit Looper, so it posts to the thread that created the adapter. The
	 * background delete sends what 5 to show its toast there.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 5){
				Toast.makeText(context, "This cached file has been deleted", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});
	
	public FavoriteVideoAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		videoDao = new FavoriteManager(this.context);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistDao = new PlaylistManager(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so rows are not bound before setVideos.
		return (getVideos() == null)? 0 :getVideos().size();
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
	protected ItemHolder createViewHolder() {
		return new FavoriteViewHolder();
	}
	
	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}


	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		// Keeps the caller's list reference rather than a copy, then redraws.
		this.videos = videos;
		notifyDataSetChanged();
	}


	private void mergeDetails(PopupVideoYoutube videoYoutube){
		List<PopupVideoYoutube> listVideo = new ArrayList<PopupVideoYoutube>();
		// The context must match the enable-player setting or the cast throws. A setting of 0
		// needs MainActivity, 1 needs PopupMainStreamActivity, and any other value needs
		// PopupFloatingMainActivity.
		if(SessionPreferences.getEnablePlayer(context) == 0){
			listVideo = ((MainActivity)context).videoList;
		}else{
			if(SessionPreferences.getEnablePlayer(context) == 1){
				listVideo =((PopupMainStreamActivity)context).videoList;
			}else{
				listVideo =((PopupFloatingMainActivity)context).videoList;
			}
		}
		
		if(listVideo == null || listVideo.size()<= 0) return;
		for(int i=0; i<listVideo.size(); i++){
			// Copies into the bound item in place. There is no break, so with duplicate ids the
			// last match wins.
			PopupVideoYoutube temp = listVideo.get(i);
			if(temp.getVideoId().equals(videoYoutube.getVideoId())){
				videoYoutube.copyFrom(temp);
			}
		}
	}

	@Override
	public void onClick(View v) {
		final PopupVideoYoutube video = (PopupVideoYoutube) v.getTag();
		if(SessionPreferences.getDownload(context) == 1){
			PopupVideoYoutube video_detail = videoDao.getVideo(video.getVideoId());
			if(video_detail != null){
				cachedPath = baseDirectory + video.getVideoId() + ".mp4";
				File file_temp = new File(cachedPath);
				// The cached menu appears only when all of these hold: download setting 1, a
				// stored record, the file on disk, and a stored height of exactly 1.
				if(file_temp.exists() && video_detail.getHeight() == 1){
					showCachedOptionsDialog(video);
				}else{
					showOptionsDialog(video);
				}
			}else{
				showOptionsDialog(video);
			}
		}else{
			showOptionsDialog(video);
		}
	}
	
	private void showOptionsDialog(final PopupVideoYoutube video){
		// The case numbers below are positions in this array, so reordering the labels means
		// renumbering the cases.
		final String[] options = {"Add to playlist", "Add to Youtube Account", "Delete from favorites", "Delete all favorites", "Share this video", "Cancel"};
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					//Add to playlist
					showPlaylistPicker(video);
					break;
				case 1:
					//Add to Youtube Account
					Intent youtubeVideoIntent = new Intent("wotube.intent.add.video.account");
					youtubeVideoIntent.putExtra("videoObject", video);
					context.sendBroadcast(youtubeVideoIntent);
					break;
				case 2:
					//Delete from favorites
					videoDao.removeFromFavorites(video);
					// BOOK_MARK is sent before the playlist refresh, for the favorite removal.
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					//Delete all favorites
					videoDao.clearFavorites();
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 4:
					//Share this video
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v="+ video.getVideoId());
					break;
				case 5:
					if(FavoriteVideoAdapter.this.dialog != null && FavoriteVideoAdapter.this.dialog.isShowing()){
						FavoriteVideoAdapter.this.dialog.dismiss();
					}
					break;
				default:
					break;
				}
			}
		});
		
		// Only one dialog is held in the field, so the old one is closed before it is replaced.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void showCachedOptionsDialog(final PopupVideoYoutube video){
		// "Delete cached file" sits at index 3 here. That shifts delete-all to 4, share to 5 and
		// cancel to 6.
		final String[] options = {"Add to playlist", "Add to Youtube Account", "Delete from favorites", "Delete cached file", "Delete all favorites", "Share this video", "Cancel"};
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					//Add to playlist
					showPlaylistPicker(video);
					break;
				case 1:
					//Add to Youtube Account
					Intent youtubeVideoIntent = new Intent("wotube.intent.add.video.account");
					youtubeVideoIntent.putExtra("videoObject", video);
					context.sendBroadcast(youtubeVideoIntent);
					break;
				case 2:
					//Delete from favorites
					videoDao.removeFromFavorites(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					//Delete cached file
					deleteCachedFile(video);
					break;
				case 4:
					//Delete all favorites
					videoDao.clearFavorites();
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 5:
					//Share this video
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v="+ video.getVideoId());
					break;
				case 6:
					if(FavoriteVideoAdapter.this.dialog != null && FavoriteVideoAdapter.this.dialog.isShowing()){
						FavoriteVideoAdapter.this.dialog.dismiss();
					}
					break;
				default:
					break;
				}
			}
		});
		
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void deleteCachedFile( final PopupVideoYoutube video){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the calling thread. The record is removed before the file, and the
				// toast is routed through the handler.
				PopupVideoYoutube videoDetail = videoDao.getVideo(video.getVideoId());
				if(video != null){
					videoDao.resetDownload(videoDetail);
					FileUtils.deleteFile(baseDirectory+video.getVideoId()+".mp4");
					handler.sendEmptyMessage(5);
					context.sendBroadcast(new Intent("action.reload.playlist"));
				}
			}
		}).start();
	}
	
	private void showPlaylistPicker(final PopupVideoYoutube video){
		// The list is kept in a field so the index passed to the item click maps to the same
		// snapshot the names were built from. An empty list shows only the two buttons.
		playlists = playlistDao.getPlaylists();
		String[] playlistName = new String[playlists.size()];
		for(int i=0; i<playlists.size(); i++){
			playlistName[i] = playlists.get(i).getName();
		}
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(playlistName, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Playlist playlist = playlists.get(which);
				if(playlist != null && video != null){
					videoDao.addToPlaylist(video, playlist);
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
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void showNewPlaylistDialog(final PopupVideoYoutube video){
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Enter new playlist name");
		final EditText input = new EditText(context);
		dialogBuilder.setView(input);
		input.requestFocus();
		// The manager can be null, and in that case the keyboard toggle is skipped.
		if(inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name is trimmed first, so a name of only spaces counts as empty. An existing
				// name is refused rather than reused.
				String playlistName = input.getText().toString().trim();
				if(TextUtils.isEmpty(playlistName)){
					Toast.makeText(context,"Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
				}else{
					Playlist temp = playlistDao.getPlaylistByName(playlistName);
					if(temp == null){
						temp = new Playlist();
						temp.setName(playlistName);
						// The id returned by addPlaylist is set on the playlist before the video
						// is added, so the link refers to the new row.
						temp.setId(playlistDao.addPlaylist(temp));
						videoDao.addToPlaylist(video, temp);
						context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					}else{
						Toast.makeText(context,"Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// The previous dialog is not dismissed here, because the picker's button click has already
		// closed it.
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	class FavoriteViewHolder implements ItemHolder{
		
		ImageView optionButton;
		ImageView thumbnail;
		TextView title, publisher, viewCount, duration;
		TextView cachedLabel;
		
		
		@Override
		public void bindViews(View layout) {
			optionButton = (ImageView) layout.findViewById(R.id.btnOption);
			thumbnail = (ImageView) layout.findViewById(R.id.imageThumb);
			title = (TextView) layout.findViewById(R.id.tvTitle);
			publisher = (TextView) layout.findViewById(R.id.tvPublisher);
			viewCount = (TextView) layout.findViewById(R.id.tvViewCount);
			duration = (TextView) layout.findViewById(R.id.tvDuration);
			cachedLabel = (TextView) layout.findViewById(R.id.tvCached);
			
			optionButton.setOnClickListener(FavoriteVideoAdapter.this);
		}
		
		@Override
		public void bindData(int position) {
			// 16:9 thumbnail height from the screen width
			thumbnail.getLayoutParams().height = ScreenUtils.getScreenWidth(context) / 32 *18;
			final PopupVideoYoutube videoYoutube = getVideos().get(position);
			mergeDetails(videoYoutube);
			// The image source is the description field, and the views count comes from the
			// published-time field.
			imageLoader.displayImage(videoYoutube.getDescription(), thumbnail, false);
			title.setText(videoYoutube.getTitle());
			publisher.setText(videoYoutube.getChannelId());
			viewCount.setText(AppUtils.formatCount(videoYoutube.getPublishedTime()) + " views");
			duration.setText(TimeUtils.formatDuration(videoYoutube.getDuration()));
			optionButton.setTag(videoYoutube);
			// Shares the cachedPath field with onClick, and both rebuild it before use.
			cachedPath = baseDirectory + videoYoutube.getVideoId() + ".mp4";
			File mFile = new File(cachedPath);
			PopupVideoYoutube video_detail = videoDao.getVideo(videoYoutube.getVideoId());
			if(video_detail != null){
				// Only setting 1 shows the label. For any value other than 0 or 1, the visibility
				// stays as the recycled row left it.
				if(mFile.exists() && video_detail.getHeight() == 1){
					if(SessionPreferences.getDownload(context) == 0){
						cachedLabel.setVisibility(View.GONE);
					}else{
						if(SessionPreferences.getDownload(context) == 1){
							cachedLabel.setVisibility(View.VISIBLE);
						}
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
