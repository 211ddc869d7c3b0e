package com.callevex.popup.tube2.youtubehelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the user leaves the app with the Home or Recents key
 * (onHardwareResume), or when the system closes its dialogs for another reason (onHardwareIdle).
 */
public class HardwareReceiver {

	public interface Listener {
		void onHardwareIdle();

		void onHardwareResume();
	}

	private Context context;
	private Listener listener;
	private boolean registered = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (listener == null) {
				return;
			}
			String reason = intent.getStringExtra("reason");
			if ("homekey".equals(reason) || "recentapps".equals(reason)) {
				listener.onHardwareResume();
			} else {
				listener.onHardwareIdle();
			}
		}
	};

	public HardwareReceiver(Context context) {
		this.context = context;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void register() {
		if (!registered) {
			context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			registered = true;
		}
	}

	public void stop() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}
}
