/*
 * Fills the base host's player hooks with its PlayerFragment: menu actions, the repeat and shuffle
 * checks, back and orientation layout all go to that fragment. Drawer rows 0, 2 and 3 open this
 * mode's own search, bookmark and history screens.
 */
package com.callevex.popup.tube2;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import unnamed.BookmarkFragment;
import unnamed.HistoryFragment;
import unnamed.LocalPlaylistsFragment;
import unnamed.PlayerFragment;
import unnamed.SearchFragment;

/**
 * The host that the splash opens in player mode 0: its lists fill R.id.root and play in the
 * embedded player panel (PlayerFragment).
 */
public class MainActivity extends HostActivity {

	private PlayerFragment player;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looked up after super.onCreate, whose setContentView puts the fragment in place. The
		// hooks below call it without a null check.
		player = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
	}

	public void onPlayingItemClicked() {
		showPlayer();
	}

	public void onPlayerExitFullscreen() {
		getSupportActionBar().show();
	}

	@Override
	protected void onPlayerItem(int id) {
		if (id == R.id.actionPrevious) {
			player.playPrevious();
		} else if (id == R.id.actionNext) {
			player.playNext();
		} else if (id == R.id.actionRepeat) {
			// Repeat and shuffle flip the player's current flag, and the base then refreshes the
			// menu checks.
			player.setRepeatOne(!player.getRepeatOne());
		} else if (id == R.id.actionShuffle) {
			player.setShuffle(!player.getShuffle());
		} else if (id == R.id.actionFavorite) {
			player.addToFavorites();
		} else if (id == R.id.actionAddPlaylist) {
			player.showPlaylistDialog();
		} else if (id == R.id.actionAddAccount) {
			player.addToAccount();
		} else {
			// The only player item left here is actionBrowser.
			player.openInBrowser();
		}
	}

	@Override
	protected boolean isPlayerOn(int id) {
		// Only actionRepeat and actionShuffle are asked for, and any other id reads shuffle.
		return id == R.id.actionRepeat ? player.getRepeatOne() : player.getShuffle();
	}

	@Override
	protected boolean onPlayerBack() {
		return player.handleBackPress();
	}

	@Override
	protected void layoutPlayer(boolean landscape) {
		player.updateLayout(landscape, false);
	}

	@Override
	protected Fragment createScreen(int position) {
		switch (position) {
		case 0:
			return new SearchFragment();
		case 1:
			return new LocalPlaylistsFragment();
		case 2:
			return new BookmarkFragment();
		default:
			return new HistoryFragment();
		}
	}
}
