package com.callevex.popup.tube2;

import android.support.v4.app.Fragment;

import unnamed.BookmarkFragment;
import unnamed.HistoryFragment;
import unnamed.PlaylistFragment2;
import unnamed.SearchFragment;

/**
 * The host that the splash opens in player mode 0: its lists fill R.id.root.
 */
public class MainActivity extends HostActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	/** Shows the player panel that plays the list sent with SET_LIST. */
	public void showPlayer() {
	}

	public void onPlayerExitFullscreen() {
	}

	public void onPlayingItemClicked() {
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
