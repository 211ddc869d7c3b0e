package com.callevex.popup.tube2;

import android.support.v4.app.Fragment;

import unnamed.BookmarkFragment2;
import unnamed.HistoryFragment2;
import unnamed.PlaylistFragment2;
import unnamed.StreamSearchFragment;

/**
 * The host that the splash opens in player mode 2: its lists fill R.id.root.
 */
public class PopupFloatingMainActivity extends HostActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_floating_main;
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
