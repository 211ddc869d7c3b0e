package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

/**
 * One image load of ImageLoader2: its address, priority and the images shown while it loads and
 * when there is nothing to load.
 */
public class Request {

	final Uri uri;
	ImageLoader2.Priority priority = ImageLoader2.Priority.NORMAL;
	private final ImageLoader2 loader;
	private int placeholderRes = -1;
	private int errorRes = -1;

	Request(ImageLoader2 loader, Uri uri) {
		this.loader = loader;
		this.uri = uri;
	}

	public Request placeholder(int placeholderRes) {
		this.placeholderRes = placeholderRes;
		return this;
	}

	public Request error(int errorRes) {
		this.errorRes = errorRes;
		return this;
	}

	public void into(ImageView view) {
		if (uri == null || TextUtils.isEmpty(uri.toString())) {
			if (errorRes > 0) {
				view.setImageResource(errorRes);
			}
			return;
		}
		loader.loaderFor(placeholderRes).displayImage(uri.toString(), view, false);
	}
}
