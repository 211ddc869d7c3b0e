package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppUtils {

	/** 1234567 becomes "1,234,567". */
	public static String formatCount(long count) {
		return String.format(Locale.US, "%,d", count);
	}

	/** Offers the link to the apps that share text. */
	public static void shareLink(Context context, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, link);
		Intent chooser = Intent.createChooser(intent, "Share this video");
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/** Opens the address in the browser. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** Opens a file of the app's assets. */
	public static InputStream openFile(String name, Activity activity) throws IOException {
		return activity.getAssets().open(name);
	}

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
