package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Resolves stream URLs for a video by fetching a page, cutting out the value that follows the
 * quality key, and posting it to a form endpoint that replies with JSON.
 */
public class YoutubeStreams {

    public enum SearchOrder {
        Relevance, Published, ViewCount, Playlists, Channels
    }

    /**
     * Returns the High stream then the Medium one, from the "hd" and "sd" fields. Every exception
     * is caught and printed, so any failed step yields an empty list.
     */
    public static List<VideoStream> fetchVideoQualities(Context ctx, String pageLink, String quality) {
        List<VideoStream> list = new ArrayList<>();
        String loadedTEXT;
        String afterTEXT;
        String beforeText;
        try {

            loadedTEXT = HttpUtils
                    .httpGet(String.format(AesDecryptor.decrypt("1zc/BWxi5w7TeqsbK3Vq/LruBY6tpVCaUmTguxilHZtr4owXaWr30vuGAHuYFJ27"), pageLink));
            String media = "";
            if (loadedTEXT.contains(quality)) {
                // Skips the key plus four more characters, so the value is expected to start that
                // far past the key. For example, a key of length 5 found at index 10 leaves the
                // text from index 19.
                afterTEXT = loadedTEXT.substring(loadedTEXT.indexOf(quality) + (quality.length() + 4));
                // Cuts at the first quote-comma. A match at index 0 is treated like no match, so
                // the whole remainder is posted.
                if (afterTEXT.indexOf("\",") > 0) {
                    beforeText = afterTEXT.substring(0, afterTEXT.indexOf("\","));
                } else {
                    beforeText = afterTEXT;
                }
                final List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("content", beforeText));
                media = HttpUtils.postForm(AesDecryptor.decrypt("/Q4ZL9RrydoWYGAAK1BYxKWA5uENM74Id5Cic1mUl8MbQwcWoEDHuVKIKy1D/ILV9QR6q5dXimeS5+34PEGx7c/XJkGa/gbd7V0RmZYAOyY=")
                        , postParameters);
            } else {
                // When the first page lacks the key, a second page is fetched with the stored
                // prefix. Its value is posted to a different endpoint.
                loadedTEXT = HttpUtils.httpGet(SessionPreferences.getIntertitialId(ctx) + pageLink);
                afterTEXT = loadedTEXT.substring(loadedTEXT.indexOf(quality) + (quality.length() + 4));
                if (afterTEXT.indexOf("\",") > 0) {
                    beforeText = afterTEXT.substring(0, afterTEXT.indexOf("\","));
                } else {
                    beforeText = afterTEXT;
                }
                final List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("content", beforeText));
                media = HttpUtils.postForm(AesDecryptor.decrypt("/Q4ZL9RrydoWYGAAK1BYxKWA5uENM74Id5Cic1mUl8MbQwcWoEDHuVKIKy1D/ILV9QR6q5dXimeS5+34PEGx7fPxCkIcpSBIvz09h/68D4Y=")
                        , postParameters);
            }

            // An empty reply leaves the list empty. A reply missing either key throws from
            // getString and also leaves it empty.
            if (!TextUtils.isEmpty(media)) {
                JSONObject reader = new JSONObject(media);
                String urlhd = reader.getString("hd");
                String url = reader.getString("sd");
                list.add(new VideoStream(Levels.Level.High, urlhd));
                list.add(new VideoStream(Levels.Level.Medium, url));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same lookup as fetchVideoQualities, but the results are written onto the video instead of
     * returned. On any failure the video is left unchanged.
     */
    public static void resolveStreamUrls(Context ctx, PopupVideoYoutube video, String quality) {
        String loadedTEXT;
        String afterTEXT;
        String beforeText;
        try {
            loadedTEXT = HttpUtils.httpGet(
                    String.format(AesDecryptor.decrypt("1zc/BWxi5w7TeqsbK3Vq/LruBY6tpVCaUmTguxilHZtr4owXaWr30vuGAHuYFJ27")
                            , video.getVideoId()));
            String media = "";
            if (loadedTEXT.contains(quality)) {
                afterTEXT = loadedTEXT.substring(loadedTEXT.indexOf(quality) + (quality.length() + 4));
                if (afterTEXT.indexOf("\",") > 0) {
                    beforeText = afterTEXT.substring(0, afterTEXT.indexOf("\","));
                } else {
                    beforeText = afterTEXT;
                }
                final List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("content", beforeText));
                media = HttpUtils.postForm(AesDecryptor.decrypt("/Q4ZL9RrydoWYGAAK1BYxKWA5uENM74Id5Cic1mUl8MbQwcWoEDHuVKIKy1D/ILV9QR6q5dXimeS5+34PEGx7c/XJkGa/gbd7V0RmZYAOyY=")
                        , postParameters);
            } else {
                loadedTEXT = HttpUtils.httpGet(SessionPreferences.getIntertitialId(ctx) + video.getVideoId());
                afterTEXT = loadedTEXT.substring(loadedTEXT.indexOf(quality) + (quality.length() + 4));
                if (afterTEXT.indexOf("\",") > 0) {
                    beforeText = afterTEXT.substring(0, afterTEXT.indexOf("\","));
                } else {
                    beforeText = afterTEXT;
                }
                final List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("content", beforeText));
                media = HttpUtils.postForm(AesDecryptor.decrypt("/Q4ZL9RrydoWYGAAK1BYxKWA5uENM74Id5Cic1mUl8MbQwcWoEDHuVKIKy1D/ILV9QR6q5dXimeS5+34PEGx7fPxCkIcpSBIvz09h/68D4Y=")
                        , postParameters);
            }
            if (!TextUtils.isEmpty(media)) {

                JSONObject reader = new JSONObject(media);
                String urlhd = reader.getString("hd");
                String url = reader.getString("sd");
                // Both keys are read before either setter runs, so a reply missing one key changes
                // nothing on the video.
                video.setMimeType(urlhd);
                video.setStreamUrl(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
