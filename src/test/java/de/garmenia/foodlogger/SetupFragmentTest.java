/*
 * Tests the settings screen of MainActivity under Robolectric, reading back what it writes to the
 * app's preference file. Before each test, openSetup starts the local API server, takes the
 * preference file, starts the activity and opens the settings screen from the drawer; the activity
 * and prefs fields are shared by every helper. Tests click widgets, fill in the dialog that
 * ShadowDialog.getLatestDialog returns, and press OK through pressOk, which also runs the main
 * looper so the click handler takes effect. Login results come in later, so those tests pass a
 * condition to waitFor before asserting.
 */
package de.garmenia.foodlogger;

import static de.garmenia.foodlogger.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {

	/**
	 * A new activity is built for each test in openSetup, so screens and dialogs never carry over
	 * between tests.
	 */
	private MainActivity activity;
	/**
	 * The file the app stores its settings in. Every value is kept as a string, so flags are
	 * compared as "1" or "yes".
	 */
	private SharedPreferences prefs;

	@Before
	public void openSetup() {
		// Runs first so a server is listening before the activity starts and before the login
		// requests are sent. StubServer.start only starts one server per JVM.
		StubServer.start();
		// Same file name as the one StubServer.login writes the credentials into.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		activity = MainActivityTest.start();
		// Every test begins on the settings screen, and openScreen also uses this to come back to
		// it.
		openScreen(R.string.screen_setup);
	}

	/**
	 * Picks the drawer entry by its title string, which is resolved from the resource id.
	 */
	private void openScreen(int title) {
		MainActivityTest.open(activity, activity.getString(title));
	}

	/**
	 * Clicks the login row, fills the dialog that click opened with StubServer.USER and the given
	 * password, and presses OK. The answer comes back later, so callers wait with waitFor.
	 */
	private void login(String password) throws Exception {
		activity.findViewById(R.id.setup_fddb_login).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.log_username)).setText(StubServer.USER);
		((EditText) dialog.findViewById(R.id.log_password)).setText(password);
		// pressOk also idles the main looper, which is what makes the OK handler run.
		pressOk(dialog);
	}

	@Test
	public void loginStoresTheProfileAndShowsTheUser() throws Exception {
		login(StubServer.PASSWORD);
		// The profile is stored only after the server replies, so the test waits for the daily kJ
		// key before reading any values.
		waitFor(() -> prefs.contains("fddb_kj_per_day"));
		// The expected value comes from the server's profile for StubServer.USER.
		assertEquals("8800", prefs.getString("fddb_kj_per_day", ""));
		assertEquals("yes", prefs.getString("fddb_profile_loaded", ""));
		assertEquals(StubServer.USER, ((TextView) activity.findViewById(R.id.drawer_username)).getText().toString());
		// The user name is stored encoded, as StubServer.login writes it with
		// CryptoUtils.encodeBase64, so it is decoded before the comparison.
		assertEquals(StubServer.USER, NutritionPrefs.decodeValue(prefs.getString("automode5", "")));
	}

	@Test
	public void profileWithoutHeightGetsThePlaceholder() throws Exception {
		// This test runs its own TLS Jetty server, and that server answers every path with a
		// profile that has no heightcm element. The keystore path comes from the stub.keystore
		// system property.
		SslContextFactory.Server tls = new SslContextFactory.Server();
		tls.setKeyStorePath(System.getProperty("stub.keystore"));
		tls.setKeyStorePassword("changeit");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server, tls);
		// Listens on loopback only. No port is set, so Jetty picks a free one, which getLocalPort
		// reads back once the server has started.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException {
				// Marks the request as handled so Jetty does not go on and answer 404.
				base.setHandled(true);
				res.getWriter().write("<profile><gender>m</gender><dayofbirth>2</dayofbirth><monthofbirth>3</monthofbirth>"
						+ "<yearofbirth>1980</yearofbirth><dvkj>9000</dvkj></profile>");
			}
		});
		server.start();
		// ApiConfig.profileUrl is static and shared by every test in the JVM, so the old value is
		// kept and restored in finally. Only the profile request goes to this server; the other
		// API URLs stay unchanged.
		String profile = ApiConfig.profileUrl;
		ApiConfig.profileUrl = "//127.0.0.1:" + connector.getLocalPort() + "/profile.xml";
		try {
			login(StubServer.PASSWORD);
			waitFor(() -> prefs.contains("fddb_heightcm"));
			// With no height in the profile, the app fills in 168 and records that fact in
			// fddb_dummy_data.
			assertEquals("168", prefs.getString("fddb_heightcm", ""));
			assertEquals("yes", prefs.getString("fddb_dummy_data", ""));
		} finally {
			ApiConfig.profileUrl = profile;
			server.stop();
		}
	}

	@Test
	public void wrongPasswordShowsTheCredentialsMessage() throws Exception {
		// The API server turns down wrong Basic credentials with 403, which the app shows as its
		// credentials message.
		login("falsch");
		// The error comes in a new dialog, so the test waits until the latest dialog has an
		// html_text view.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.html_text) != null);
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.html_text);
		assertEquals(activity.getString(R.string.dialog_noCredentials_error_22), text.getText().toString());
		// A failed login must not leave a stored profile behind.
		assertFalse(prefs.contains("fddb_kj_per_day"));
	}

	@Test
	public void optionsAreSavedWhenLeavingAndLoadedAgain() {
		((CheckBox) activity.findViewById(R.id.setup_weekly_related_to_days)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.setup_dark_theme_enabled)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.setup_group_by_meal)).setChecked(true);
		// Leaving the screen is what saves the boxes, so the values can only be checked after
		// switching to another screen.
		openScreen(R.string.screen_info);
		assertEquals("1", prefs.getString("weekly_day_related", ""));
		assertEquals("1", prefs.getString("use_dark_theme", ""));
		assertEquals("1", prefs.getString("fddb_group_diary", ""));
		// Leaving the screen keeps the app on https, the HTTP clients' default.
		assertEquals("1", prefs.getString("use_https", ""));
		// Opening the screen again loads the boxes from the preferences.
		openScreen(R.string.screen_setup);
		assertTrue(((CheckBox) activity.findViewById(R.id.setup_weekly_related_to_days)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.setup_dark_theme_enabled)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.setup_use_https)).isChecked());
	}

	// Dialog buttons deliver their click through the main looper.
	private static void pressOk(Dialog dialog) {
		// Handles both AlertDialog classes, since the setup dialogs may use either one; both
		// expose the positive button through getButton.
		if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		else ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The click is only posted, so the looper has to run before its result can be seen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the dialog so the caller can fill in more fields or press OK.
	 */
	private Dialog enterInLatestDialog(int field, String value) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(field)).setText(value);
		return dialog;
	}

	@Test
	public void targetDialogsStoreTheirValues() {
		((CheckBox) activity.findViewById(R.id.setup_use_weight_target)).setChecked(true);
		// Ticking the box opens the value dialog. The comma decimal "72,5" is stored with a point,
		// as "72.5".
		pressOk(enterInLatestDialog(R.id.setup_weight_target_dialog_value, "72,5"));
		assertEquals("72.5", prefs.getString("weight_target", ""));

		((CheckBox) activity.findViewById(R.id.setup_use_kcal_limit)).setChecked(true);
		pressOk(enterInLatestDialog(R.id.setup_kcal_limit_dialog_value, "110"));
		assertEquals("110", prefs.getString("kcal_limit", ""));

		((CheckBox) activity.findViewById(R.id.setup_use_macro_targets)).setChecked(true);
		Dialog macros = enterInLatestDialog(R.id.sm_KH_value, "250");
		assertFalse(macros.findViewById(R.id.sm_cb_percent_input).isEnabled()); // no daily need to count percent of
		((EditText) macros.findViewById(R.id.sm_EW_value)).setText("90");
		((CheckBox) macros.findViewById(R.id.sm_ew_switch)).setChecked(true);
		pressOk(macros);
		assertEquals("250", prefs.getString("macro_target_KH", ""));
		assertEquals("90", prefs.getString("macro_target_EW", ""));
		assertEquals("1", prefs.getString("macro_target_EW_is:min", ""));
	}

	@Test
	public void orientationIsAppliedWhenLeaving() {
		activity.findViewById(R.id.setup_screen_rotation_disabled_line).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.setup_orientation_cb_disable_rotation)).setChecked(true);
		((android.widget.RadioButton) dialog.findViewById(R.id.setup_orientation_rb_landscape)).setChecked(true);
		pressOk(dialog);
		// Runs the looper once more so that anything the OK handler posted also runs before the
		// box is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) activity.findViewById(R.id.setup_screen_rotation_disabled)).isChecked());
		openScreen(R.string.screen_info);
		// The orientation is applied only when the settings screen is left; landscape with
		// rotation disabled gives SENSOR_LANDSCAPE.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void clearDatabasesEmptiesTheLocalTables() {
		// A separate database object writes one weight row, giving a count of 1 before the clear.
		FoodLoggerDatabase db = new FoodLoggerDatabase(activity);
		db.insertWeight("1", "2026-12-01", "70");
		assertEquals(1, db.countRows("weight"));
		activity.findViewById(R.id.setup_clear_internal_databases).performClick();
		pressOk(ShadowDialog.getLatestDialog());
		// A new database object reads the table again, so the check does not rely on the state of
		// the object that wrote the row.
		assertEquals(0, new FoodLoggerDatabase(activity).countRows("weight"));
	}
}
