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

public class CachedVideoAdapter extends BaseVideoAdapter implements View.OnClickListener, DownloadPaths{
	private Context context;
	private Playlist playlist;
	private ImageLoader imageLoader;
	private FavoriteManager videoDao;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private String cachedPath = "";
	private ArrayList<PopupVideoYoutube> videos;
	
	/**
	 * Built without an explicit Looper, so it posts to the thread that created the adapter. The
	 * background delete in deleteCachedFile sends what 5 here, which shows the toast on that
	 * thread. Returning true marks every message as handled.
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
	
	public CachedVideoAdapter(Context context, Playlist playlist) {
		this.context = context;
		this.playlist = playlist;
		imageLoader = new ImageLoader(context, -1);
		videoDao = new FavoriteManager( this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so rows are not bound before setVideos.
		return (getVideos() == null)? 0 : getVideos().size();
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
		return R.layout.video_item_small;
	}
	
	@Override
	protected ItemHolder createViewHolder() {
		return new CachedViewHolder();
	}
	
	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, then redraws.
	 */
	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	private void mergeDetails(PopupVideoYoutube videoYoutube){
		List<PopupVideoYoutube> listVideo = new ArrayList<PopupVideoYoutube>();
		// The context must be the activity that matches the enable-player setting, or the cast
		// throws. A setting of 0 needs MainActivity, 1 needs PopupMainStreamActivity, and any
		// other value needs PopupFloatingMainActivity.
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
		// Copies into the bound item in place. There is no break, so with duplicate ids the last
		// match wins.
		for(int i=0; i<listVideo.size(); i++){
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
				// The cached menu appears only when all of these hold: the download setting is 1,
				// a stored record exists, the file is on disk, and the stored height is exactly 1.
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
		// The case numbers below are positions in this array. Reordering the labels without
		// renumbering the cases runs the wrong action.
		final String[] options = {"Delete from playlist", "Add to Youtube Account", "Add to favorites", "Share this video", "Cancel"};
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					//Delete from playlist
					videoDao.removeFromPlaylist(video, playlist);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 1:
					//Add to Youtube Account
					Intent youtubeVideoIntent = new Intent("wotube.intent.add.video.account");
					youtubeVideoIntent.putExtra("videoObject", video);
					context.sendBroadcast(youtubeVideoIntent);
					break;
				case 2:
					//Add to favorites
					videoDao.addToFavorites(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					//Share this video
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v="+ video.getVideoId());
					break;
				case 4:
					if(CachedVideoAdapter.this.dialog != null && CachedVideoAdapter.this.dialog.isShowing()){
						CachedVideoAdapter.this.dialog.dismiss();
					}
					break;
				default:
					break;
				}
			}
		});
		
		// Only one options dialog is held in the field, so the old one is closed before it is
		// replaced.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void showCachedOptionsDialog(final PopupVideoYoutube video){
		// "Delete cached file" sits at index 3 here, so share moves to 4 and cancel to 5. The case
		// numbers must follow this array order.
		final String[] options = {"Delete from playlist", "Add to Youtube Account", "Add to favorites", "Delete cached file","Share this video", "Cancel"};
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					//Delete from playlist
					videoDao.removeFromPlaylist(video, playlist);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 1:
					//Add to Youtube Account
					Intent youtubeVideoIntent = new Intent("wotube.intent.add.video.account");
					youtubeVideoIntent.putExtra("videoObject", video);
					context.sendBroadcast(youtubeVideoIntent);
					break;
				case 2:
					//Add to favorites
					videoDao.addToFavorites(video);
					context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					//Delete cached file
					deleteCachedFile(video);
					break;
				case 4:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v="+ video.getVideoId());
					break;
				case 5:
					if(CachedVideoAdapter.this.dialog != null && CachedVideoAdapter.this.dialog.isShowing()){
						CachedVideoAdapter.this.dialog.dismiss();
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
	
	class CachedViewHolder implements ItemHolder{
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
			
			optionButton.setOnClickListener(CachedVideoAdapter.this);
		}
		
		@Override
		public void bindData(int position) {
			PopupVideoYoutube videoYoutube = getVideos().get(position);
			mergeDetails(videoYoutube);
			// The image source is the description field, and the number shown as views comes from
			// the published-time field.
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
