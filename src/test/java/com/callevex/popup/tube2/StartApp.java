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

import stubs.StubServer;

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
		System.setProperty(StartTest.CONFIG_CONSTANT, "http://127.0.0.1/config/");
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
				new Signature[] {new Signature("0a0b0c")};
		Activity screen = Robolectric.buildActivity(PopupSplashActivity.class).setup().get();
		print(screen);
		while (!screen.isFinishing()) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity opened = Robolectric.buildActivity(type, next).setup().get();
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			print(opened);
		}
		server.stop();
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView(), "  ");
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		} else if (!(view instanceof ViewGroup) && view.getId() != View.NO_ID) {
			System.out.println(indent + view.getClass().getSimpleName() + " #" + view.getResources().getResourceEntryName(view.getId()));
		}
	}
}
