/*
 * Checks the launch path. PopupSplashActivity reads a per-package config from a StubServer serving
 * a temporary folder. It then opens the host activity that the config's isEnablePlayer value
 * selects, possibly with a promotion screen as well, and registers the device once. Each test
 * writes its own config.json into the folder, copied from stubs/data with mode and versionApp
 * replaced. start() runs the splash screen until it finishes and collects the screens it opened.
 */
package com.callevex.popup.tube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;
import unnamed.SessionPreferences;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Name of the system property holding the config address; StartApp sets the same property.
	 */
	static final String CONFIG_CONSTANT = "jKA6lxdINj0cmbE8ifF9qvcn7gIP0MLNzBOJzHzkaXLP1hFYsEbhqAUHUI9yZf73hhOglU2nxh3pvJXQM3nTdA==";

	/**
	 * Each test gets a fresh, empty folder, so a test that never calls writeConfig finds no
	 * config.json.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StubServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// An installed app is signed: the host's part.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] {new Signature("0a0b0c")};
		// The server serves the temporary folder on port 80, matching the config address, which
		// names no port.
		server = new StubServer(folder.getRoot(), 80);
		server.start();
		System.setProperty(CONFIG_CONSTANT, "http://127.0.0.1/config/");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Takes the shipped entry for this package and overrides isEnablePlayer and versionApp. The
	 * written file holds only this package's key, so any other entries of the shipped file are
	 * dropped.
	 */
	private void writeConfig(int mode, String version) throws Exception {
		JSONObject shipped = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/config.json").toPath())));
		JSONObject config = shipped.getJSONObject(context.getPackageName());
		// versionApp is a semicolon-separated string, for example "4;com.example.other;Other;More
		// text;…". The promotion test shows the package in the store link and the next two fields
		// as the promotion's title and text.
		config.put("isEnablePlayer", mode).put("versionApp", version);
		Files.write(new File(folder.getRoot(), "config.json").toPath(),
				new JSONObject().put(context.getPackageName(), config).toString().getBytes());
	}

	/** Starts the launcher and returns the screens it opened once it has finished. */
	private List<Intent> start() throws Exception {
		PopupSplashActivity splash = Robolectric.buildActivity(PopupSplashActivity.class).setup().get();
		// Waits at most 400 rounds of 25 ms, about 10 seconds, idling the main looper each round
		// so the splash screen's posted work runs.
		for (int i = 0; i < 400 && !splash.isFinishing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(splash.isFinishing());
		List<Intent> started = new ArrayList<Intent>();
		// getNextStartedActivity removes the intent it returns. Each one is inserted at the front,
		// so the list is the reverse of the order they were handed out. The promotion test relies
		// on this order: promotion at 0, host at 1.
		for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
			started.add(0, next);
		}
		return started;
	}

	private static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void startOpensTheHostThatTheConfigNames() throws Exception {
		// The list position equals the isEnablePlayer mode: 0 opens MainActivity, 1
		// PopupMainStreamActivity, 2 PopupFloatingMainActivity.
		List<Class<? extends Activity>> hosts = Arrays.asList(MainActivity.class, PopupMainStreamActivity.class, PopupFloatingMainActivity.class);
		for (int mode = 0; mode < hosts.size(); mode++) {
			// With this versionApp the test expects no promotion, so exactly one screen opens per
			// start.
			writeConfig(mode, "0;none;;;");
			List<Intent> started = start();
			assertEquals(1, started.size());
			assertEquals(hosts.get(mode).getName(), target(started.get(0)));
			assertEquals(mode, SessionPreferences.getEnablePlayer(context));
			// Each host must also build on its own and hold R.id.root in its layout.
			assertTrue(Robolectric.buildActivity(hosts.get(mode)).setup().get().findViewById(R.id.root) != null);
		}
		// The stored key is checked as part of the comma-joined pair of configured keys; which of
		// the two is chosen is not fixed.
		assertTrue("stub-key-1,stub-key-2".contains(SessionPreferences.getYoutubeApiKey(context)));
	}

	@Test
	public void promotionShowsForEachNewVersionOnly() throws Exception {
		writeConfig(0, "3;com.example.promoted;Promoted;Its text;http://127.0.0.1/thumbs/promo.png");
		List<Intent> started = start();
		assertEquals(PopupMarketingActivity.class.getName(), target(started.get(0)));
		assertEquals(MainActivity.class.getName(), target(started.get(1)));
		// A second start with the same version opens only the host, so the promotion shows once
		// per version.
		assertEquals(1, start().size());

		// A new version number with a different package brings the promotion back.
		writeConfig(0, "4;com.example.other;Other;More text;http://127.0.0.1/thumbs/promo.png");
		assertEquals(PopupMarketingActivity.class.getName(), target(start().get(0)));

		// The promotion screen is built with no intent, yet it shows the second config's title and
		// text, so it takes them from what the splash screen stored.
		PopupMarketingActivity marketing = Robolectric.buildActivity(PopupMarketingActivity.class).setup().get();
		assertEquals("Other", ((TextView) marketing.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("More text", ((TextView) marketing.findViewById(R.id.tvDescription)).getText().toString());
		// Install opens the store page for the promoted package as an ACTION_VIEW intent and
		// finishes the promotion screen.
		marketing.findViewById(R.id.btnInstall).performClick();
		Intent store = shadowOf(marketing).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.other", store.getDataString());
		assertTrue(marketing.isFinishing());
	}

	@Test
	public void deviceRegistersOnceAndIsStored() throws Exception {
		writeConfig(0, "0;none;;;");
		start();
		// Registration runs in the background. The loop waits up to about 10 seconds for the first
		// request, then 200 ms more so that a duplicate request would show.
		for (int i = 0; i < 400 && server.registrations.isEmpty(); i++) {
			Thread.sleep(25);
		}
		Thread.sleep(200);
		assertEquals(1, server.registrations.size());
		assertEquals(context.getPackageName(), server.registrations.get(0).get("packageName"));
		// Success is recorded in the StDevice preferences under RegStatus.
		assertEquals("isregied", context.getSharedPreferences("StDevice", Context.MODE_PRIVATE).getString("RegStatus", ""));
		// The second start must not send another registration request.
		start();
		Thread.sleep(300);
		assertEquals(1, server.registrations.size());
	}

	@Test
	public void missingOrUnreachableConfigStillOpensTheDefaultHost() throws Exception {
		// With no config.json in the fresh folder, the default MainActivity opens and no
		// version_app is stored.
		List<Intent> started = start();
		assertEquals(MainActivity.class.getName(), target(started.get(0)));
		assertNull(context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("version_app", null));
		// With the server stopped, the config request fails outright, and the default host still
		// opens.
		server.stop();
		assertEquals(MainActivity.class.getName(), target(start().get(0)));
	}
}
