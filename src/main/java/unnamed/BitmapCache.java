package unnamed;

import android.graphics.Bitmap;

/**
 * Store of bitmaps keyed by string. NO_CACHE always misses: getBitmap returns null and both sizes
 * are 0, so callers must handle null lookups.
 */
public interface BitmapCache {

    /**
     * A cache which does, in fact, not cache anything.
     */
    public static final BitmapCache NO_CACHE = new BitmapCache() {


        @Override
        public Bitmap getBitmap(String key) {
            return null;
        }

        // Puts are dropped, so a later get for the same key still returns null.
        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            // Discard bitmap
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public int maxSize() {
            return 0;
        }
    };

    /**
     * Retrieves the Bitmap for the given key.
     */
     Bitmap getBitmap(String key);

    /**
     * Adds a Bitmap to the cache.
     */
    void putBitmap(String key, Bitmap bitmap);

    /**
     * Returns the current size of the cache.
     */
     int size();

    /**
     * Returns the maximum size that the cache can hold.
     */
     int maxSize();

}
