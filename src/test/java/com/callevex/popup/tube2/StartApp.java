/*
 * Runs the whole app under Robolectric, starting from PopupSplashActivity. A StubServer serves
 * stubs/data, and system properties send every remote address the app reads to 127.0.0.1. The
 * splash screen runs until it finishes. Then each activity it started is built and set up in turn;
 * a HostActivity among them is also made to search and to open a popular entry. A settle pause
 * follows each step so background loads reach the views. After each screen, print walks its view
 * tree depth-first and writes its visible texts to standard output.
 */
package com.callevex.popup.tube2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.StreamApi;
import stubs.StubServer;
import unnamed.VideoLoader;
import unnamed.YoutubeDataTest;

/**
 * Not a test: starts the app the way Android does, from its launcher activity, with the stand-ins
 * of stubs/ running, and prints what each screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(new File("stubs/data"), 80);
		server.start();
		// The settings that point the app at the stand-ins (README, Settings).
		System.setProperty(StartTest.CONFIG_CONSTANT, "http://127.0.0.1/config/");
		System.setProperty(YoutubeDataTest.SUGGEST_CONSTANT, "http://127.0.0.1/complete/search?client=youtube&ds=yt&q=%s");
		System.setProperty(VideoLoader.API_BASE_PROPERTY, "http://127.0.0.1/youtube/v3");
		System.setProperty(StreamApi.WATCH_PAGE, "http://127.0.0.1/watch?v=%s");
		System.setProperty(StreamApi.DECODE, "http://127.0.0.1/stream/decode");
		System.setProperty(StreamApi.DECODE_INFO, "http://127.0.0.1/stream/decode_info");
		System.setProperty("oauth.auth.url", "http://127.0.0.1/o/oauth2/auth");
		System.setProperty("oauth.token.url", "http://127.0.0.1/o/oauth2/token");
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Sets the signatures the package manager reports for this app, the same way
		// StartTest.setUp does.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
				new Signature[] {new Signature("0a0b0c")};
		// setup() runs the activity through create, start, resume and visible, so the splash
		// screen's start logic begins here.
		Activity screen = Robolectric.buildActivity(PopupSplashActivity.class).setup().get();
		print(screen);
		// Waits with no bound until the splash calls finish; each settle round lasts about a
		// second.
		while (!screen.isFinishing()) {
			settle();
		}
		// getNextStartedActivity removes each intent it returns, so the loop ends once all are
		// taken. Only activities the splash itself started are visited, not those the opened
		// screens start.
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
			// The intent's component names the class; it is loaded and narrowed to an Activity
			// subtype so buildActivity can create it with this intent as its launch intent.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity opened = Robolectric.buildActivity(type, next).setup().get();
			settle();
			print(opened);
			if (opened instanceof HostActivity) {
				HostActivity host = (HostActivity) opened;
				// search and openPopular are called on the host instance directly, not through its
				// views.
				host.search("guitar");
				settle();
				print(host);
				host.openPopular(0);
				settle();
				print(host);
			}
		}
		server.stop();
	}

	/** Lets the app's background loads finish and the screen draw them. */
	static void settle() throws InterruptedException {
		// Twenty rounds of a 50 ms sleep and a main-looper idle, about one second in all: the
		// sleep lets worker threads finish, and the idle runs what they posted to the main thread.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView(), "  ");
	}

	static void print(View view, String indent) {
		// A hidden view hides its whole subtree, so the walk stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView with text is printed as a leaf. An empty one falls through, and since it is
		// no ViewGroup it is printed by id if it has one.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			// Children keep the parent's indent, so the output is flat rather than nested.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		} else if (!(view instanceof ViewGroup) && view.getId() != View.NO_ID) {
			// Other leaves appear only when they have an id, shown as its resource entry name.
			System.out.println(indent + view.getClass().getSimpleName() + " #" + view.getResources().getResourceEntryName(view.getId()));
		}
	}
}
