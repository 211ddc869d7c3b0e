/*
 * Backs a list of small video rows, each with an option button that opens a menu of actions for
 * its video. Binding a row first merges the video with the matching entry in StreamPopupActivity's
 * list. It then fills the views and shows a cached label when a downloaded file exists at
 * baseDirectory plus the video id plus ".mp4" and the favorites record has height 1. Clicking the
 * option button reads the video from the button's tag and opens either the standard menu or one
 * that adds "Delete cached file". Menu choices write through FavoriteManager and PlaylistManager
 * and send broadcasts, such as BOOK_MARK and action.reload.playlist, so other screens reload. All
 * dialogs share one field, so opening a new menu dismisses the one still showing.
 */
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

public class VideoItemAdapter extends BaseVideoAdapter implements View.OnClickListener, DownloadPaths {

    private Context context;
    private ArrayList<PopupVideoYoutube> videos;
    private String videoPath = "";

    private ImageLoader imageLoader;
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    private FavoriteManager videoDatabase;
    private InputMethodManager inputMethodManager;
    private ArrayList<Playlist> playlists;
    private PlaylistManager playlistDatabase;

    /**
     * Message 5 is posted from the deleteCachedFile worker thread, so the toast is shown on the
     * looper of the thread that built the adapter instead of the worker.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 5) {
                Toast.makeText(context, "This cached file has been deleted", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    });

    public VideoItemAdapter(Context c) {
        this.context = c;
        this.imageLoader = new ImageLoader(context, -1);
        this.videoDatabase = new FavoriteManager(this.context);
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.playlistDatabase = new PlaylistManager(context);
    }

    @Override
    public int getCount() {
        // Returning 0 when no list has been set lets the adapter sit in a ListView before
        // setVideos is called.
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
        return R.layout.video_item_small;
    }

    @Override
    protected ItemHolder createViewHolder() {
        return new VideoItemViewHolder();
    }

    public ArrayList<PopupVideoYoutube> getVideos() {
        return videos;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show after the next
     * notifyDataSetChanged.
     */
    public void setVideos(ArrayList<PopupVideoYoutube> mVideos) {
        videos = mVideos;
        notifyDataSetChanged();
    }

    /**
     * Ignored until setVideos has supplied a list; otherwise appends into that same list object,
     * which the caller also holds.
     */
    public void addVideos(List<PopupVideoYoutube> newVideos) {
        if (videos != null) {
            videos.addAll(newVideos);
            notifyDataSetChanged();
        }
    }

    /**
     * Requires the context to be a StreamPopupActivity, or the cast throws. Every entry with an
     * equal video id is copied into the given video in place, so if several match, the last one
     * wins.
     */
    private void mergeFromStreamList(PopupVideoYoutube youtube) {
        List<PopupVideoYoutube> videosInStream = ((StreamPopupActivity) context).videos;
        if (videosInStream == null || videosInStream.size() <= 0) {
            return;
        }
        for (int i = 0; i < videosInStream.size(); i++) {
            PopupVideoYoutube mVideo = videosInStream.get(i);
            if (mVideo.getVideoId().equals(youtube.getVideoId())) {
                youtube.copyFrom(mVideo);
            }
        }
    }

    /**
     * The cached menu is offered only when the download setting is 1, a favorites record exists,
     * the file exists on disk and the record's height is 1; every other combination gets the
     * standard menu.
     */
    @Override
    public void onClick(View view) {
        final PopupVideoYoutube video = (PopupVideoYoutube) view.getTag();
        if (SessionPreferences.getDownload(context) == 1) {
            PopupVideoYoutube cachedVideo = videoDatabase.getVideo(video.getVideoId());
            if (cachedVideo != null) {
                videoPath = baseDirectory + video.getVideoId() + ".mp4";
                File cachedFile = new File(videoPath);
                if (cachedFile.exists() && cachedVideo.getHeight() == 1) {
                    // cached file
                    showCachedOptionsDialog(video);
                } else {
                    // not cached
                    showOptionsDialog(video);
                }
            } else {
                // not cached
                showOptionsDialog(video);
            }
        } else {
            showOptionsDialog(video);
        }
    }

    /**
     * Switch cases follow the order of the choices array: playlist picker, account broadcast,
     * favorite, share, cancel.
     */
    private void showOptionsDialog(final PopupVideoYoutube video) {
        final String[] choices = {"Add to playlist", "Add to Youtube Account", "Add to favorites", "Share this video", "Cancel"};
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                switch (position) {
                    case 0: {
                        // show playlist picker
                        showPlaylistPicker(video);
                    }
                    break;
                    case 1: {
                        Intent intent = new Intent("wotube.intent.add.video.account2");
                        intent.putExtra("videoObject", video);
                        context.sendBroadcast(intent);
                        break;
                    }
                    // BOOK_MARK makes StreamBookmarkFragment reload its list from the database, so
                    // the new favorite appears there.
                    case 2: {
                        // add to favorite
                        videoDatabase.addToFavorites(video);
                        // refresh favorite db
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                    }
                    break;
                    case 3: {
                        // The share link is built only from the video id.
                        String url = "https://www.youtube.com/watch?v=" + video.getVideoId();
                        AppUtils.shareLink(context, url);
                        break;
                    }
                    case 4: {
                        // cancel
                        if ((dialog != null) && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    break;
                }
            }
        });
        // Dismisses the previous dialog before the shared field is replaced, since afterwards it
        // could no longer be reached to dismiss.
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showCachedOptionsDialog(final PopupVideoYoutube video) {
        // Adding "Delete cached file" at index 3 shifts share and cancel to 4 and 5, so this
        // switch must stay in step with this array and not with the one in showOptionsDialog.
        final String[] choices = {"Add to playlist", "Add to Youtube Account", "Add to favorites", "Delete cached file", "Share this video", "Cancel"};
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                switch (position) {
                    case 0: {
                        // show playlist picker
                        showPlaylistPicker(video);
                    }
                    break;
                    case 1: {
                        Intent intent = new Intent("wotube.intent.add.video.account2");
                        intent.putExtra("videoObject", video);
                        context.sendBroadcast(intent);
                        break;
                    }
                    case 2: {
                        // add to favorite
                        videoDatabase.addToFavorites(video);
                        // refresh favorite db
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                    }
                    break;
                    case 3:
                        deleteCachedFile(video);
                        break;
                    case 4: {
                        String url = "https://www.youtube.com/watch?v=" + video.getVideoId();
                        AppUtils.shareLink(context, url);
                    }
                    break;
                    case 5: {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    break;
                }
            }
        });
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * On a worker thread, resets the record's download state, broadcasts action.reload.playlist so
     * bookmark lists redraw, deletes the file, then posts message 5 so the handler shows a toast.
     */
    private void deleteCachedFile(final PopupVideoYoutube video) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PopupVideoYoutube cachedVideo = videoDatabase.getVideo(video.getVideoId());
                if (video != null) {
                    videoDatabase.resetDownload(cachedVideo);
                    context.sendBroadcast(new Intent("action.reload.playlist"));
                    // delete cached file from disk
                    String cachedVideoPath = baseDirectory + video.getVideoId() + ".mp4";
                    FileUtils.deleteFile(cachedVideoPath);

                    handler.sendEmptyMessage(5);
                }
            }
        }).start();
    }

    /**
     * Names are built in the same order as the playlists field, so a tapped position indexes
     * straight into that field. Cancel only redraws the rows, and New Playlist opens the name
     * dialog for the same video.
     */
    private void showPlaylistPicker(final PopupVideoYoutube video) {
        playlists = playlistDatabase.getPlaylists();
        String[] playlistNames = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            playlistNames[i] = playlists.get(i).getName();
        }
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("Add to playlist");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(playlistNames, new DialogInterface.OnClickListener() {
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
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The keyboard is forced open at once so the user can type without tapping the field.
     */
    private void showNewPlaylistDialog(final PopupVideoYoutube video) {
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("Enter new playlist name");
        final EditText input = new EditText(context);
        dialogBuilder.setView(input);
        input.requestFocus();
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Surrounding spaces are trimmed, so "  Road  " is stored as "Road" and a name of
                // only spaces counts as empty.
                String playlistName = input.getText().toString().trim();
                if (!TextUtils.isEmpty(playlistName)) {
                    Playlist existsPlaylist = playlistDatabase.getPlaylistByName(playlistName);
                    if (existsPlaylist == null) {
                        Playlist playlist = new Playlist();
                        playlist.setName(playlistName);
                        // The id returned by addPlaylist is set on the playlist before the video
                        // is added, so the video is linked to the newly stored row.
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
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * bindViews looks up the row's views and makes the adapter the option button's click listener;
     * bindData fills them for one position and puts the video in the button's tag for onClick.
     */
    class VideoItemViewHolder implements ItemHolder {

        ImageView thumbnail;
        TextView titleView;
        TextView publisherView;
        TextView viewCountView;
        TextView durationView;
        TextView cachedView;
        ImageView optionButton;

        private VideoItemViewHolder() {
        }

        @Override
        public void bindViews(View mLayout) {
            optionButton = (ImageView) mLayout.findViewById(R.id.btnOption);
            thumbnail = (ImageView) mLayout.findViewById(R.id.imageThumb);
            titleView = (TextView) mLayout.findViewById(R.id.tvTitle);
            publisherView = (TextView) mLayout.findViewById(R.id.tvPublisher);
            viewCountView = (TextView) mLayout.findViewById(R.id.tvViewCount);
            durationView = (TextView) mLayout.findViewById(R.id.tvDuration);
            cachedView = (TextView) mLayout.findViewById(R.id.tvCached);
            optionButton.setOnClickListener(VideoItemAdapter.this);
        }

        @Override
        public void bindData(int position) {
            PopupVideoYoutube video = getVideos().get(position);
            mergeFromStreamList(video);
            // The thumbnail is loaded from the value returned by getDescription, the publisher
            // text from getChannelId and the view count from getPublishedTime.
            imageLoader.displayImage(video.getDescription(), thumbnail, false);
            titleView.setText(video.getTitle());
            publisherView.setText(video.getChannelId());
            viewCountView.setText(AppUtils.formatCount(video.getPublishedTime()) + " views");
            durationView.setText(TimeUtils.formatDuration(video.getDuration()));
            optionButton.setTag(video);

            // Writes the shared videoPath field, which onClick also overwrites.
            videoPath = baseDirectory + video.getVideoId() + ".mp4";
            File cachedFile = new File(videoPath);
            PopupVideoYoutube cachedVideo = videoDatabase.getVideo(video.getVideoId());
            if (cachedVideo != null) {
                // The label needs a downloaded file and a record with height 1. It is shown when
                // the download setting is 1 and hidden when the setting is 0.
                if (cachedFile.exists() && cachedVideo.getHeight() == 1) {
                    if (SessionPreferences.getDownload(context) == 0) {
                        cachedView.setVisibility(View.GONE);
                    } else if (SessionPreferences.getDownload(context) == 1) {
                        cachedView.setVisibility(View.VISIBLE);
                    }
                } else {
                    cachedView.setVisibility(View.GONE);
                }
            } else {
                cachedView.setVisibility(View.GONE);
            }
        }
    }

}
