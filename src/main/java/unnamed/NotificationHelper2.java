/*
 * Posts one ongoing playback-control notification for a video, always under the static id 1, so
 * each post replaces the last one from any instance. Each showNotification call gets a number from
 * a shared counter. The background thread it starts posts only if that number is still the latest
 * when its image is ready. The four buttons send broadcasts with the actions back, next, pause and
 * close, and tapping the body opens PopupFloatingMainActivity.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.callevex.popup.tube2.PopupFloatingMainActivity;
import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

@SuppressLint("NewApi")
public class NotificationHelper2 {
	private Context context;
	private NotificationManager notificationManager;
	/**
	 * Static, so every instance posts and cancels the same notification, and instances replace one
	 * another's.
	 */
	private static int notificationId = 1;
	private Bitmap thumbnail;
	// Counts the calls to show and cancel, so a download that ends late posts nothing over a later call.
	private int calls = 0;

	/**
	 * Set true by showNotification, and nothing in this class sets it back to false.
	 */
	public static boolean isRunning = false;

	/**
	 * Holds the application context, so a helper kept longer than an Activity does not keep that
	 * Activity alive. The launcher bitmap is decoded from the caller's resources.
	 */
	public NotificationHelper2(Context context) {
		this.context = context.getApplicationContext();
		this.notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.thumbnail = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);
	}

	/**
	 * The thumbnail is downloaded from the URL in video.getDescription() on a new thread, falling
	 * back to the launcher icon. The notification is built and posted from that thread as well,
	 * unless a later call came meanwhile. Jelly Bean and later get custom collapsed and expanded
	 * views; earlier versions get action buttons.
	 */
	public synchronized void showNotification(final PopupVideoYoutube video, final boolean isPlaying, final boolean isError) {
		// Set before the thread starts, so it is true even when this call's notification is never
		// posted.
		isRunning = true;
		// Taken under the lock. Two quick calls get call 1 and call 2, and the first thread,
		// finding calls at 2, returns without posting.
		final int call = ++calls;
        new Thread(new Runnable() {
            @Override
            public void run() {
            	// The download blocks, which is why it runs on this thread and not on the
            	// caller's.
            	Bitmap thumbnail = ImageDownloader.downloadBitmap(video.getDescription());
        		if (thumbnail == null) {
        			thumbnail = BitmapFactory.decodeResource(
        					context.getResources(), R.drawable.ic_launcher);
        		}
        		// The check and the post hold the same lock as cancelNotification. A cancel
        		// therefore lands either before the check, so nothing is posted, or after notify,
        		// so it removes the posted notification.
        		synchronized (NotificationHelper2.this) {
        			if (call != calls) {
        				return;
        			}
        			// The bigContentView field used by the expanded builder exists only from API
        			// 16 on.
        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        				buildExpandedNotification(video, thumbnail, isPlaying, isError);
        			} else {
        				buildCompactNotification(video, thumbnail, isPlaying);
        			}
        		}
            }
        }).start();
	}

	/**
	 * Runs on showNotification's thread while that thread holds the lock, and posts at once under
	 * notificationId.
	 */
	@SuppressLint("NewApi")
	public void buildExpandedNotification(final PopupVideoYoutube video,
			Bitmap icon, boolean isPlaying, boolean isError) {

		Intent notificationIntent = new Intent(context,
				PopupFloatingMainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 100,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(
				context);
		compatBuilder.setSmallIcon(R.drawable.ic_launcher);
		compatBuilder.setTicker(video.getTitle());
		compatBuilder.setContentTitle(video.getTitle());
		compatBuilder.setContentIntent(contentIntent);
		// With auto-cancel off, tapping the body leaves the notification in place.
		compatBuilder.setAutoCancel(false);
		compatBuilder.setContentIntent(contentIntent);
		// Maximum priority ranks it above other notifications in the shade.
		compatBuilder.setPriority(Notification.PRIORITY_MAX);

		Intent back = new Intent("action.notification.back");
		Intent next = new Intent("action.notification.next");
		Intent pause = new Intent("action.notification.pause");
		Intent close = new Intent("action.notification.close");

		// Each button gets its own request code. FLAG_UPDATE_CURRENT reuses a matching
		// PendingIntent and refreshes its extras instead of creating another.
		PendingIntent backpIntent = PendingIntent.getBroadcast(context, 1,
				back, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pausepIntent = PendingIntent.getBroadcast(context, 2,
				pause, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent nextpIntent = PendingIntent.getBroadcast(context, 3,
				next, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent closepIntent = PendingIntent.getBroadcast(context, 4,
				close, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews smallView = new RemoteViews(context.getPackageName(),
				R.layout.notification);
		if (icon != null)
			smallView.setImageViewBitmap(R.id.thumb, icon);
		// On error the collapsed view shows the oops string instead of the title, while the
		// expanded view below still shows the title.
		smallView
				.setTextViewText(
						R.id.tvTitle,
						!isError ? video.getTitle() : context.getResources()
								.getString(R.string.oops_message));
		smallView.setOnClickPendingIntent(R.id.btnClose, closepIntent);

		Notification notification = compatBuilder.build();
		// The custom views are set on the built Notification and replace the builder's standard
		// collapsed layout.
		notification.contentView = smallView;
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification_layout);
		if (icon != null)
			contentView.setImageViewBitmap(R.id.thumb, icon);

		contentView.setTextViewText(R.id.song_name, video.getTitle());
		// The button shows the pause image while playing and the play image otherwise. It sends
		// the same pause broadcast in both cases.
		contentView.setImageViewResource(R.id.pb_play,
				isPlaying ? R.drawable.pb_pause_selector
						: R.drawable.pb_play_selector);
		contentView.setOnClickPendingIntent(R.id.pb_back, backpIntent);
		contentView.setOnClickPendingIntent(R.id.pb_next, nextpIntent);
		contentView.setOnClickPendingIntent(R.id.pb_play, pausepIntent);
		contentView.setOnClickPendingIntent(R.id.pb_close, closepIntent);

		notification.bigContentView = contentView;
		// The ongoing flag keeps a swipe from clearing it, so cancelNotification is how this class
		// removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Used below Jelly Bean. It shows a standard layout with the thumbnail as the large icon and
	 * four icon-only actions, added in the order back, play or pause, next and close.
	 */
	public void buildCompactNotification(PopupVideoYoutube video,
			Bitmap thumbnail, boolean isPlaying) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(video.getTitle()).setLargeIcon(thumbnail);
		builder.setPriority(Notification.PRIORITY_MAX);

		
		Intent notificationIntent = new Intent(context,
				PopupFloatingMainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 100,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The play or pause icon follows isPlaying, as in the expanded layout.
		int resId = isPlaying ? R.drawable.pb_pause_selector
				: R.drawable.pb_play_selector;

		Intent back = new Intent("action.notification.back");
		Intent next = new Intent("action.notification.next");
		Intent pause = new Intent("action.notification.pause");
		Intent close = new Intent("action.notification.close");

		PendingIntent backpIntent = PendingIntent.getBroadcast(context, 1,
				back, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pausepIntent = PendingIntent.getBroadcast(context, 3,
				pause, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent nextpIntent = PendingIntent.getBroadcast(context, 2,
				next, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent closepIntent = PendingIntent.getBroadcast(context, 4,
				close, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.addAction(R.drawable.pb_next_selector, "", backpIntent);
		builder.addAction(resId, "", pausepIntent);
		builder.addAction(R.drawable.pb_next_selector, "", nextpIntent);
		builder.addAction(R.drawable.abc_ic_clear_mtrl_alpha, "",
				closepIntent);
		builder.setContentIntent(contentIntent);
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Raising the counter makes every thread still downloading for an earlier showNotification
	 * skip its post. cancel then removes whatever is already showing.
	 */
	public synchronized void cancelNotification() {
		calls++;
		notificationManager.cancel(notificationId);
	}
}
