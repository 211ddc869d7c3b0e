/*
 * Registers the device once with a remote push server and remembers success in the private
 * "StDevice" preferences. registerDevice loads those preferences into a static field. If no status
 * is stored yet, it starts a thread that posts a form. When the server answers with StatusCode 1,
 * that thread saves registeredFlag as the status, so later calls skip the request. getRegStatus
 * and saveRegStatus read the static field, so registerDevice must run first.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GcmRegistration {

	private static SharedPreferences prefs;
	/**
	 * Sent as the registrationGcmId form value and also saved as the status once the server
	 * accepts it.
	 */
	private static String registeredFlag = "isregied";

	public static void registerDevice(final Context context) {
		// Assigned before the thread starts, so Thread.start makes the value visible to the
		// background thread.
		prefs = context.getSharedPreferences("StDevice", Context.MODE_PRIVATE);
		// Any non-empty stored status, such as the saved registeredFlag, means registration
		// already succeeded, and no request is sent.
		if(TextUtils.isEmpty(getRegStatus(context))) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Failures are only printed, including network errors and a JSON reply without
					// StatusCode. Nothing is saved, so the next registerDevice call tries again.
					try {
						if (!TextUtils.isEmpty(registeredFlag)) {
							if (sendRegistration(registeredFlag, context)) {
								saveRegStatus(registeredFlag, context);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	private static boolean sendRegistration(String aregisteredFlag, Context cont)
			throws Exception {
		boolean flag = true;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("http://push-server.example/s8/api/Services/GCM/json/GCMPost");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("deviceId", "myid"));
		nameValuePairs.add(new BasicNameValuePair("registrationGcmId",
				registeredFlag));
		nameValuePairs.add(new BasicNameValuePair("packageName", cont
				.getPackageName()));
		nameValuePairs.add(new BasicNameValuePair("gMail", "user@mail.example"));
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpClient.execute(httpPost);
		String res = readResponse(response);

		// Success needs a non-empty body that parses as a JSON object whose StatusCode is exactly
		// 1. An empty body returns false, and a body that is not JSON throws.
		if (!TextUtils.isEmpty(res)) {
			JSONObject json = new JSONObject(res);
			if (json.getInt("StatusCode") != 1) {
				flag = false;
			}
		} else {
			flag = false;
		}
		return flag;
	}

	private static final String readResponse(HttpResponse response)
			throws Exception {
		InputStream input = response.getEntity().getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		StringBuilder sb = new StringBuilder();
		// Lines are joined with no separator and decoded with the platform default charset.
		for (String line = null; (line = reader.readLine()) != null;) {
			sb.append(line);
		}
		input.close();
		return sb.toString();
	}

	public static String getRegStatus(final Context cont) {
		// Returns "" when nothing has been stored, so callers can test the result with isEmpty.
		String status = prefs.getString("RegStatus", "");
		if (TextUtils.isEmpty(status)) {
			status = "";
		}
		return status;
	}

	public static void saveRegStatus(String status, final Context cont) {
		prefs.edit().putString("RegStatus", status).commit();
	}

}
