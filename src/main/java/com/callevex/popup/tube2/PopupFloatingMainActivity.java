package com.callevex.popup.tube2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.callevex.popup.tube2.youtubehelper.ServiceFloating;
import com.callevex.popup.tube2.youtubehelper.ServicePlayerFloating2;

import unnamed.AppPreferences;

/**
 * The host that the splash opens in player mode 2: its lists fill R.id.root and play in the
 * floating player, ServicePlayerFloating2, which it starts and tells that it is running.
 */
public class PopupFloatingMainActivity extends HostActivity {

	/** Whether the floating player covers this screen (its "is.screen" broadcast). */
	private boolean floatingExpanded = false;

	private BroadcastReceiver floatingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			floatingExpanded = intent.getBooleanExtra("isScreen", false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AppPreferences(this).setActivityRunning(true);
		startService(new Intent(this, ServicePlayerFloating2.class));
		startService(new Intent(this, ServiceFloating.class));
		registerReceiver(floatingReceiver, new IntentFilter("intent.intentfilter.is.screen"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		new AppPreferences(this).setActivityRunning(true);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(floatingReceiver);
		new AppPreferences(this).setActivityRunning(false);
		super.onDestroy();
	}

	/** Back collapses the expanded floating player before it leaves this screen. */
	@Override
	public void onBackPressed() {
		if (floatingExpanded) {
			sendBroadcast(new Intent("intent.intentfilter.INTENT_FLOAT_SHOW"));
		} else {
			super.onBackPressed();
		}
	}

	/** The volume keys move the stream volume and the floating player's volume bar. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
			Intent volume = new Intent("intent.intentfilter.INTENT_VOLUME_CHANGE");
			volume.putExtra("volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			sendBroadcast(volume);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_floating_main;
	}
}
