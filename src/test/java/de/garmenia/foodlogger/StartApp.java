package de.garmenia.foodlogger;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Start command (README): starts the stand-in API server (stubs/), runs the app in its Android
 * host here (Robolectric), opens the drawer, or the drawer
 * entry named by -Dscreen (after logging in with -Dlogin=user:password), saves the window as a PNG (-Dshot) and prints the texts on the screen.
 * It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.setProperty("stub.log", "true");
		StubServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (System.getProperty("login") != null) login(activity, System.getProperty("login").split(":", 2));
		select(activity, System.getProperty("screen"));
		if (System.getProperty("screen") == null) ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String shot = System.getProperty("shot", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + shot);
		printTexts(root);
	}

	// Logs in as a user would: Einstellungen, the login dialog, OK; -Dhttps=0 then unticks the https box.
	private static void login(MainActivity activity, String[] credentials) throws Exception {
		select(activity, activity.getString(R.string.screen_setup));
		activity.findViewById(R.id.setup_fddb_login).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.log_username)).setText(credentials[0]);
		((EditText) dialog.findViewById(R.id.log_password)).setText(credentials[1]);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		if ("0".equals(System.getProperty("https"))) ((CheckBox) activity.findViewById(R.id.setup_use_https)).setChecked(false);
	}

	private static void select(MainActivity activity, String title) throws InterruptedException {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
		for (int i = 0; i < drawer.getCount(); i++) {
			if (drawer.getItemAtPosition(i).equals(title)) activity.selectScreen(i);
		}
		idle();
	}

	// Runs the main looper until background tasks have posted their results.
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
