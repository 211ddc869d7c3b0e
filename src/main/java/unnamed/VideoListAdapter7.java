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
 * Adapter for the video list rows. Each row's option button opens a menu, and a second menu with a
 * delete-cached-file entry is used when a local copy of the video is recorded. All dialogs share
 * the one dialog field, so showing a new menu replaces the tracked one.
 */
public class VideoListAdapter7 extends BaseVideoAdapter implements View.OnClickListener, DownloadPaths {

    private Context context;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private InputMethodManager inputMethodManager;
    private FavoriteManager videoDatabase;
    private PlaylistManager playlistDatabase;
    private ArrayList<PopupVideoYoutube> videos;
    private ImageLoader imageLoader;
    private ArrayList<Playlist> playlists;
    private String currentFilePath = "";
    /**
     * Built without an explicit Looper, so the handler runs on the looper of the thread that
     * creates the adapter. That lets deleteCachedFile post from its worker thread and still have
     * the toast shown here.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // Message 5 is the only one sent, and only after a cached file has been deleted.
                case 5:
                    Toast.makeText(VideoListAdapter7.this.context, "This cached file has been deleted", 0).show();
                    break;
            }
            return true;
        }
    });

    class VideoViewHolder implements ItemHolder {
        ImageView thumbView;
        ImageView optionButton;
        TextView titleView;
        TextView publisherView;
        TextView durationView;
        TextView viewCountView;
        TextView cachedLabel;

        // Initialize all views
        @Override
        public void bindViews(View view) {
            optionButton = (ImageView) view.findViewById(R.id.btnOption);
            thumbView = (ImageView) view.findViewById(R.id.imageThumb);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            publisherView = (TextView) view.findViewById(R.id.tvPublisher);
            viewCountView = (TextView) view.findViewById(R.id.tvViewCount);
            durationView = (TextView) view.findViewById(R.id.tvDuration);
            cachedLabel = (TextView) view.findViewById(R.id.tvCached);

            // Set click listener for the option button
            optionButton.setOnClickListener(VideoListAdapter7.this);
        }

        // Bind data to the views
        @Override
        public void bindData(int position) {
            // Set thumbnail height to a 32:18 ratio of the screen width
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // Divides before multiplying, so the height is rounded down to a multiple of 18. For
            // example, a 1080 px width gives 1080 / 32 = 33, then 33 * 18 = 594, not the exact
            // 607.5.
            thumbView.getLayoutParams().height = (screenWidth / 32) * 18;

            PopupVideoYoutube video = getVideos().get(position);
            // Runs before any field is read, so the row shows the activity's copy of the video.
            // copyFrom changes the list entry in place, so the adapter's own list is updated too.
            syncWithActivityList(video);

            imageLoader.displayImage(video.getDescription(), thumbView, false);
            titleView.setText(video.getTitle());
            publisherView.setText(video.getChannelId());
            viewCountView.setText(AppUtils.formatCount(video.getPublishedTime()) + " views");
            durationView.setText(TimeUtils.formatDuration(video.getDuration()));
            optionButton.setTag(video);

            // The cache path is baseDirectory + video id + ".mp4". onClick and deleteCachedFile
            // build the same path, and all three must stay in step.
            currentFilePath = baseDirectory + video.getVideoId() + ".mp4";
            File cachedFile = new File(currentFilePath);
            PopupVideoYoutube historyVideo = videoDatabase.getVideo(video.getVideoId());

            // The label shows only when a history entry exists, the file exists, the entry's
            // height is 1 and the download setting is 1. A download value other than 0 or 1 leaves
            // the label as the recycled row last had it.
            if (historyVideo != null && cachedFile.exists() && historyVideo.getHeight() == 1) {
                if (SessionPreferences.getDownload(context) == 0) {
                    cachedLabel.setVisibility(View.GONE);
                } else if (SessionPreferences.getDownload(context) == 1) {
                    cachedLabel.setVisibility(View.VISIBLE);
                }
            } else {
                cachedLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getCount() {
        // Returns 0 until setVideos has supplied a list. getItem has no such check and relies on
        // positions below this count.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public Object getItem(int position) {
        return getVideos().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they do not follow a video when the list is replaced or
        // reordered.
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
        return new VideoViewHolder();
    }

    public VideoListAdapter7(Context context) {
        super();
        this.context = context;
        imageLoader = new ImageLoader(context, -1);
        videoDatabase = new FavoriteManager(this.context);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        playlistDatabase = new PlaylistManager(this.context);
    }

    public ArrayList<PopupVideoYoutube> getVideos() {
        return videos;
    }

    /**
     * Keeps the given list itself rather than a copy, then asks every visible row to bind again.
     */
    public void setVideos(ArrayList<PopupVideoYoutube> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * The enable-player setting decides which activity the context is cast to: 0, 1, or any other
     * value. The context must really be that activity, or the cast throws. If several entries
     * share the id, each one is copied in turn and the last match wins.
     */
    private void syncWithActivityList(PopupVideoYoutube video) {
        List<PopupVideoYoutube> activityVideos = new ArrayList<>();

        if (SessionPreferences.getEnablePlayer(context) == 0) {
            activityVideos = ((MainActivity) context).videoList;
        } else if (SessionPreferences.getEnablePlayer(context) == 1) {
            activityVideos = ((PopupMainStreamActivity) context).videoList;
        } else {
            activityVideos = ((PopupFloatingMainActivity) context).videoList;
        }

        if (activityVideos != null && activityVideos.size() > 0) {
            for (int i = 0; i < activityVideos.size(); i++) {
                PopupVideoYoutube temp = activityVideos.get(i);
                if (temp.getVideoId().equals(video.getVideoId())) {
                    video.copyFrom(temp);
                }
            }
        }
    }

    /**
     * The tag is the video set in bindData. The cached menu needs the same conditions as the
     * cached label: download setting 1, a history entry, an existing file and a height of 1. Every
     * other case gets the plain menu.
     */
    @Override
    public void onClick(View view) {
        PopupVideoYoutube video = (PopupVideoYoutube) view.getTag();

        if (SessionPreferences.getDownload(context) == 1) {
            PopupVideoYoutube historyVideo = videoDatabase.getVideo(video.getVideoId());
            if (historyVideo != null) {
                currentFilePath = baseDirectory + video.getVideoId() + ".mp4";
                if (new File(currentFilePath).exists() && historyVideo.getHeight() == 1) {
                    showCachedVideoOptions(video);
                } else {
                    showVideoOptions(video);
                }
            } else {
                showVideoOptions(video);
            }
        } else {
            showVideoOptions(video);
        }
    }

    private void showVideoOptions(final PopupVideoYoutube video) {
        // Switch cases below are positions in this array, with Cancel at 6. The cached menu
        // inserts "Delete cached file" at 3, which shifts every later case by one. Keep each array
        // aligned with its switch.
        String[] options = {"Add to playlist", "Add to Youtube Account", "Add to favorite", "Delete from history", "Delete all history", "Share this video", "Cancel"};
        dialogBuilder = new AlertDialog.Builder(this.context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        showPlaylistPicker(video);
                        break;
                    case 1:
                        Intent account = new Intent("wotube.intent.add.video.account");
                        account.putExtra("videoObject", video);
                        context.sendBroadcast(account);
                        break;
                    case 2:
                        videoDatabase.addToFavorites(video);
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 3:
                        videoDatabase.removeFromHistory(video);
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        Toast.makeText(context, "This video is removed from history", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        videoDatabase.clearHistory();
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        Toast.makeText(context, "Clear all history", Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        AppUtils.openUrl(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        break;
                    case 6:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        break;
                }
            }
        });

        // Closes any menu still open before the field is overwritten, so at most one tracked
        // dialog is on screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showCachedVideoOptions(final PopupVideoYoutube video) {
        // Same order as the plain menu, with "Delete cached file" added at index 3 and Cancel
        // moved to 7.
        String[] options = {"Add to playlist", "Add to Youtube Account", "Add to favorite", "Delete cached file", "Delete from history", "Delete all history", "Share this video", "Cancel"};
        dialogBuilder = new AlertDialog.Builder(this.context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        showPlaylistPicker(video);
                        break;
                    case 1:
                        Intent account = new Intent("wotube.intent.add.video.account");
                        account.putExtra("videoObject", video);
                        context.sendBroadcast(account);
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
                        videoDatabase.removeFromHistory(video);
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        Toast.makeText(context, "This video is removed from history", Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        videoDatabase.clearHistory();
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.UPDATE_HISTORY"));
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        Toast.makeText(context, "Clear all history", Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        AppUtils.openUrl(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        break;
                    case 7:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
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

    private void deleteCachedFile(final PopupVideoYoutube video) {
        // Database and file work run on a background thread, and the toast is sent back through
        // messageHandler. The history entry is removed and the reload broadcast is sent before the
        // file is deleted.
        new Thread(new Runnable() {
            public void run() {
                PopupVideoYoutube historyVideo = videoDatabase.getVideo(video.getVideoId());
                if (video != null) {
                    videoDatabase.resetDownload(historyVideo);
                    context.sendBroadcast(new Intent("action.reload.playlist"));
                    FileUtils.deleteFile(baseDirectory + video.getVideoId() + ".mp4");
                    messageHandler.sendEmptyMessage(5);
                }
            }
        }).start();
    }

    private void showPlaylistPicker(final PopupVideoYoutube video) {
        // The fetched list is kept in a field so the click listener can read it. Each name sits at
        // the same index as its playlist, so the `which` value maps straight to
        // playlists.get(which). With no playlists, only the buttons appear.
        playlists = playlistDatabase.getPlaylists();
        String[] playlistNames = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            playlistNames[i] = playlists.get(i).getName();
        }

        dialogBuilder = new AlertDialog.Builder(this.context);
        dialogBuilder.setTitle("Add to playlist");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(playlistNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Playlist playlist = playlists.get(which);
                if (playlist != null && video != null) {
                    videoDatabase.addToPlaylist(video, playlist);
                }
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                VideoListAdapter7.this.notifyDataSetChanged();
            }
        });
        // Choosing New Playlist closes the picker, and the name dialog then adds the video to the
        // new playlist.
        dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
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
        dialogBuilder = new AlertDialog.Builder(this.context);
        dialogBuilder.setTitle("Enter new playlist name");
        final EditText input = new EditText(this.context);
        dialogBuilder.setView(input);
        // The input is focused and the keyboard forced open so the name can be typed as soon as
        // the dialog appears.
        input.requestFocus();
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Surrounding spaces are trimmed first, so a name of only spaces counts as empty
                // and is rejected. A name matching an existing playlist exactly is also rejected.
                String name = input.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    if (playlistDatabase.getPlaylistByName(name) == null) {
                        Playlist playlist = new Playlist();
                        playlist.setName(name);
                        // The id returned by addPlaylist is stored before the video is added, so
                        // the new link uses the saved playlist's id.
                        playlist.setId(playlistDatabase.addPlaylist(playlist));
                        videoDatabase.addToPlaylist(video, playlist);
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                    } else {
                        Toast.makeText(context, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The picker has already closed through its button, so the field is replaced without a
        // dismiss.
        dialog = dialogBuilder.create();
        dialog.show();
    }
}
