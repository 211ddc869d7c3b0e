/*
 * Blocking HTTP helpers that return a response body as a String, each with its own failure value.
 * fetchText uses HttpURLConnection with 20-second timeouts and returns null unless the status is
 * 200. postForm sends an optional URL-encoded form and returns "" on any failure. httpGet decodes
 * with the charset named in the Content-Type header and also returns "" on failure. They block
 * until the server answers, and Android throws if network calls run on the main thread.
 */
package unnamed;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpUtils {

    public static String fetchText(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The connect limit and the limit on each read wait are both 20 seconds, so a stalled
            // server ends in an exception rather than blocking forever.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies one byte at a time, then decodes with the platform default charset rather
                // than any charset the response declares.
                for (int b; (b = is.read()) != -1; ) {
                    baos.write(b);
                }
                return new String(baos.toByteArray());
            }
        } catch (Exception ex) {
            // An exception or any status other than 200 ends with null, and finally still
            // disconnects.
            Logger.logError(ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    public static String postForm(String url, List<NameValuePair> nameValuePairs) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        String res = "";
        try {
            // A null or empty list sends the POST with no body.
            if (nameValuePairs != null && !nameValuePairs.isEmpty())
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            res = readStream(is);
            is.close();
        } catch (Exception e) {
            // Connect and read failures both yield "", the same as an empty body, so callers
            // cannot tell them apart.
            res = "";
        }
        return res;
    }

    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "UTF-8"));
            String line = null;
            // A newline goes after every line, including the last, so a body "a\r\nb" comes back
            // as "a\nb\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static String httpGet(String url) {
        HttpParams mHttpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mHttpParams, HTTP.UTF_8);
        // Stops the client from sending an Expect: 100-continue header and then waiting for the
        // server's interim reply.
        mHttpParams.setBooleanParameter("http.protocol.expect-continue", false);
        // setup client
        HttpClient httpclient = new DefaultHttpClient(mHttpParams);
        HttpGet httpGet = new HttpGet(url);
        String str = "";
        try {
            HttpResponse response = httpclient.execute(httpGet);
            str = readResponseBody(response);
        } catch (Exception e) {
        }
        return str;
    }

    private static final String readResponseBody(HttpResponse response)
            throws Exception {
        String charset = getCharset(response.getEntity());
        InputStream input = response.getEntity().getContent();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, charset));
        StringBuilder sb = new StringBuilder();
        // Unlike readStream, this joins lines with no separator.
        for (String line = null; (line = reader.readLine()) != null; ) {
            sb.append(line);
        }
        input.close();
        return sb.toString();
    }

    private static String getCharset(HttpEntity entity) throws ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        String charset = null;
        if (entity.getContentType() != null) {
            // Only the first element of the Content-Type header is checked. For "text/html;
            // charset=ISO-8859-1" this yields "ISO-8859-1".
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        // A missing header, a missing charset parameter and an empty value all fall back to UTF-8.
        if (TextUtils.isEmpty(charset)) {
            charset = HTTP.UTF_8;
        }
        return charset;
    }
}
