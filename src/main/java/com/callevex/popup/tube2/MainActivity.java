package com.callevex.popup.tube2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import unnamed.BookmarkFragment;
import unnamed.HistoryFragment;
import unnamed.PlayerFragment;
import unnamed.PlaylistFragment2;
import unnamed.SearchFragment;

/**
 * The host that the splash opens in player mode 0: its lists fill R.id.root and play in the
 * embedded player panel (PlayerFragment).
 */
public class MainActivity extends HostActivity {

	private View playerPanel;
	private PlayerFragment player;

	/** A list sent from any screen, with or without a showPlayer call, opens the panel. */
	private BroadcastReceiver listReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showPlayer();
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		playerPanel = findViewById(R.id.layoutPlayer);
		player = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
		registerReceiver(listReceiver, new IntentFilter("com.popup.playermusic.action.SET_LIST"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(listReceiver);
		super.onDestroy();
	}

	/** Shows the player panel that plays the list sent with SET_LIST; its menu takes the action bar. */
	public void showPlayer() {
		playerPanel.setVisibility(View.VISIBLE);
		refreshMenu();
	}

	public void onPlayingItemClicked() {
		showPlayer();
	}

	public void onPlayerExitFullscreen() {
		getSupportActionBar().show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		player.updateLayout(landscape, false);
		if (landscape) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		boolean playing = playerPanel.getVisibility() == View.VISIBLE;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			boolean playerItem = PLAYER_ITEMS.contains(item.getItemId());
			if (playing || playerItem) {
				item.setVisible(playing && playerItem);
			}
		}
		menu.findItem(R.id.actionRepeat).setChecked(player.getRepeatOne());
		menu.findItem(R.id.actionShuffle).setChecked(player.getShuffle());
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.actionPrevious) {
			player.playPrevious();
		} else if (id == R.id.actionNext) {
			player.playNext();
		} else if (id == R.id.actionRepeat) {
			player.setRepeatOne(!player.getRepeatOne());
			refreshMenu();
		} else if (id == R.id.actionShuffle) {
			player.setShuffle(!player.getShuffle());
			refreshMenu();
		} else if (id == R.id.actionFavorite) {
			player.addToFavorites();
		} else if (id == R.id.actionAddPlaylist) {
			player.showPlaylistDialog();
		} else if (id == R.id.actionAddAccount) {
			player.addToAccount();
		} else if (id == R.id.actionBrowser) {
			player.openInBrowser();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (playerPanel.getVisibility() == View.VISIBLE) {
			// PlayerFragment answers false when back only left fullscreen.
			if (player.handleBackPress()) {
				playerPanel.setVisibility(View.GONE);
				refreshMenu();
			}
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected Fragment createScreen(int position) {
		switch (position) {
		case 0:
			return new SearchFragment();
		case 1:
			return new PlaylistFragment2();
		case 2:
			return new BookmarkFragment();
		default:
			return new HistoryFragment();
		}
	}
}
