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

import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;
import com.callevex.popup.tube2.stream.activity.StreamPopupActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the stream screen. Its menus hold fewer actions than MainVideoAdapter's, and it
 * highlights the row at selectedPosition.
 */
public class StreamVideoAdapter extends BaseVideoAdapter implements
		View.OnClickListener, DownloadPaths {

	private Context context;
	private AlertDialog dialog;
	private AlertDialog.Builder dialogBuilder;
	private String cachedPath = "";
	/**
	 * Created without an explicit Looper, so the constructing thread must have one. Message 5 from
	 * the deletion thread shows the toast on that thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message message) {
			if (5 == message.what)
				Toast.makeText(StreamVideoAdapter.this.context, "This cached file has been deleted",	Toast.LENGTH_SHORT).show();
			return true;
		}
	});
	private ImageLoader imageLoader;
	private InputMethodManager inputMethodManager;
	private PlaylistManager playlistDao;
	private ArrayList<Playlist> playlists;
	private FavoriteManager videoDatabase;
	private ArrayList<PopupVideoYoutube> videos;
	private int selectedPosition;

	public StreamVideoAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		videoDatabase = new FavoriteManager(this.context);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistDao = new PlaylistManager(this.context);
	}

	public int getCount() {
		// A null list gives zero rows.
		return getVideos() == null ? 0 : getVideos().size();
	}

	public Object getItem(int pos) {
		// Only called with positions below getCount(), so the list is non-null.
		return videos.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public ArrayList<PopupVideoYoutube> getVideos() {
		return videos;
	}

	/**
	 * selectedPosition is a position in the new list. A value that matches no position, such as
	 * -1, highlights no row.
	 */
	public void setVideos(ArrayList<PopupVideoYoutube> videos,int selectedPosition) {
		this.videos = videos;
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}

	/**
	 * The context must be a StreamPopupActivity, or the cast throws. Fields are copied from every
	 * entry whose video id matches, so the last duplicate wins. A null or empty list leaves the
	 * item unchanged.
	 */
	private void syncFromActivityList(PopupVideoYoutube video) {
		List<PopupVideoYoutube> videos = ((StreamPopupActivity) this.context).videos;
		if ((videos == null) || (videos.size() <= 0)) {
			return;
		}

			for (int i = 0; i < videos.size(); i++) {
				PopupVideoYoutube youtubeVideo = videos.get(i);
				if (youtubeVideo.getVideoId().equals(
						video.getVideoId())) {
					video.copyFrom(youtubeVideo);
				}
			}
			return;
	}

	public void onClick(View view) {
		final PopupVideoYoutube video = (PopupVideoYoutube) view
				.getTag();
		// The cached menu appears only when the download preference is 1, a stored row exists, the
		// file exists, and that row's height is 1.
		if (SessionPreferences.getDownload(this.context) == 1) {
			PopupVideoYoutube dbVideo = this.videoDatabase
					.getVideo(video.getVideoId());
			if (dbVideo != null) {
				this.cachedPath = (baseDirectory + video.getVideoId() + ".mp4");

				File cachedFile = new File(this.cachedPath);
				if (cachedFile.exists() && dbVideo.getHeight() == 1) {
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
	/**
	 * The case numbers must follow the positions in arrayOptions: 0 playlist, 1 account, 2
	 * favorites, 3 share, 4 cancel.
	 */
	private void showOptionsDialog(final PopupVideoYoutube video) {
		String[] arrayOptions = {"Add to playlist", "Add to Youtube Account",
				"Add to favorites", 
				"Share this video", "Cancel"};
		this.dialogBuilder = new AlertDialog.Builder(context);
		this.dialogBuilder.setTitle(video.getTitle());
		this.dialogBuilder.setCancelable(true);
		this.dialogBuilder.setIcon(R.drawable.ic_launcher);
		this.dialogBuilder.setItems(arrayOptions,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
						case 0:
							// Add to playlist
							showPlaylistPicker(video);
							break;
						case 1:
							Intent addVideoIntent = new Intent(
									"wotube.intent.add.video.account2");
							addVideoIntent.putExtra("videoObject", video);
							StreamVideoAdapter.this.context
									.sendBroadcast(addVideoIntent);
							break;
						case 2:
							StreamVideoAdapter.this.videoDatabase
									.addToFavorites(video);
							context.sendBroadcast(new Intent(
									"com.popup.playermusic.action.BOOK_MARK"));
							context.sendBroadcast(new Intent(
									"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
							break;
						case 3:
							// Share
							AppUtils.shareLink(
									context,
									"https://www.youtube.com/watch?v="
											+ video.getVideoId());
							break;
						case 4:
							// cancel
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							break;
						}

					}
				});
		// The single dialog field is dismissed before it is replaced, so no dialog is left open
		// without a reference.
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		this.dialog = this.dialogBuilder.create();
		this.dialog.show();
	}

	/**
	 * "Delete cached file" takes index 3, so share moves to 4 and Cancel to 5.
	 */
	private void showCachedOptionsDialog(final PopupVideoYoutube video) {
		String[] arrayOptions = {"Add to playlist", "Add to Youtube Account",
				"Add to favorites", "Delete cached file",
				 "Share this video", "Cancel"};
		this.dialogBuilder = new AlertDialog.Builder(context);
		this.dialogBuilder.setTitle(video.getTitle());
		this.dialogBuilder.setCancelable(true);
		this.dialogBuilder.setIcon(R.drawable.ic_launcher);
		this.dialogBuilder.setItems(arrayOptions,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
						case 0:
							showPlaylistPicker(video);
							break;
						case 1:
							Intent intent = new Intent(
									"wotube.intent.add.video.account2");
							intent.putExtra("videoObject", video);
							StreamVideoAdapter.this.context.sendBroadcast(intent);
							break;
						case 2:
							StreamVideoAdapter.this.videoDatabase
									.addToFavorites(video);
							context.sendBroadcast(new Intent(
									"com.popup.playermusic.action.BOOK_MARK"));
							context.sendBroadcast(new Intent(
									"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
							break;
						case 3:
							deleteCachedFile(video);
							break;
						case 4: {
							// share
							AppUtils.shareLink(
									context,
									"https://www.youtube.com/watch?v="
											+ video.getVideoId());
							break;
						}
						case 5:
							// cancel
							if (StreamVideoAdapter.this.dialog != null && StreamVideoAdapter.this.dialog.isShowing()) {
								StreamVideoAdapter.this.dialog.dismiss();
							}
							break;
						}

					}
				});
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		this.dialog = this.dialogBuilder.create();
		this.dialog.show();
	}

	/**
	 * Database and file work run on a new thread. The toast is requested through handler message 5
	 * once the file delete returns.
	 */
	private void deleteCachedFile(final PopupVideoYoutube video) {
		Runnable deleteAction = new Runnable() {
			@Override
			public void run() {
				PopupVideoYoutube dbVideo = videoDatabase
						.getVideo(video.getVideoId());
				if (video != null) {
					videoDatabase.resetDownload(dbVideo);
					context.sendBroadcast(new Intent(
							"action.reload.playlist"));
					FileUtils.deleteFile(baseDirectory + video.getVideoId() + ".mp4");
					handler.sendEmptyMessage(5);
				}
			}
		};
		new Thread(deleteAction).start();
	}


	private void showPlaylistPicker(final PopupVideoYoutube video) {
		// Kept in a field so that the click index below refers to the same list the labels came
		// from.
		playlists = playlistDao.getPlaylists();
		String[] playListPick = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			playListPick[i] = playlists.get(i).getName();
		}
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(playListPick,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						Playlist playList = (Playlist) playlists
								.get(which);
						if ((playList != null) && (video != null)) {
							videoDatabase.addToPlaylist(video, playList);
						}
					}
				});
		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialogInterface, int which) {
						// Cancel only refreshes the rows. Nothing is stored.
						notifyDataSetChanged();
					}
				});
		dialogBuilder.setPositiveButton("New Playlist",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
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
		EditText edit = new EditText(context);
		dialogBuilder.setView(edit);
		edit.requestFocus();
		// Forces the keyboard up for the new name field.
		if (inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(
					InputMethodManager.SHOW_FORCED, 0);
		}
		final EditText input = edit;
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialogInterface, int which) {
						// The name is trimmed. An empty result is rejected, and so is an existing
						// name.
						String name = input.getText().toString().trim();
						if (!TextUtils.isEmpty(name)) {
							Playlist playList = playlistDao
									.getPlaylistByName(name);
							if (playList == null) {
								Playlist newPlayList = new Playlist();
								newPlayList.setName(name);
								// The stored id is set before linking the video to the new
								// playlist.
								newPlayList
										.setId(playlistDao.addPlaylist(newPlayList));
								videoDatabase.addToPlaylist(video, newPlayList);
								context.sendBroadcast(new Intent(
										"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
							} else {
								Toast.makeText(
										context,
										"Fail! Playlist name is exists",
										Toast.LENGTH_SHORT).show();
							}

						} else {
							Toast.makeText(context,
									"Fail! Playlist name is not null",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		dialog = dialogBuilder.create();
		dialog.show();
	}

	@Override
	protected BaseVideoAdapter.ItemHolder createViewHolder() {
		return new StreamItemHolder();
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.video_item_small;
	}

	/**
	 * Row holder. initViews runs once per row view, and bind runs every time that view is reused.
	 */
	class StreamItemHolder implements BaseVideoAdapter.ItemHolder {
		ImageView optionButton;
		ImageView thumbView;
		TextView titleView;
		TextView publisherView;
		TextView durationView;
		TextView viewCountView;
		TextView cachedView;

		private StreamItemHolder() {
		}

		@Override
		public void bindViews(View view) {
			this.optionButton = (ImageView) view
					.findViewById(R.id.btnOption);
			this.thumbView = (ImageView) view.findViewById(R.id.imageThumb);
			this.titleView = (TextView) view.findViewById(R.id.tvTitle);
			this.publisherView = (TextView) view
					.findViewById(R.id.tvPublisher);
			this.viewCountView = (TextView) view
					.findViewById(R.id.tvViewCount);
			this.durationView = (TextView) view.findViewById(R.id.tvDuration);
			this.cachedView = (TextView) view.findViewById(R.id.tvCached);
			this.optionButton.setOnClickListener(StreamVideoAdapter.this);
		}

		@Override
		public void bindData(int position) {
			final PopupVideoYoutube video = (PopupVideoYoutube) StreamVideoAdapter.this.getVideos()
					.get(position);
			// Syncs first, so the shown fields and the tag come from the activity's copy.
			StreamVideoAdapter.this.syncFromActivityList(video);
			imageLoader.displayImage(video.getDescription(),
					this.thumbView, false);
			this.titleView.setText(video.getTitle());
			this.publisherView.setText(video.getChannelId());
			this.viewCountView.setText(AppUtils.formatCount(video.getPublishedTime())
					+ " views");
			this.durationView.setText(TimeUtils.formatDuration(video
					.getDuration()));
			this.optionButton.setTag(video);
			// Both branches set the colors, so a recycled row does not keep the highlight from
			// another position.
			if (StreamVideoAdapter.this.selectedPosition == position) {
				this.titleView.setTextColor(StreamVideoAdapter.this.context.getResources().getColor(
						R.color.red_of_app));
				this.publisherView.setTextColor(StreamVideoAdapter.this.context.getResources()
						.getColor(R.color.red_of_app));
				this.viewCountView.setTextColor(StreamVideoAdapter.this.context.getResources()
						.getColor(R.color.red_of_app));
			} else {
				this.titleView.setTextColor(StreamVideoAdapter.this.context.getResources().getColor(
						R.color.black));
				this.publisherView.setTextColor(StreamVideoAdapter.this.context.getResources()
						.getColor(R.color.black));
				this.viewCountView.setTextColor(StreamVideoAdapter.this.context.getResources()
						.getColor(R.color.black));
			}
			// Shared field, overwritten by each bind and click. For video id "abc", the path is
			// baseDirectory followed by "abc.mp4".
			StreamVideoAdapter.this.cachedPath = (baseDirectory + video.getVideoId() + ".mp4");
			File cachedFile = new File(StreamVideoAdapter.this.cachedPath);
			PopupVideoYoutube savedVideo = videoDatabase
					.getVideo(video.getVideoId());
			// Each branch sets the badge for recycled rows. 8 is View.GONE and 0 is View.VISIBLE.
			// Any download value besides 0 or 1 leaves it unchanged.
			if (savedVideo != null) {
				if ((cachedFile.exists())
						&& (savedVideo.getHeight() == 1)) {
					if (SessionPreferences.getDownload(StreamVideoAdapter.this.context) == 0) {
						this.cachedView.setVisibility(8);
					} else if (SessionPreferences.getDownload(StreamVideoAdapter.this.context) == 1) {
						this.cachedView.setVisibility(0);
					}
				} else {
					this.cachedView.setVisibility(8);
				}
			} else {
				this.cachedView.setVisibility(8);
			}
		}
	}
}
