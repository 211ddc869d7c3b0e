package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of image data for one kind of Request address.
 */
abstract class RequestHandler {

	public abstract boolean canHandleRequest(Request data);

	public abstract Result load(Request request, int networkPolicy) throws IOException;

	public static final class Result {
		final InputStream stream;
		final ImageLoader2.LoadedFrom loadedFrom;

		public Result(InputStream stream, ImageLoader2.LoadedFrom loadedFrom) {
			this.stream = stream;
			this.loadedFrom = loadedFrom;
		}
	}
}
