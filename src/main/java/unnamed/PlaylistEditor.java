/*
 * Create and rename go through askName, which shows an EditText filled with the current name,
 * trims the entry and rejects an empty one with a toast before calling run. Delete asks for
 * confirmation and then calls run with a null name. run sends the progress broadcast, then starts
 * a WorkerThread whose doWork stores the NameListener's result. Its onFinished shows Done or a
 * failure toast and sends the reload broadcast.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Creates, renames and deletes the account's playlists, each after a dialog. While the change runs
 * the list shows its progress (wotube.intent.enable.youtube.progress); afterwards it reloads
 * (wotube.intent.reload.youtube.playlist).
 */
public class PlaylistEditor {

	public static void createPlaylist(final Context ctx, final CommentPoster poster) {
		askName(ctx, "New playlist", "", new NameListener() {
			@Override
			public boolean apply(String name) {
				// A null return from createPlaylist counts as failure; any other value counts as
				// success.
				return poster.createPlaylist(name) != null;
			}
		});
	}

	public static void editPlaylist(final Context ctx, final CommentPoster poster, final YoutubePlaylist playlist) {
		askName(ctx, "Rename playlist", playlist.getTitle(), new NameListener() {
			@Override
			public boolean apply(String name) {
				return poster.renamePlaylist(playlist.getId(), name);
			}
		});
	}

	public static void deletePlaylist(final Context ctx, final CommentPoster poster, final YoutubePlaylist playlist) {
		new AlertDialog.Builder(ctx).setTitle(playlist.getTitle()).setMessage("Delete this playlist?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						run(ctx, new NameListener() {
							@Override
							public boolean apply(String name) {
								// The name argument is not used here; run passes null for it.
								return poster.deletePlaylist(playlist.getId());
							}
						}, null);
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Each change returns true on success. run calls it with the trimmed name from askName, or
	 * with null for delete.
	 */
	interface NameListener {
		boolean apply(String name);
	}

	private static void askName(final Context ctx, String title, String name, final NameListener change) {
		final EditText input = new EditText(ctx);
		input.setText(name);
		new AlertDialog.Builder(ctx).setTitle(title).setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The trimmed text shadows the name parameter, so a name of only spaces
						// trims to empty and is rejected without running the change.
						String name = input.getText().toString().trim();
						if (TextUtils.isEmpty(name)) {
							Toast.makeText(ctx, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
						} else {
							run(ctx, change, name);
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	private static void run(final Context ctx, final NameListener change, final String name) {
		ctx.sendBroadcast(new Intent("wotube.intent.enable.youtube.progress"));
		new WorkerThread(ctx) {
			boolean success;

			@Override
			protected void doWork() {
				success = change.apply(name);
			}

			@Override
			protected void onFinished() {
				Toast.makeText(ctx, success ? "Done" : "Fail. Please try again!", Toast.LENGTH_SHORT).show();
				// The reload is sent on success and on failure alike.
				ctx.sendBroadcast(new Intent("wotube.intent.reload.youtube.playlist"));
			}
		}.start();
	}
}
