package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Caches a played video as baseDirectory + videoId + ".mp4", one video at a time, from its SD
 * stream (the HD one when it has none). It broadcasts "action.show.start.caching" when it starts,
 * "action.update.download.status" (int "percent") as it goes, and at the end
 * "action.download.complete" and "action.download.done.hehe" ("SONG_TO_UPDATE_DOWNLOAD": the video
 * id), on which the player marks the stored video as cached. The file is written under a temporary
 * name and renamed once whole, so a stopped download leaves no file.
 */
public class VideoDownloader implements DownloadPaths {

	private static VideoDownloader instance;

	private Context context;
	private volatile boolean running;
	private volatile String videoId;
	private volatile int progress;

	private VideoDownloader(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized VideoDownloader getInstance(Context context) {
		if (instance == null) {
			instance = new VideoDownloader(context);
		}
		return instance;
	}

	/** Starts caching the video unless it is the one being cached; any other download stops. */
	public synchronized void startDownload(final PopupVideoYoutube video) {
		if (running && video.getVideoId().equals(videoId)) {
			return;
		}
		final String url = TextUtils.isEmpty(video.getStreamUrl()) ? video.getMimeType() : video.getStreamUrl();
		if (TextUtils.isEmpty(url)) {
			return;
		}
		running = true;
		videoId = video.getVideoId();
		progress = 0;
		final String id = videoId;
		context.sendBroadcast(new Intent("action.show.start.caching"));
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(id, url);
			}
		}).start();
	}

	private void download(String id, String url) {
		File file = new File(baseDirectory + id + ".mp4");
		File part = new File(baseDirectory + id + ".mp4.part");
		HttpURLConnection conn = null;
		boolean done = false;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				long length = conn.getContentLength();
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				long total = 0;
				int count;
				while (isCurrent(id) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					if (length > 0 && (int) (total * 100 / length) != progress) {
						setProgress(id, (int) (total * 100 / length));
					}
				}
				out.close();
				in.close();
				done = isCurrent(id) && (length <= 0 || total == length) && part.renameTo(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		part.delete();
		synchronized (this) {
			if (!id.equals(videoId)) {
				return;
			}
			running = false;
		}
		if (done) {
			setProgress(id, 100);
			context.sendBroadcast(new Intent("action.download.complete"));
			Intent intent = new Intent("action.download.done.hehe");
			intent.putExtra("SONG_TO_UPDATE_DOWNLOAD", id);
			context.sendBroadcast(intent);
		}
	}

	private synchronized boolean isCurrent(String id) {
		return running && id.equals(videoId);
	}

	private void setProgress(String id, int percent) {
		if (!id.equals(videoId)) {
			return;
		}
		progress = percent;
		Intent intent = new Intent("action.update.download.status");
		intent.putExtra("percent", percent);
		context.sendBroadcast(intent);
	}

	/** false stops the download in progress. */
	public synchronized void setRunning(boolean running) {
		this.running = running;
	}

	/** The video being (or last) cached. */
	public String getVideoId() {
		return videoId;
	}

	/** How much of getVideoId() is cached, 0..100. */
	public int getProgress() {
		return progress;
	}
}
