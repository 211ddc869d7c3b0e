package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

class AssetRequestHandler extends RequestHandler {
    private static final int ASSET_PREFIX_LENGTH =
            (ContentResolver.SCHEME_FILE + ":///android_asset/").length();

    private final AssetManager assets;

    public AssetRequestHandler(Context context) {
        this.assets = context.getAssets();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Matches file URIs whose first path segment is android_asset. An empty path is rejected
        // before get(0) is reached.
        Uri uri = data.uri;
        return (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) &&
                !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0)));
    }

    @Override
    public RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
        InputStream inputStream = assets.open(getAssetPath(data));
        return new RequestHandler.Result(inputStream, ImageLoader2.LoadedFrom.DISK);
    }

    static String getAssetPath(Request request) {
        return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
    }
}
