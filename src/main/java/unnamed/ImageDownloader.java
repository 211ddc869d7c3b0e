/*
 * Downloads an image over HTTP with the Apache client and decodes it into a Bitmap, returning null
 * when the request, the read or the decode fails.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader {

    public static final Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.PNG;

    public static Bitmap downloadBitmap(String imageUrl) {
        Bitmap bitmap = null;

        try {
            URL url = new URL(imageUrl);

            HttpGet getRequest = new HttpGet(url.toURI());

            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(getRequest);

            HttpEntity entity = response.getEntity();
            // When the entity is not repeatable, BufferedHttpEntity first reads the whole body
            // into memory, so decoding works from a buffered copy.
            BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
            InputStream inputStream = bufferedEntity.getContent();

            // decodeStream also returns null for bytes it cannot decode, so a null result covers
            // both errors and non-image responses.
            bitmap = BitmapFactory.decodeStream(inputStream);

        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;

    }

}
