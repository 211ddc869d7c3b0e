package com.callevex.popup.tube2.stream.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.callevex.popup.tube2.HostActivity;
import com.callevex.popup.tube2.R;

import unnamed.PlayerFragment2;

/**
 * The host that the splash opens in player mode 1: its lists fill R.id.root and start
 * StreamPopupActivity; a list sent with SET_LIST plays in its embedded player panel
 * (PlayerFragment2).
 */
public class PopupMainStreamActivity extends HostActivity {

	/** Set while StreamPopupActivity is open, and when it closed back to this screen. */
	public static boolean streamActive;
	public static boolean exitedToMain;

	private PlayerFragment2 player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		player = (PlayerFragment2) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
	}

	public void onExitFullscreen() {
		getSupportActionBar().show();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onPlayerItem(int id) {
		if (id == R.id.actionPrevious) {
			player.playPrevious();
		} else if (id == R.id.actionNext) {
			player.playNext();
		} else if (id == R.id.actionRepeat) {
			player.setRepeatOne(!player.isRepeatOne());
		} else if (id == R.id.actionShuffle) {
			player.setShuffle(!player.isShuffle());
		} else if (id == R.id.actionFavorite) {
			player.addToBookmark();
		} else if (id == R.id.actionAddPlaylist) {
			player.showPlaylistDialog();
		} else if (id == R.id.actionAddAccount) {
			player.addToAccount();
		} else {
			player.openInBrowser();
		}
	}

	@Override
	protected boolean isPlayerOn(int id) {
		return id == R.id.actionRepeat ? player.isRepeatOne() : player.isShuffle();
	}

	@Override
	protected boolean onPlayerBack() {
		return player.handleBack();
	}

	@Override
	protected void layoutPlayer(boolean landscape) {
		player.setLayoutMode(landscape, false);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main_stream;
	}
}
