package com.callevex.popup.tube2.stream.activity;

import android.support.v4.app.Fragment;

import com.callevex.popup.tube2.HostActivity;
import com.callevex.popup.tube2.R;

import unnamed.BookmarkFragment2;
import unnamed.HistoryFragment2;
import unnamed.PlaylistFragment2;
import unnamed.StreamSearchFragment;

/**
 * The host that the splash opens in player mode 1: its lists fill R.id.root.
 */
public class PopupMainStreamActivity extends HostActivity {

	/** Set while StreamPopupActivity is open, and when it closed back to this screen. */
	public static boolean streamActive;
	public static boolean exitedToMain;

	public void onExitFullscreen() {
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
