package com.callevex.popup.tube2.stream.activity;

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
import android.view.WindowManager;

import com.callevex.popup.tube2.HostActivity;
import com.callevex.popup.tube2.R;

import unnamed.BookmarkFragment2;
import unnamed.HistoryFragment2;
import unnamed.PlayerFragment2;
import unnamed.PlaylistFragment2;
import unnamed.StreamSearchFragment;

/**
 * The host that the splash opens in player mode 1: its lists fill R.id.root and start
 * StreamPopupActivity; a list sent with SET_LIST plays in its embedded player panel
 * (PlayerFragment2).
 */
public class PopupMainStreamActivity extends HostActivity {

	/** Set while StreamPopupActivity is open, and when it closed back to this screen. */
	public static boolean streamActive;
	public static boolean exitedToMain;

	private View playerPanel;
	private PlayerFragment2 player;

	private BroadcastReceiver listReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			playerPanel.setVisibility(View.VISIBLE);
			refreshMenu();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		playerPanel = findViewById(R.id.layoutPlayer);
		player = (PlayerFragment2) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
		registerReceiver(listReceiver, new IntentFilter("com.popup.playermusic.action.SET_LIST"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(listReceiver);
		super.onDestroy();
	}

	public void onExitFullscreen() {
		getSupportActionBar().show();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		player.setLayoutMode(landscape, false);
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
		menu.findItem(R.id.actionRepeat).setChecked(player.isRepeatOne());
		menu.findItem(R.id.actionShuffle).setChecked(player.isShuffle());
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
			player.setRepeatOne(!player.isRepeatOne());
			refreshMenu();
		} else if (id == R.id.actionShuffle) {
			player.setShuffle(!player.isShuffle());
			refreshMenu();
		} else if (id == R.id.actionFavorite) {
			player.addToBookmark();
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
			// PlayerFragment2 answers false when back only left fullscreen.
			if (player.handleBack()) {
				playerPanel.setVisibility(View.GONE);
				refreshMenu();
			}
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main_stream;
	}

	@Override
	protected Fragment createScreen(int position) {
		switch (position) {
		case 0:
			return new StreamSearchFragment();
		case 1:
			return new PlaylistFragment2();
		case 2:
			return new BookmarkFragment2();
		default:
			return new HistoryFragment2();
		}
	}
}
