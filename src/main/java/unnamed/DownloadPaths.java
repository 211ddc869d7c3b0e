package unnamed;

import android.os.Environment;

/**
 * Where played videos are cached, as baseDirectory + videoId + ".mp4".
 */
public interface DownloadPaths {

	String baseDirectory = Environment.getExternalStorageDirectory().getPath() + "/PopupPlayer/";
}
