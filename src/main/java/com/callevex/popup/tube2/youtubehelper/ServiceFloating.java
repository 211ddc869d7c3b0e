/*
 * Keeps one overlay image on screen for the service's lifetime and drives its visibility and
 * selection only from broadcasts. onCreate adds the window hidden and only then registers the
 * receiver, so deleteView already exists when an action arrives. onDestroy undoes both steps.
 */
package com.callevex.popup.tube2.youtubehelper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.callevex.popup.tube2.R;

/**
 * The close target at the bottom of the screen while the mini player is dragged: shown on
 * "show.delete.fl", hidden on "hidden.delete.fl", and selected while the player is over it
 * ("move.to.fl" / "remove.to.fl"). ServicePlayerFloating2 sends these and closes itself when it
 * is released there.
 */
public class ServiceFloating extends Service {

	private WindowManager windowManager;
	private ImageView deleteView;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("intent.intentfilter.show.delete.fl".equals(action)) {
				// Showing clears any selection left from an earlier drag, so the target starts
				// unhighlighted.
				deleteView.setSelected(false);
				deleteView.setVisibility(View.VISIBLE);
			} else if ("intent.intentfilter.hidden.delete.fl".equals(action)) {
				deleteView.setVisibility(View.GONE);
			} else if ("intent.intentfilter.move.to.fl".equals(action)) {
				deleteView.setSelected(true);
			} else if ("intent.intentfilter.remove.to.fl".equals(action)) {
				deleteView.setSelected(false);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, not bound; binding yields no interface.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		deleteView = new ImageView(this);
		deleteView.setImageResource(R.drawable.floating_delete_selector);
		deleteView.setVisibility(View.GONE);
		// TYPE_PHONE draws over other apps. Not focusable and not touchable lets key and touch
		// input pass to the windows beneath, so the target never catches the drag itself.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		// Pinned to the bottom centre of the screen, whatever size the image takes.
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		windowManager.addView(deleteView, params);

		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.intentfilter.show.delete.fl");
		filter.addAction("intent.intentfilter.hidden.delete.fl");
		filter.addAction("intent.intentfilter.move.to.fl");
		filter.addAction("intent.intentfilter.remove.to.fl");
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes both steps of onCreate; without removeView the overlay window would outlive the
		// service.
		unregisterReceiver(receiver);
		windowManager.removeView(deleteView);
	}
}
