package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class ContentRequestHandler extends RequestHandler {
    final Context context;

    ContentRequestHandler(Context context) {
        this.context = context;
    }

    @Override public boolean canHandleRequest(Request data) {
        return ContentResolver.SCHEME_CONTENT.equals(data.uri.getScheme());
    }

    /**
     * The network policy is not used here.
     */
    @Override public RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
        return new RequestHandler.Result(openStream(data), ImageLoader2.LoadedFrom.DISK);
    }

    /**
     * Throws FileNotFoundException when the resolver cannot open the URI, and load passes it on as
     * an IOException.
     */
    InputStream openStream(Request data) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = data.uri;
        return contentResolver.openInputStream(uri);
    }
}
