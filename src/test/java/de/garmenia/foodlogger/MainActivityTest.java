package de.garmenia.foodlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// Starts the app; like open, it lets the screen finish loading, so no task outlives a test.
	static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForTasks();
		return activity;
	}

	// Runs the main looper until no progress dialog of a background task is showing (~20 s at most).
	static void waitForTasks() {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (!(latest instanceof ProgressDialog && latest.isShowing())) return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// Runs the main looper until the condition holds (~10 s at most).
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	static Fragment open(MainActivity activity, int position) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
		shadowOf(drawer).performItemClick(position);
		waitForTasks();
		assertTrue(drawer.isItemChecked(position));
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static Fragment open(MainActivity activity, String title) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
		for (int i = 0; i < drawer.getCount(); i++) {
			if (drawer.getItemAtPosition(i).equals(title)) return open(activity, i);
		}
		throw new AssertionError("no drawer entry " + title);
	}

	@Test
	public void eachDrawerEntryOpensItsScreenAndTheTitleStaysAcrossRecreation() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Class<?>[] screens = { Fragment_Diary.class, FoodSearchFragment.class, FavoritesFragment.class, ListsFragment.class, Fragment_Weekly_Report.class, WeightFragment.class, ActivitiesFragment.class, ProfileFragment.class, SetupFragment.class, ManualFragment.class, InfoFragment.class };
		assertEquals(screens.length, ((ListView) activity.findViewById(R.id.left_drawer_list)).getCount());
		assertTrue(screens[0].isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
		for (int i = screens.length - 1; i >= 0; i--) {
			assertTrue(screens[i].isInstance(open(activity, i)));
		}
		open(activity, screens.length - 1);
		assertEquals(activity.getString(R.string.screen_info), controller.recreate().get().getTitle().toString());
	}

	@Test
	public void infoShowsVersionAndWhatsNew() {
		RuntimeEnvironment.getApplication().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0)
				.edit().putString("version_num", "1.0").commit();
		MainActivity activity = start();
		open(activity, activity.getString(R.string.screen_info));
		assertEquals("1.0", ((TextView) activity.findViewById(R.id.info_version_num)).getText().toString());
		activity.findViewById(R.id.was_ist_neu_button).performClick();
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_up_html_title);
		assertEquals(activity.getString(R.string.was_ist_neu_text_titel), title.getText().toString());
	}

	@Test
	public void manualLoadsItsPage() {
		MainActivity activity = start();
		open(activity, activity.getString(R.string.screen_manual));
		WebView web = (WebView) activity.findViewById(R.id.webView);
		assertEquals("http://docs.example/handbuch/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void apiKeyWithControlCharactersReachesTheServer() throws Exception {
		final AtomicReference<String> query = new AtomicReference<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			query.set(exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0)
				.edit().putString("use_https", "0").commit();
		try {
			HttpGetClient client = new HttpGetClient();
			client.requestGet("//127.0.0.1:" + server.getAddress().getPort() + "/t.xml?apikey=a\nb\u0001c",
					RuntimeEnvironment.getApplication());
			assertEquals(200, client.responseCode);
			assertEquals("apikey=a\nb\u0001c&enableutf8=1", query.get());
		} finally {
			server.stop(0);
		}
	}
}
