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
 * List adapter for video rows. Each row shows a thumbnail, title, counts and a cached-file label,
 * and has an options button that opens one of four menus. Which menu depends on whether the video
 * is cached and on the list's source name.
 */
public class VideoListAdapter extends BaseVideoAdapter implements View.OnClickListener, DownloadPaths {

    private Context context;
    private ArrayList<PopupVideoYoutube> videos;

    private ImageLoader m_imgLoader;

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    private FavoriteManager videoDatabase;
    private PlaylistManager playlistDatabase;
    private ArrayList<Playlist> playlists;
    private String cachedFilePath = "";
    private InputMethodManager inputMethodManager;
    private String sourceName = "";

    /**
     * The context must be the hosting activity of the type chosen by the player preference,
     * because refreshFromActivity casts it.
     */
    public VideoListAdapter(Context context) {
        this.context = context;
        m_imgLoader = new ImageLoader(this.context, -1);

        videoDatabase = new FavoriteManager(this.context);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        playlistDatabase = new PlaylistManager(this.context);
    }


    @Override
    public int getCount() {
        // While no list has been set the adapter reports zero rows. appendVideos ignores input
        // until setVideos has supplied a list.
        return getVideos() == null ? 0 : (getVideos().size());
    }

    @Override
    public Object getItem(int position) {
        return getVideos().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable when the list changes.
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

    public ArrayList<PopupVideoYoutube> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<PopupVideoYoutube> videos, String sourceName) {
        this.videos = videos;
        this.sourceName = sourceName;

        notifyDataSetChanged();
    }

    public void appendVideos(List<PopupVideoYoutube> coll) {
        if (videos != null) {
            // The appended items go into the list passed to setVideos, which the caller may also
            // hold.
            videos.addAll(coll);
            notifyDataSetChanged();
        }
    }

    // Copies the state of the matching video held by the hosting activity into the item
    private void refreshFromActivity(PopupVideoYoutube itemVideo) {
        List<PopupVideoYoutube> coll = new ArrayList<>();
        // The preference value decides which activity type the context is cast to. The context
        // must be that activity, or the cast throws. Any value other than 0 or 1 falls through to
        // PopupFloatingMainActivity.
        if (SessionPreferences.getEnablePlayer(context) == 0) {
            coll = ((MainActivity) context).videoList;
        } else if (SessionPreferences.getEnablePlayer(context) == 1) {
            coll = ((PopupMainStreamActivity) context).videoList;
        } else {
            coll = ((PopupFloatingMainActivity) context).videoList;
        }
        if (coll != null && coll.size() > 0) {
            // The loop does not stop at the first match. If the activity list holds the same id
            // twice, the last match is the one copied. Every entry there must have a non-null id,
            // because equals is called on it.
            for (int i = 0; i < coll.size(); i++) {
                PopupVideoYoutube video = coll.get(i);
                if (video.getVideoId().equals(itemVideo.getVideoId())) {
                    itemVideo.copyFrom(video);
                }
            }
        }
    }


    class VideoViewHolder implements ItemHolder {
        TextView titleView;
        TextView publisherView;
        TextView viewCountView;
        TextView durationView;
        ImageView thumbImage;
        TextView cachedLabel;
        ImageView optionButton;

        private VideoViewHolder() {
        }

        @Override
        public void bindViews(View rootView) {
            this.optionButton = (ImageView) rootView.findViewById(R.id.btnOption);
            this.thumbImage = (ImageView) rootView.findViewById(R.id.imageThumb);
            this.titleView = (TextView) rootView.findViewById(R.id.tvTitle);
            this.publisherView = (TextView) rootView.findViewById(R.id.tvPublisher);
            this.viewCountView = (TextView) rootView.findViewById(R.id.tvViewCount);
            this.durationView = (TextView) rootView.findViewById(R.id.tvDuration);
            this.cachedLabel = (TextView) rootView.findViewById(R.id.tvCached);

            optionButton.setOnClickListener(VideoListAdapter.this);
        }

        @Override
        public void bindData(int position) {
            PopupVideoYoutube entry = getVideos().get(position);
            // The row is refreshed from the activity's copy of the same video before binding, so
            // the row shows the activity's current state.
            refreshFromActivity(entry);

            // Integer division runs before the multiply, so the height is close to 16:9 of the
            // screen width but rounded down to a multiple of 18. For example, 1080 / 32 = 33, and
            // 33 * 18 = 594, not 607.5.
            int height = ScreenUtils.getScreenWidth(context) / 32 * 18;
            thumbImage.getLayoutParams().height = height;

            m_imgLoader.displayImage(entry.getDescription(), thumbImage, false);

            titleView.setText(entry.getTitle());

            publisherView.setText(entry.getChannelId());
            viewCountView.setText(AppUtils.formatCount(entry.getPublishedTime()) + " views");
            durationView.setText(TimeUtils.formatDuration(entry.getDuration()));

            optionButton.setTag(entry);

            // This is a shared field, rewritten on every bind and every click. It holds only the
            // path of the most recently handled video: baseDirectory + id + ".mp4".
            cachedFilePath = baseDirectory + entry.getVideoId() + ".mp4";

            File file = new File(cachedFilePath);
            PopupVideoYoutube favoriteVideo = videoDatabase.getVideo(entry.getVideoId());
            if (favoriteVideo != null) {
                // The cached label shows only when all of these hold: a favorites record exists,
                // the file exists, the record's height is 1, and the download preference is 1. A
                // preference other than 0 or 1 leaves the label as it was, so a recycled row keeps
                // the state from its previous item.
                if (file.exists() && favoriteVideo.getHeight() == 1) {

                    if (SessionPreferences.getDownload(context) == 0) {
                        cachedLabel.setVisibility(View.GONE);
                    } else if (SessionPreferences.getDownload(context) == 1) {
                        cachedLabel.setVisibility(View.VISIBLE);
                    }

                } else {
                    cachedLabel.setVisibility(View.GONE);
                }
            } else {
                cachedLabel.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onClick(View view) {
        // The tag is set in bindData, so the button's tag is always the video of the row it was
        // bound with.
        PopupVideoYoutube video = (PopupVideoYoutube) view.getTag();
        // This repeats the cached test from bindData, so the menu with "Delete cached file"
        // appears exactly when the label could be visible.
        if (SessionPreferences.getDownload(context) == 1) {
            PopupVideoYoutube favoriteVideo = videoDatabase.getVideo(video.getVideoId());
            if (favoriteVideo != null) {
                cachedFilePath = baseDirectory + video.getVideoId() + ".mp4";

                File file = new File(cachedFilePath);
                if (file.exists() && favoriteVideo.getHeight() == 1) {
                    showCachedOptionsMenu(video);
                } else {
                    showOptionsMenu(video);
                }
            } else {
                showOptionsMenu(video);
            }
        } else {
            showOptionsMenu(video);
        }
    }


    private void showOptionsMenu(PopupVideoYoutube video) {
        // The match is exact and case-sensitive. These two sources get menus without the "Delete
        // from" entry. sourceName must not be null, because equals is called on it.
        if (sourceName.equals("What To Watch") || sourceName.equals("Uploaded")) {
            showBasicMenu(video);
        } else {
            showPlaylistMenu(video);
        }
    }

    private void showCachedOptionsMenu(PopupVideoYoutube video) {
        if (sourceName.equals("What To Watch") || sourceName.equals("Uploaded")) {
            showBasicCachedMenu(video);
        } else {
            showPlaylistCachedMenu(video);
        }
    }

    private void showBasicMenu(final PopupVideoYoutube video) {
        String[] options = {"Add to playlist", "Add to Youtube Account", "Add to favorites", "Share this video", "Cancel"};
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int which) {
                // which is the index into options above. The cases must follow that array's order
                // exactly, and adding an entry shifts every later case.
                switch (which) {
                    case 0:
                        showAddToPlaylistDialog(video);
                        break;
                    case 1:
                        Intent yIntent = new Intent("wotube.intent.add.video.account");
                        yIntent.putExtra("videoObject", video);
                        context.sendBroadcast(yIntent);
                        break;
                    case 2:
                        videoDatabase.addToFavorites(video);
                        // After a favorite is added, both the bookmark screen and the local
                        // playlists are told to reload.
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 3:
                        AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        break;
                    case 4:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        break;

                    default:
                        break;

                }
            }
        });

        // Dismiss any dialog still showing before the field is overwritten. Otherwise the
        // reference to it would be lost while it stays on screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showPlaylistMenu(final PopupVideoYoutube video) {
        // An empty source name produces the label "Delete from Playlist". Either way the entry
        // sends the same remove broadcast.
        String[] options = {"Add to playlist", "Add to Youtube Account", TextUtils.isEmpty(sourceName) ? "Delete from Playlist" : "Delete from " + sourceName, "Add to favorites", "Share this video", "Cancel"};
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int which) {
                switch (which) {
                    case 0:
                        showAddToPlaylistDialog(video);
                        break;
                    case 1:
                        Intent yIntent = new Intent("wotube.intent.add.video.account");
                        yIntent.putExtra("videoObject", video);
                        context.sendBroadcast(yIntent);
                        break;
                    case 2:
                        Intent intent = new Intent("wotube.intent.remove.video.account");
                        intent.putExtra("videoObject", video);
                        context.sendBroadcast(intent);
                        break;
                    case 3:
                        videoDatabase.addToFavorites(video);
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 4:
                        AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        break;
                    case 5:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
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

    private void showPlaylistCachedMenu(final PopupVideoYoutube video) {
        String[] options = {"Add to playlist", "Add to Youtube Account", TextUtils.isEmpty(sourceName) ? "Delete from Playlist" : "Delete from " + sourceName, "Add to favorites", "Delete cached file", "Share this video", "Cancel"};

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int which) {
                switch (which) {
                    case 0:
                        showAddToPlaylistDialog(video);
                        break;
                    case 1:
                        Intent yIntent = new Intent("wotube.intent.add.video.account");
                        yIntent.putExtra("videoObject", video);
                        context.sendBroadcast(yIntent);
                        break;
                    case 2:
                        Intent intent = new Intent("wotube.intent.remove.video.account");
                        intent.putExtra("videoObject", video);
                        context.sendBroadcast(intent);
                        break;
                    case 3:
                        videoDatabase.addToFavorites(video);
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.BOOK_MARK"));
                        context.sendBroadcast(new Intent("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 4:
                        deleteCachedFile(video);
                        break;
                    case 5:
                        AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        break;
                    case 6:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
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

    private void showBasicCachedMenu(final PopupVideoYoutube video) {
        String[] options = {"Add to playlist", "Add to Youtube Account", "Add to favorites", "Delete cached file", "Share this video", "Cancel"};

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int which) {
                switch (which) {
                    case 0:
                        showAddToPlaylistDialog(video);
                        break;
                    case 1:
                        Intent yIntent = new Intent("wotube.intent.add.video.account");
                        yIntent.putExtra("videoObject", video);
                        context.sendBroadcast(yIntent);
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
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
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

    /**
     * The database delete, the broadcast and the file removal run off the calling thread. The
     * toast is posted back through the handler afterwards, so it never touches the UI from the
     * worker thread.
     */
    private void deleteCachedFile(final PopupVideoYoutube video) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                PopupVideoYoutube v = videoDatabase.getVideo(video.getVideoId());
                if (video != null) {

                    videoDatabase.resetDownload(v);

                    context.sendBroadcast(new Intent("action.reload.playlist"));

                    FileUtils.deleteFile(baseDirectory + video.getVideoId() + ".mp4");

                    // The value 5 must match the case in the handler below. No other value
                    // produces a toast.
                    handler.sendEmptyMessage(5);

                }
            }
        });

        thread.start();
    }

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this adapter.
     * Construction must therefore happen on a thread with a Looper, normally the main thread, or
     * this initializer throws.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    Toast.makeText(context, "This cached file has been deleted", Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
            return true;
        }
    });

    private void showAddToPlaylistDialog(final PopupVideoYoutube video) {
        // The playlists are kept in a field, and the item click indexes into that same list. The
        // names array is built in the same order, so which maps to the right playlist. An empty
        // list gives a dialog with only the Cancel and New Playlist buttons.
        playlists = playlistDatabase.getPlaylists();

        String[] strings = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            strings[i] = playlists.get(i).getName();
        }

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("Add to playlist");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(strings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int which) {
                Playlist playlist = playlists.get(which);
                if (playlist != null) {
                    if (video != null) {
                        videoDatabase.addToPlaylist(video, playlist);
                    }
                }
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Cancel only refreshes the list and adds nothing.
                notifyDataSetChanged();
            }
        });

        dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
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

        // Focus is requested and the keyboard toggled before the dialog is created. Because this
        // is a toggle, a keyboard that is already up is hidden instead.
        input.requestFocus();
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The name is trimmed first, so a name of only spaces counts as empty and is
                // rejected with a toast.
                String playlistName = input.getText().toString().trim();
                if (!TextUtils.isEmpty(playlistName)) {
                    // An existing playlist with the same name blocks creation. Names stay unique,
                    // and the video is not added to the existing one.
                    Playlist p = playlistDatabase.getPlaylistByName(playlistName);

                    if (p == null) {
                        p = new Playlist();
                        p.setName(playlistName);

                        // The id returned by the store is set on the playlist before the video is
                        // linked, so the link refers to the stored row.
                        int id = playlistDatabase.addPlaylist(p);
                        p.setId(id);

                        videoDatabase.addToPlaylist(video, p);

                        // The refresh broadcast is sent only when a new playlist was created.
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
