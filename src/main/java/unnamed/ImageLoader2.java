/*
 * Keeps one shared instance, built on the first call to with from the application context; later
 * calls return it whatever context they pass. load parses the URL into a Uri (null stays null) for
 * a new Request bound to this instance, and loaderFor creates or reuses the ImageLoader kept for a
 * placeholder resource id.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import java.lang.ref.ReferenceQueue;

/**
 * The image library's entry: with(context).load(url).placeholder(id).error(id).into(view). The
 * loading hands on to ImageLoader, one per placeholder.
 */
public class ImageLoader2 {

	public enum LoadedFrom {
		MEMORY, DISK, NETWORK
	}

	public enum Priority {
		LOW, NORMAL, HIGH
	}

	private static ImageLoader2 singleton;

	final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();
	private final Context context;
	private final SparseArray<ImageLoader> loaders = new SparseArray<ImageLoader>();

	private ImageLoader2(Context context) {
		this.context = context;
	}

	public static synchronized ImageLoader2 with(Context context) {
		if (singleton == null) {
			singleton = new ImageLoader2(context.getApplicationContext());
		}
		return singleton;
	}

	public Request load(String url) {
		return new Request(this, url == null ? null : Uri.parse(url));
	}

	/**
	 * Synchronized so that two requests with the same placeholder cannot each create and store a
	 * loader of their own.
	 */
	synchronized ImageLoader loaderFor(int placeholderRes) {
		ImageLoader loader = loaders.get(placeholderRes);
		if (loader == null) {
			loader = new ImageLoader(context, placeholderRes);
			loaders.put(placeholderRes, loader);
		}
		return loader;
	}
}
