package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
 * Adapter for the videos of a single playlist, given at construction. The first menu entry passes
 * that playlist to removeFromPlaylist.
 */
public class PlaylistVideoAdapter2 extends BaseVideoAdapter implements View.OnClickListener, DownloadPaths{
	private Context context;
	private ArrayList<PopupVideoYoutube> videos;
	private ImageLoader imageLoader;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private String cachedFilePath = "";
	private FavoriteManager videoDatabase;
	private Playlist playlist;
	/**
	 * The Handler binds to the creating thread's Looper. The worker in deleteCachedFile posts what
	 * == 5 so the toast runs there.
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
	 * The context must be the activity that matches SessionPreferences.getEnablePlayer (0, 1 or
	 * any other value), because syncWithActivityList casts it.
	 */
	public PlaylistVideoAdapter2(Context c, Playlist playlist) {
		this.context = c;
		this.playlist = playlist;
		this.imageLoader = new ImageLoader(c, -1);
		videoDatabase = new FavoriteManager(context);
	}
	@Override
	public int getCount() {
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
		return R.layout.video_item;
	}

	@Override
	protected ItemHolder createViewHolder() {
		return new PlaylistVideoViewHolder();
	}	
	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}
	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		this.videos = videos;
		this.notifyDataSetChanged();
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
		// No break, so the last entry with a matching id is the one copied.
		for (int i = 0; i < videoSource.size(); i++) {
			item = videoSource.get(i);
			if (item.getVideoId().equals(video.getVideoId())) {
				video.copyFrom(item);
			}
		}
	}
	class PlaylistVideoViewHolder implements ItemHolder{
		ImageView optionButton, thumbnail;
		TextView titleView, publisherView, viewCountView, durationView, cachedLabel;

		private PlaylistVideoViewHolder() {}

		@Override
		public void bindViews(View contentView) {
			optionButton = (ImageView) contentView.findViewById(R.id.btnOption);
			thumbnail = (ImageView) contentView.findViewById(R.id.imageThumb);
			titleView = (TextView) contentView.findViewById(R.id.tvTitle);
			publisherView = (TextView) contentView.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) contentView.findViewById(R.id.tvViewCount);
			durationView = (TextView) contentView.findViewById(R.id.tvDuration);
			cachedLabel = (TextView) contentView.findViewById(R.id.tvCached);
			optionButton.setOnClickListener(PlaylistVideoAdapter2.this);
		}

		@Override
		public void bindData(int pos) {
			
			// Gives a 16:9 thumbnail, but the division truncates before the multiply. A 1080 px
			// width gives 1080 / 32 = 33, times 18 = 594 rather than 607.5.
			thumbnail.getLayoutParams().height = ScreenUtils.getScreenWidth(context) / 32 * 18;
			PopupVideoYoutube video = getVideos().get(pos);
			// The sync runs before the fields are read, so the row reflects the activity's list.
			syncWithActivityList(video);
			//load image
			imageLoader.displayImage(video.getDescription(), thumbnail, false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getChannelId());
			viewCountView.setText(AppUtils.formatCount(video.getPublishedTime()) + " views");
			durationView.setText(TimeUtils.formatDuration(video.getDuration()));
			optionButton.setTag(video);
			// This shared field is overwritten on each bind and click, so only the latest path is
			// meaningful.
			cachedFilePath = baseDirectory + video.getVideoId() + ".mp4";
			//check if cached file is exists or not
			//(only for download)
			File file = new File(cachedFilePath);
			PopupVideoYoutube videoData = videoDatabase.getVideo(video.getVideoId());
			if (videoData != null) {
				// The label needs a database record, an existing file, height 1 and download
				// setting 1. A setting other than 0 or 1 leaves the recycled row's visibility
				// unchanged.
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
		// The tag is set in bindData. The cached menu appears under the same conditions as the
		// visible label.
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
		// Switch positions follow this array's order.
		final String options[] = {
				"Delete from playlist",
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
					videoDatabase.removeFromPlaylist(video, playlist);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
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
					if (PlaylistVideoAdapter2.this.dialog != null && PlaylistVideoAdapter2.this.dialog.isShowing()) {
						PlaylistVideoAdapter2.this.dialog.dismiss();
					}
					break;

				default:
					break;
				}
				
			}
		});
		// A showing dialog is dismissed before the single tracked reference is replaced.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}
	private void showCachedOptionsDialog(final PopupVideoYoutube video){
		// "Delete cached file" sits at index 3, which shifts Share and Cancel to 4 and 5.
		final String options[] = {
				"Delete from playlist",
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
					videoDatabase.removeFromPlaylist(video, playlist);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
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
					if (PlaylistVideoAdapter2.this.dialog != null && PlaylistVideoAdapter2.this.dialog.isShowing()) {
						PlaylistVideoAdapter2.this.dialog.dismiss();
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
		// The database and file work runs on a new thread. Message 5 brings the toast back to the
		// handler's thread.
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
}
