/*
 * Both actions run the account call on a WorkerThread. doWork stores the boolean result in the
 * task's success field, and onFinished turns that field into a toast and broadcasts. The add path
 * first builds a dialog from the titles of the given playlists and starts the task only after a
 * pick. The remove path starts at once and passes the whole video to the poster.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;

/**
 * Adds a video to one of the account's playlists (picked in a dialog) and removes a video from the
 * account list it was read from; the account's lists then reload (wotube.intent.reload.video.account).
 */
public class PlaylistActions {

	public static void addToYoutubePlaylist(final Context ctx, final PopupVideoYoutube video,
			final CommentPoster poster, final ArrayList<YoutubePlaylist> playlists) {
		// A null or empty list shows a toast and no dialog.
		if (playlists == null || playlists.isEmpty()) {
			Toast.makeText(ctx, "No playlist in your account", Toast.LENGTH_SHORT).show();
			return;
		}
		// titles keeps the order of playlists, so the dialog's index which picks the same
		// playlist: with three playlists, tapping the second row gives which 1 and
		// playlists.get(1).
		String[] titles = new String[playlists.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = playlists.get(i).getTitle();
		}
		new AlertDialog.Builder(ctx).setTitle("Add to Youtube playlist")
				.setItems(titles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final YoutubePlaylist playlist = playlists.get(which);
						new WorkerThread(ctx) {
							boolean success;

							@Override
							protected void doWork() {
								success = poster.addToPlaylist(playlist.getId(), video.getVideoId());
							}

							@Override
							protected void onFinished() {
								if (success) {
									Toast.makeText(ctx, "This video added to " + playlist.getTitle(), Toast.LENGTH_SHORT).show();
									ctx.sendBroadcast(new Intent("wotube.intent.reload.video.account"));
								} else {
									Toast.makeText(ctx, "Fail. Please try again!", Toast.LENGTH_SHORT).show();
								}
							}
						}.start();
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public static void removeFromYoutubePlaylist(final Context ctx, final PopupVideoYoutube video, final CommentPoster poster) {
		new WorkerThread(ctx) {
			boolean success;

			@Override
			protected void doWork() {
				success = poster.removeFromPlaylist(video);
			}

			@Override
			protected void onFinished() {
				if (success) {
					Toast.makeText(ctx, "This video is deleted", Toast.LENGTH_SHORT).show();
					// Success sends two broadcasts, wotube.intent.removedd.success first and then
					// the account reload; failure sends none.
					ctx.sendBroadcast(new Intent("wotube.intent.removedd.success"));
					ctx.sendBroadcast(new Intent("wotube.intent.reload.video.account"));
				} else {
					Toast.makeText(ctx, "Fail. Please try again!", Toast.LENGTH_SHORT).show();
				}
			}
		}.start();
	}
}
