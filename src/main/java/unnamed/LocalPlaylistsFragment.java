/*
 * Shows the locally stored playlists in a list and lets the user open, create, rename and delete
 * them. initViews wires the list and registers a receiver. Each change is saved through
 * PlaylistManager and then announced with the REFRESH_PLAYLIST_LOCAL broadcast, which that same
 * receiver hears and answers by reloading on a background thread. Tapping a playlist pushes a
 * LocalVideosFragment into R.id.root through FragmentTransactionHelper, and handleBack pops it
 * again, each step swapping the host activity's menu items. The dialog and dialogBuilder fields
 * are shared by every dialog, so they hold whichever one was built most recently.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;

import java.util.List;

public class LocalPlaylistsFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private View emptyView;
	private PlaylistManager playlistStore;
	private View loadingView;
	/**
	 * Written by the loader thread and then read on the UI thread; it is null until the first load
	 * ends, and also whenever the store returns null.
	 */
	private List<Playlist> playlists;
	private LocalPlaylistAdapter playlistAdapter;
	/**
	 * The songs screen pushed last, kept so that taps and Back can tell whether it is still on
	 * screen.
	 */
	private LocalVideosFragment songsFragment;
	private ListView playlistView;
	private FragmentTransactionHelper fragmentStack;
	/**
	 * Shared by the create, options and rename dialogs; each Cancel handler dismisses whatever
	 * dialog this field holds at the moment it is pressed.
	 */
	private AlertDialog dialog;
	private AlertDialog.Builder dialogBuilder;
	private InputMethodManager inputMethodManager;

	/**
	 * Both actions lead to the same reload; the receiver is registered in initViews and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action
					.equals("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL")) {
				loadPlaylists();
			} else if ("action.reload.playlist".equals(action)) {
				loadPlaylists();
			}
		}
	};

	@Override
	protected void initViews(View view) {
		// Used to force the soft keyboard up when the create and rename dialogs open; both of
		// those callers check it for null.
		inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		fragmentStack = new FragmentTransactionHelper(getActivity(), R.id.root);
		playlistStore = new PlaylistManager(activity);

		loadingView = view.findViewById(R.id.layoutLoading);
		emptyView = view.findViewById(R.id.layoutNoData);
		playlistView = view.findViewById(R.id.listViewPlaylistLocal);
		playlistView.setOnItemClickListener(this);
		playlistView.setOnItemLongClickListener(this);
		playlistAdapter = new LocalPlaylistAdapter(activity);
		playlistView.setAdapter(playlistAdapter);

		// The first load runs straight away; every later load comes only from the refresh
		// receiver.
		loadPlaylists();
		registerRefreshReceiver();
	}

	private void registerRefreshReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL");
		filter.addAction("action.reload.playlist");
		activity.registerReceiver(refreshReceiver, filter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playlist;
	}

	/**
	 * Reads the playlists on a thread of its own.
	 */
	private void loadPlaylists() {
		// Reset before each load so an empty message left from an earlier result does not show
		// under the spinner.
		loadingView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread; the result is then handed to the adapter on the UI
				// thread, since views may only be touched there.
				playlists = playlistStore.getPlaylists();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						playlistAdapter.setPlaylists(playlists);
						loadingView.setVisibility(View.GONE);

						// The empty layout shows for a null or empty list, for example after the
						// last playlist is deleted; it was hidden when this load started.
						if (playlists == null || playlists.size() <= 0) {
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Shows the Create Playlist dialog.
	 */
	public void showCreateDialog() {
		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle("Enter new playlist name");
		final EditText input = new EditText(activity);
		dialogBuilder.setView(input);
		// The keyboard is forced up before the dialog is shown; toggleSoftInput flips the current
		// state, so a keyboard that is already open is hidden instead.
		input.requestFocus();
		if (inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					0);
		}
		dialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Spaces are trimmed first, so "  " counts as empty and " Rock " is stored
						// as "Rock"; a name the store already has is refused, and each failure
						// shows a toast.
						String name = input.getText().toString().trim();
						if (!TextUtils.isEmpty(name)) {
							if (playlistStore.getPlaylistByName(name) == null) {
								Playlist playlist = new Playlist();
								playlist.setName(name);
								playlistStore.addPlaylist(playlist);
								// Nothing is reloaded directly; this broadcast reaches the
								// fragment's own receiver, which runs loadPlaylists.
								activity.sendBroadcast(new Intent(
										"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
							} else {
								Toast.makeText(activity,
										"Fail! Playlist name is exists",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(activity,
									"Fail! Playlist name is not null",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
		dialog = dialogBuilder.create();
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only clicks from the playlist list count, and the push is skipped while the songs screen
		// pushed last is still visible, so a second tap does not stack another copy.
		if (parent.getId() == playlistView.getId()) {
			Playlist playlist = (Playlist) parent.getItemAtPosition(position);
			if (playlist != null
					&& (songsFragment == null || !songsFragment.isVisible())) {
				songsFragment = new LocalVideosFragment(playlist);
				fragmentStack.addFragment(songsFragment, true);

				// Mode 1 casts the host to PopupMainStreamActivity and mode 2 to
				// PopupFloatingMainActivity, giving the songs screen only the sort item; any other
				// mode leaves the menu as it is.
				if (SessionPreferences.getEnablePlayer(activity) == 1) {
					((PopupMainStreamActivity) getActivity())
							.setMenuItems(new Integer[] { R.id.actionSort });
					((PopupMainStreamActivity) getActivity()).refreshMenu();
				} else if (SessionPreferences.getEnablePlayer(activity) == 2) {
					((PopupFloatingMainActivity) getActivity())
							.setMenuItems(new Integer[] { R.id.actionSort });
					((PopupFloatingMainActivity) getActivity()).refreshMenu();
				}
			}
		}
	}

	/**
	 * Returns true when nothing was popped, leaving Back to the caller; when the songs screen is
	 * visible it pops it, returns false and puts the "new" item back for modes 1 and 2.
	 */
	public boolean handleBack() {
		boolean exit = true;
		if (songsFragment != null && songsFragment.isVisible()) {
			exit = false;
			fragmentStack.popFragment();

			if (SessionPreferences.getEnablePlayer(activity) == 1) {
				((PopupMainStreamActivity) getActivity())
						.setMenuItems(new Integer[] { R.id.actionNew });
			} else if (SessionPreferences.getEnablePlayer(activity) == 2) {
				((PopupFloatingMainActivity) getActivity())
						.setMenuItems(new Integer[] { R.id.actionNew });
			}
		}
		return exit;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(refreshReceiver);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true marks the long press as handled, so the list does not also deliver a
		// click that would open the songs screen.
		final Playlist playlist = (Playlist) parent.getItemAtPosition(position);
		if (playlist != null) {
			showPlaylistOptions(playlist);
		}
		return true;
	}

	private void showPlaylistOptions(final Playlist playlist) {
		// The three entries map to cases 0, 1 and 2 in the click handler below.
		String[] options = new String[] { "Rename", "Delete", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(playlist.getName());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case 0:
					showRenameDialog(playlist);
					break;
				case 1:
					// Deletion happens on the single tap of Delete; the broadcast then makes the
					// receiver reload, and the toast reads the name from the same object.
					playlistStore.deletePlaylist(playlist);
					activity.sendBroadcast(new Intent(
							"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(activity, playlist.getName() + " is deleted",
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					break;
				}
			}
		});
		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showRenameDialog(final Playlist playlist) {
		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(playlist.getName());
		// The field starts filled with the current name, and the keyboard is forced up the same
		// way as in the create dialog.
		final EditText input = new EditText(activity);
		/** Show current Playlist name */
		input.setText(playlist.getName());
		input.requestFocus();
		if (inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					0);
		}
		dialogBuilder.setView(input);
		dialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses the same trimming, empty check and duplicate check as creation; on
						// success renamePlaylist updates the store and the broadcast reloads the
						// list.
						String name = input.getText().toString().trim();
						if (!TextUtils.isEmpty(name)) {
							if (playlistStore.getPlaylistByName(name) == null) {
								playlistStore.renamePlaylist(playlist, name);
								activity.sendBroadcast(new Intent(
										"com.popup.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
								Toast.makeText(activity, "Rename Succesfull",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(activity,
										"Fail! Playlist name is exists",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(activity, "Name of playlist is null",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
		dialog = dialogBuilder.create();
		dialog.show();
	}

}
