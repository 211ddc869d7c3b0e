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
 * List adapter for video rows. Each row's option button opens a menu of per-video actions. When
 * the video's file is cached, the menu also offers to delete it.
 */
public class MainVideoAdapter extends BaseVideoAdapter
        implements View.OnClickListener, DownloadPaths {
    private ArrayList<PopupVideoYoutube> videos;
    private Context context;
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    private ImageLoader imageLoader;
    private ArrayList<Playlist> playlists;
    private InputMethodManager inputMethodManager;
    private PlaylistManager playlistDao;
    private FavoriteManager videoDatabase;
    private String cachedPath = "";
    /**
     * Built without a Looper argument, so it posts to the constructing thread's Looper, and that
     * thread must have one. The deletion thread sends message 5 here so its toast is shown on that
     * thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            if (message.what == 5) {
                Toast.makeText(MainVideoAdapter.this.context,
                        "This cached file has been deleted", Toast.LENGTH_SHORT)
                        .show();
            }
            return true;
        }
    });

    public MainVideoAdapter(Context context) {
        this.context = context;
        // The second argument -1 is passed as it stands to the image loader.
        imageLoader = new ImageLoader(context, -1);
        videoDatabase = new FavoriteManager(this.context);
        inputMethodManager = (InputMethodManager) context
                .getSystemService("input_method");
        playlistDao = new PlaylistManager(this.context);
    }

    public int getCount() {
        // A null list counts as zero rows, so the view can be drawn before setVideos is called.
        return getVideos() == null ? 0 : getVideos().size();
    }

    public Object getItem(int position) {
        // Only called with positions below getCount(), so the list is non-null here.
        return getVideos().get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public ArrayList<PopupVideoYoutube> getVideos() {
        return this.videos;
    }

    public void setVideos(ArrayList<PopupVideoYoutube> videos) {
        // Stores the caller's list object itself. Later changes to it show after the next
        // notifyDataSetChanged.
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Copies the hosting activity's version of a video onto the row's item, matched by video id.
     * The context must be the activity type that the player preference selects: 0 is MainActivity,
     * 1 is PopupMainStreamActivity, anything else is PopupFloatingMainActivity. Any other context
     * throws ClassCastException.
     */
    private void syncFromActivityList(PopupVideoYoutube video) {
        new ArrayList();
        List<PopupVideoYoutube> videos;
        if (SessionPreferences.getEnablePlayer(this.context) == 0) {
            videos = ((MainActivity) this.context).videoList;
        } else if (SessionPreferences.getEnablePlayer(this.context) == 1) {
            videos =  ((PopupMainStreamActivity) this.context).videoList;
        } else {
            videos =  ((PopupFloatingMainActivity) this.context).videoList;
        }
        // A null or empty activity list leaves the row's item unchanged.
        if (videos == null || videos.size() <= 0) {
            return;
        }
        // The loop does not stop at the first match. If ids are duplicated, the last matching
        // entry wins.
        for (int i = 0; i < videos.size(); i++) {
            PopupVideoYoutube youtubeVideo = videos.get(i);
            if (youtubeVideo.getVideoId().equals(video.getVideoId())) {
                video.copyFrom(youtubeVideo);
            }
        }
    }

    /**
     * The tag is the video set by bind(). The cached menu appears only when all of these hold: the
     * download preference is 1, a stored row exists, the file exists, and that row's height is 1.
     * Every other case gets the plain menu.
     */
    public void onClick(View view) {
        final PopupVideoYoutube video = (PopupVideoYoutube) view
                .getTag();
        if (SessionPreferences.getDownload(this.context) == 1) {
            PopupVideoYoutube dbVideo = this.videoDatabase
                    .getVideo(video.getVideoId());
            if (dbVideo != null) {
                // For video id "abc", this is baseDirectory followed by "abc.mp4". bind() builds
                // the same path for the badge.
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
     * Menu for videos without a cached file. The switch cases below match array positions, so any
     * reorder or insertion in arrayOptions must renumber the cases too.
     */
    private void showOptionsDialog(final PopupVideoYoutube video) {
        String[] arrayOptions = {"Add to playlist", "Add to Youtube Account",
                "Add to favorite", "Delete from history",
                "Delete all history", "Share this video", "Cancel"};
        this.dialogBuilder = new AlertDialog.Builder(this.context);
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
                                        "wotube.intent.add.video.account");
                                addVideoIntent.putExtra("videoObject", video);
                                MainVideoAdapter.this.context
                                        .sendBroadcast(addVideoIntent);
                                break;
                            case 2:
                                MainVideoAdapter.this.videoDatabase
                                        .addToFavorites(video);
                                // Favorites are stored before the broadcasts go out, so receivers
                                // that reload already see the new entry.
                                context.sendBroadcast(new Intent(
                                        "com.popup.playermusic.action.BOOK_MARK"));
                                context.sendBroadcast(new Intent(
                                        "com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                                break;
                            case 3:// Delete from history
                                MainVideoAdapter.this.videoDatabase
                                        .removeFromHistory(video);
                                context.sendBroadcast(new Intent(
                                        "com.popup.playermusic.action.UPDATE_HISTORY"));
                                context.sendBroadcast(new Intent(
                                        "com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                                Toast.makeText(context,
                                        "This video is removed from history",
                                        Toast.LENGTH_SHORT).show();

                                break;
                            case 4:// delete all history
                                MainVideoAdapter.this.videoDatabase
                                        .clearHistory();
                                context.sendBroadcast(new Intent(
                                        "com.popup.playermusic.action.UPDATE_HISTORY"));
                                context.sendBroadcast(new Intent(
                                        "com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                                Toast.makeText(context, "Clear all history",
                                        Toast.LENGTH_SHORT).show();

                                break;
                            case 5:
                                // Share
                                AppUtils.shareLink(
                                        context,
                                        "https://www.youtube.com/watch?v="
                                                + video.getVideoId());
                                break;
                            case 6:
                                // cancel
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                break;
                        }

                    }
                });
        // Only one dialog is tracked in the field. The open one is dismissed before the field is
        // replaced, so it is not left showing without a reference.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.dialog = this.dialogBuilder.create();
        this.dialog.show();
    }

    /**
     * Same as showOptionsDialog, but "Delete cached file" sits at index 3. Every later action is
     * shifted one place, and Cancel is 7.
     */
    private void showCachedOptionsDialog(final PopupVideoYoutube video) {
        String[] arrayOptions = {"Add to playlist", "Add to Youtube Account",
                "Add to favorite", "Delete cached file",
                "Delete from history", "Delete all history",
                "Share this video", "Cancel"};
        this.dialogBuilder = new AlertDialog.Builder(this.context);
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
                                        "wotube.intent.add.video.account");
                                intent.putExtra("videoObject", video);
                                MainVideoAdapter.this.context.sendBroadcast(intent);
                                break;
                            case 2:
                                MainVideoAdapter.this.videoDatabase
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
                                // delete from history
                                MainVideoAdapter.this.videoDatabase
                                        .removeFromHistory(video);
                                context.sendBroadcast(new Intent(
                                        "com.popup.playermusic.action.UPDATE_HISTORY"));
                                context.sendBroadcast(new Intent(
                                        "com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                                Toast.makeText(context,
                                        "This video is removed from history",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case 5: {
                                // delete all history
                                MainVideoAdapter.this.videoDatabase
                                        .clearHistory();
                                context.sendBroadcast(new Intent(
                                        "com.popup.playermusic.action.UPDATE_HISTORY"));
                                context.sendBroadcast(new Intent(
                                        "com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                                Toast.makeText(context, "Clear all history",
                                        Toast.LENGTH_SHORT).show();

                                break;
                            }
                            case 6: {
                                // share
                                AppUtils.shareLink(
                                        context,
                                        "https://www.youtube.com/watch?v="
                                                + video.getVideoId());
                                break;
                            }
                            case 7:
                                // cancel
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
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
     * Runs the database and file work on a new thread. The toast comes back through handler
     * message 5.
     */
    private void deleteCachedFile(final PopupVideoYoutube video) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PopupVideoYoutube dbVideo = videoDatabase
                        .getVideo(video.getVideoId());
                if (video != null) {
                    // Order: the stored row is removed and the reload broadcast sent, then the
                    // file is deleted, then the toast is requested.
                    videoDatabase.resetDownload(dbVideo);
                    context.sendBroadcast(new Intent(
                            "action.reload.playlist"));
                    FileUtils.deleteFile(baseDirectory + video.getVideoId() + ".mp4");
                    handler.sendEmptyMessage(5);
                }
            }
        }).start();
    }

    /**
     * Lists playlists in storage order. The list is kept in a field so that the item click indexes
     * the same list the labels were built from. With no playlists, the dialog shows only its two
     * buttons.
     */
    private void showPlaylistPicker(final PopupVideoYoutube video) {
        this.playlists = playlistDao.getPlaylists();
        String[] playListPick = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            playListPick[i] = playlists.get(i).getName();
        }
        this.dialogBuilder = new AlertDialog.Builder(context);
        this.dialogBuilder.setTitle("Add to playlist");
        this.dialogBuilder.setCancelable(true);
        this.dialogBuilder.setIcon(R.drawable.ic_launcher);
        this.dialogBuilder.setItems(playListPick,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        // which is a position in playListPick, which lines up one-to-one with
                        // playlists.
                        Playlist playList = (Playlist) playlists.get(which);
                        if ((playList != null) && (video != null)) {
                            videoDatabase.addToPlaylist(video, playList);
                        }
                    }
                });
        this.dialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialogInterface, int which) {
                        // Cancel only refreshes the rows. Nothing is stored.
                        notifyDataSetChanged();
                    }
                });
        this.dialogBuilder.setPositiveButton("New Playlist",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        showNewPlaylistDialog(video);
                    }
                });
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.dialog = this.dialogBuilder.create();
        this.dialog.show();
    }

    /**
     * Opened from the picker's "New Playlist" button. That button click closes the picker, so
     * there is no open dialog here to dismiss.
     */
    private void showNewPlaylistDialog(final PopupVideoYoutube video) {
        this.dialogBuilder = new AlertDialog.Builder(this.context);
        this.dialogBuilder.setTitle("Enter new playlist name");
        EditText edit = new EditText(this.context);
        this.dialogBuilder.setView(edit);
        edit.requestFocus();
        if (this.inputMethodManager != null) {
            // 2 is InputMethodManager.SHOW_FORCED. It shows the keyboard for the new text field.
            this.inputMethodManager.toggleSoftInput(2, 0);
        }
        final EditText input = edit;
        this.dialogBuilder.setNegativeButton("Cancel", null);
        this.dialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialogInterface, int which) {
                        // Surrounding spaces are trimmed, so a name of only spaces counts as empty
                        // and is rejected.
                        String name = input.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            Playlist playList = playlistDao
                                    .getPlaylistByName(name);
                            // An existing playlist with the same name is refused, not reused.
                            if (playList == null) {
                                Playlist newPlayList = new Playlist();
                                newPlayList.setName(name);
                                // The id returned by addPlaylist is set before linking, so the
                                // video is added to the stored playlist.
                                newPlayList
                                        .setId(playlistDao.addPlaylist(newPlayList));
                                videoDatabase.addToPlaylist(video, newPlayList);
                                context.sendBroadcast(new Intent(
                                        "com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                            } else {
                                Toast.makeText(
                                        MainVideoAdapter.this.context,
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
        this.dialog = this.dialogBuilder.create();
        this.dialog.show();
    }

    /**
     * Row holder. initViews runs once per inflated row view, and bind runs every time that view is
     * reused for a position.
     */
    class MainItemHolder implements BaseVideoAdapter.ItemHolder {
        ImageView optionButton;
        ImageView thumbView;
        TextView titleView;
        TextView publisherView;
        TextView durationView;
        TextView viewCountView;
        TextView cachedView;

        private MainItemHolder() {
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
            // All option buttons share the adapter as their listener. The clicked video is told
            // apart only by the button's tag.
            this.optionButton.setOnClickListener(MainVideoAdapter.this);
        }

        @Override
        public void bindData(int position) {
            PopupVideoYoutube video = (PopupVideoYoutube) MainVideoAdapter.this.getVideos()
                    .get(position);
            // Syncs first, so everything shown below and the tag come from the activity's copy.
            MainVideoAdapter.this.syncFromActivityList(video);
            imageLoader.displayImage(video.getDescription(),
                    this.thumbView, false);
            this.titleView.setText(video.getTitle());
            this.publisherView.setText(video.getChannelId());
            this.viewCountView.setText(AppUtils.formatCount(video.getPublishedTime())
                    + " views");
            this.durationView.setText(TimeUtils.formatDuration(video
                    .getDuration()));
            // onClick reads this tag, so it must be set on every bind of a reused row.
            this.optionButton.setTag(video);
            // cachedPath is shared adapter state. Each bind and click overwrites it with the
            // latest video's path.
            MainVideoAdapter.this.cachedPath = (baseDirectory + video.getVideoId() + ".mp4");
            File cachedFile = new File(MainVideoAdapter.this.cachedPath);
            PopupVideoYoutube savedVideo = videoDatabase
                    .getVideo(video.getVideoId());
            // Each branch sets the badge because rows are recycled. 8 is View.GONE and 0 is
            // View.VISIBLE. A download preference other than 0 or 1 leaves the badge as the reused
            // row had it.
            if (savedVideo != null) {
                if ((cachedFile.exists())
                        && (savedVideo.getHeight() == 1)) {
                    if (SessionPreferences.getDownload(MainVideoAdapter.this.context) == 0) {
                        this.cachedView.setVisibility(8);
                    } else if (SessionPreferences.getDownload(MainVideoAdapter.this.context) == 1) {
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

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.video_item_small;
    }

    @Override
    protected BaseVideoAdapter.ItemHolder createViewHolder() {
        return new MainItemHolder();
    }

}
