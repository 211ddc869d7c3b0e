/*
 * Lists videos as rows and drives a per-row options menu for adding a video to a local playlist,
 * to favorites or to an account, or for sharing it. Rows are built through the base adapter hooks,
 * and VideoItemHolder first refreshes each video from the host activity's own list before filling
 * the row. Every option button shares this adapter as its click listener and carries its video in
 * the view tag. onClick therefore opens the options dialog for that video, which can lead on to
 * the playlist chooser and then to the new-playlist prompt. These dialogs share the dialogBuilder,
 * dialog and playlists fields.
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

import com.callevex.popup.tube2.MainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter3 extends BaseListAdapter implements View.OnClickListener {

    private ArrayList<PopupVideoYoutube> videos;
	private Context context;
	private ImageLoader imageLoader;
	private AlertDialog.Builder dialogBuilder;
    /**
     * Only the most recently created dialog is kept here. The options and playlist dialogs dismiss
     * the one it holds before replacing it.
     */
    private AlertDialog dialog;
    private ArrayList<Playlist> playlists;
    private InputMethodManager inputMethodManager;
    private FavoriteManager favoriteManager;
    private PlaylistManager playlistManager;

	public VideoListAdapter3(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		favoriteManager = new FavoriteManager(this.context);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        playlistManager = new PlaylistManager(this.context);
	}
	
	@Override
	public int getCount() {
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
		return new VideoItemHolder();
	}
	
	class VideoItemHolder implements ListItemHolder {
		ImageView thumb;
		ImageView optionButton;
    	TextView title;
    	TextView publisher;
    	TextView viewCount;
    	TextView duration;
    	
    	private VideoItemHolder() {}
    	
		@Override
		public void bindViews(View root) {
			optionButton = (ImageView) root.findViewById(R.id.btnOption);
			thumb = (ImageView) root.findViewById(R.id.imageThumb);
			title = (TextView) root.findViewById(R.id.tvTitle);
			publisher = (TextView) root.findViewById(R.id.tvPublisher);
			viewCount = (TextView) root.findViewById(R.id.tvViewCount);
			duration = (TextView) root.findViewById(R.id.tvDuration);
			// One listener serves every row. The video for a click is read from the button's tag,
			// which bindData sets.
			optionButton.setOnClickListener(VideoListAdapter3.this);
		}
		
		@Override
		public void bindData(int position) {
			// Sets the thumbnail height from the screen width in a 32:18 ratio, dividing first in
			// integer math. A 1080-pixel-wide screen gives 1080 / 32 = 33, then 33 * 18 = 594
			// pixels. The exact 16:9 value would be 607.
			thumb.getLayoutParams().height = ScreenUtils.getScreenWidth(context) / 32 * 18;
			
			PopupVideoYoutube video = getVideos().get(position);
			// Runs before any field is read, so the row shows the state copied from the activity's
			// matching video.
			syncWithActivityList(video);
			imageLoader.displayImage(video.getDescription(), thumb, false);
			title.setText(video.getTitle());
			publisher.setText(video.getChannelId());
			viewCount.setText(AppUtils.formatCount(video.getPublishedTime()) + " views");
			duration.setText(TimeUtils.formatDuration(video.getDuration()));
			// Set on every bind, so a recycled row's button points at the video the row now shows.
			optionButton.setTag(video);
		}
	}
	
	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<PopupVideoYoutube> videos) {
		this.videos = videos;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Appending does nothing until setVideos has installed a list.
	 */
	public void appendVideos(List<PopupVideoYoutube> videos) {
		if (this.videos != null) {
			this.videos.addAll(videos);
			this.notifyDataSetChanged();
		}
	}
	
	// Copies state from the matching video in the host activity's current list
	private void syncWithActivityList(final PopupVideoYoutube video) {
		List<PopupVideoYoutube> currentVideoList = new ArrayList<PopupVideoYoutube>();
		// The player-mode setting decides which activity the context is cast to. A value of 0
		// reads MainActivity's list and 1 reads PopupMainStreamActivity's list. Any other value
		// keeps the empty list, so nothing is copied.
		if(SessionPreferences.getEnablePlayer(context) == 0){
			currentVideoList = ((MainActivity)context).videoList;
		}else if(SessionPreferences.getEnablePlayer(context) == 1){
			currentVideoList = ((PopupMainStreamActivity)context).videoList;
		}
		if (currentVideoList != null && currentVideoList.size() > 0) {
			// The loop does not stop at the first match. If ids repeat, the state of the last
			// matching item is the one kept.
			for (int i = 0; i < currentVideoList.size(); i++) {
				PopupVideoYoutube item = currentVideoList.get(i);
				if (item.getVideoId().equals(video.getVideoId())) {
					video.copyFrom(item);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		PopupVideoYoutube video = (PopupVideoYoutube) v.getTag();
		showOptionsDialog(video);
	}
	
	private void showOptionsDialog(final PopupVideoYoutube video) {
		// The order here is the index the click listener switches on: 0 playlist, 1 account, 2
		// favorites, 3 share, 4 cancel.
		String[] options = { "Add to playlist", 
		                        "Add to Youtube Account",
		                        "Add to favorites", 
		                        "Share this video", 
		                        "Cancel" };
		
		dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialogInterface, int which) {
        		switch (which) {
        		case 0: // Add to playlist.
        			showPlaylistDialog(video);
        			break;
        		case 1: // Add to Youtube account.
        			// The video travels as an intent extra to whatever receiver handles this
        			// action. This adapter does nothing more for this option.
        			Intent intent = new Intent("wotube.intent.add.video.account");
        			intent.putExtra("videoObject", video);
        			context.sendBroadcast(intent);
        			break;
        		case 2: // Add to favorites.
        			favoriteManager.addToFavorites(video);
        			// After saving, two broadcasts ask listeners to refresh their bookmark and
        			// local playlist views.
        			context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
        			context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
        			break;
        		case 3:
        			// Shares the video by opening its watch page, built from the video id.
        			AppUtils.openUrl(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
        			break;
        		case 4: // Cancel
        			if (dialog != null && dialog.isShowing()) {
            			dialog.dismiss();
            		}
        			break;
        		default:
        			break;
        		}
        	}
        });
        // Closing the previous dialog before creating the new one keeps the field pointing at the
        // dialog on screen.
        if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
        dialog = dialogBuilder.create();
        dialog.show();
	}
	
	private void showPlaylistDialog(final PopupVideoYoutube video) {
		// Reloaded on every call. The item listener indexes this field, so its order must match
		// names.
		playlists = playlistManager.getPlaylists();
		String[] names = new String[this.playlists.size()];
		
		for (int i = 0; i < this.playlists.size(); i++) {
			names[i] = this.playlists.get(i).getName();
		}
		
		dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("Add to playlist");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(names, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		// which indexes the playlists field as it was loaded above. A later call reloads
        		// that field, and this listener then reads the new list.
        		Playlist playlist = playlists.get(which);
        		if (playlist != null && video != null) {
        			favoriteManager.addToPlaylist(video, playlist);
        		}
        	}
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only redraws the list and saves nothing.
				notifyDataSetChanged();
			}
		});
        dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialogInterface, int which) {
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
        
        // Focus and a forced soft keyboard are requested as the prompt opens, so the user can type
        // at once.
        input.requestFocus();
        if (inputMethodManager != null) {
        	inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialogInterface, int which) {
        		// Surrounding spaces are dropped, so "  Rock " is stored as "Rock". A name made
        		// only of spaces counts as empty and is rejected.
        		String text = input.getText().toString().trim();
        		if (!TextUtils.isEmpty(text)) {
        			// Names must be unique. If a playlist already has this name, a toast is shown
        			// and the video is not added.
        			Playlist playlist = playlistManager.getPlaylistByName(text);
        				if (playlist == null) {
        					playlist = new Playlist();
        					playlist.setName(text);
        					// The id returned by the store is set on the object before the video
        					// is linked, so the link refers to the saved playlist.
        					long id = playlistManager.addPlaylist(playlist);
        					playlist.setId(id);
        					favoriteManager.addToPlaylist(video, playlist);
        					context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
        				} else {
        					Toast.makeText(context, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
        				}
        		} else {
        			Toast.makeText(context, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
        		}
        	}
        });
        dialog = dialogBuilder.create();
        dialog.show();
	}
}
