package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.callevex.popup.tube2.entity.PopupVideoYoutube;

/**
 * Stream addresses of a video.
 */
public class VideoUtils {

	/**
	 * Looks the video's stream addresses up (YoutubeStreams, keyed by the config's stream-map
	 * name) and writes them onto it: getMimeType() the HD address, getStreamUrl() the SD one. True
	 * when at least one was found. Blocking: call it off the main thread.
	 */
	public static boolean hasStreamUrls(Context context, PopupVideoYoutube video) {
		YoutubeStreams.resolveStreamUrls(context, video, SessionPreferences.getKeyYoutube(context));
		return !TextUtils.isEmpty(video.getMimeType()) || !TextUtils.isEmpty(video.getStreamUrl());
	}
}
