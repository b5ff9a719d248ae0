/*
 * Hosts every screen of the app as a fragment in content_frame and switches between them from a
 * drawer list built from the parallel TITLES and ICONS arrays. onCreate applies the stored theme
 * and orientation before super.onCreate and the layout, fills the drawer, and picks the first
 * screen only on a fresh start. selectScreen turns a drawer position into a title resource,
 * createScreen turns that resource into a new fragment, and the same title labels the action bar
 * and tags the fragment. The ActionBarDrawerToggle is kept in step with the drawer through
 * onPostCreate, onConfigurationChanged and onOptionsItemSelected.
 */
package de.garmenia.foodlogger;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Hauptactivity: hält die Bildschirme im content_frame und wechselt sie über das Navigation Drawer.
 */
public class MainActivity extends AppCompatActivity {

	// Drawer-Einträge: Titel und Icon, in dieser Reihenfolge
	private static final int[] TITLES = {
			R.string.screen_diary,
			R.string.screen_food,
			R.string.screen_favorites,
			R.string.screen_lists,
			R.string.screen_report,
			R.string.screen_weight,
			R.string.screen_activities,
			R.string.screen_profile,
			R.string.screen_setup,
			R.string.screen_manual,
			R.string.screen_info,
	};
	/**
	 * Kept parallel to TITLES, with eleven entries each. Both arrays go to DrawerIconAdapter
	 * together, while selectScreen reads only TITLES to pick a screen.
	 */
	private static final int[] ICONS = {
			R.drawable.ic_drawer_tagebuch,
			R.drawable.ic_drawer_lebensmittel,
			R.drawable.ic_drawer_favoriten,
			R.drawable.ic_drawer_listen,
			R.drawable.ic_drawer_bericht,
			R.drawable.ic_drawer_gewicht,
			R.drawable.ic_drawer_aktivitaeten,
			R.drawable.ic_drawer_profil,
			R.drawable.ic_drawer_einstellungen,
			R.drawable.ic_drawer_handbuch,
			R.drawable.ic_drawer_info,
	};

	private DrawerLayout drawerLayout;
	private View drawerPanel;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before any preference is read in this method.
		NutritionPrefs.initDefaultPreferences(this);
		SharedPreferences prefs = getSharedPreferences("de.garmenia.foodlogger.pro_preferences", MODE_PRIVATE);
		// setTheme takes effect only before super.onCreate and setContentView, which is why theme
		// and orientation are settled first. A value of "1" selects the dark theme, and any other
		// value keeps the default.
		if (prefs.getString("use_dark_theme", "0").equals("1")) setTheme(R.style.AppTheme_Dark);
		applyOrientation(prefs);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerPanel = findViewById(R.id.left_drawer);
		drawerList = (ListView) findViewById(R.id.left_drawer_list);
		// The adapter gets resolved text, while selectScreen and createScreen keep working with
		// the resource ids.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) titles[i] = getString(TITLES[i]);
		drawerList.setAdapter(new DrawerIconAdapter(this, titles, ICONS));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectScreen(position);
			}
		});
		((TextView) findViewById(R.id.drawer_username)).setText(
				NutritionPrefs.decodeValue(prefs.getString("automode5", "")));

		// The toggle listens to the drawer so the home icon follows its open and closed state. The
		// two strings are the toggle's accessibility descriptions.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Zurückgehaltene Fragmente überstehen eine Drehung; nur beim ersten Start den ersten Bildschirm zeigen
		if (savedInstanceState == null) selectScreen(0);
		else setTitle(savedInstanceState.getCharSequence("title"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The title is the only state this activity saves itself; onCreate reads it back under the
		// same "title" key.
		outState.putCharSequence("title", getTitle());
	}

	/** Ersetzt content_frame durch den Bildschirm des Drawer-Eintrags, markiert ihn und schließt das Drawer. */
	public void selectScreen(int position) {
		// The position indexes TITLES, and createScreen switches on the resulting id, so a row and
		// its screen are linked only through TITLES. A position outside 0 to 10 throws
		// ArrayIndexOutOfBoundsException.
		Fragment fragment = createScreen(TITLES[position]);
		String title = getString(TITLES[position]);
		// replace removes whatever fragment content_frame held. The tag is "Fragment_" followed by
		// the localized title.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment, "Fragment_" + title).commit();
		drawerList.setItemChecked(position, true);
		setTitle(title);
		drawerLayout.closeDrawer(drawerPanel);
	}

	/**
	 * Switches on the string resource id. Every id without its own case falls to InfoFragment; in
	 * TITLES, screen_info is the only such id.
	 */
	private Fragment createScreen(int title) {
		switch (title) {
		case R.string.screen_diary:
			return new Fragment_Diary();
		case R.string.screen_food:
			return new FoodSearchFragment();
		case R.string.screen_favorites:
			// ohne no_optionmenu=false hat FavoritesFragment kein Menü
			Fragment favorites = new FavoritesFragment();
			Bundle args = new Bundle();
			args.putBoolean("no_optionmenu", false);
			favorites.setArguments(args);
			return favorites;
		case R.string.screen_lists:
			return new ListsFragment();
		case R.string.screen_report:
			return new Fragment_Weekly_Report();
		case R.string.screen_weight:
			return new WeightFragment();
		case R.string.screen_activities:
			return new ActivitiesFragment();
		case R.string.screen_profile:
			return new ProfileFragment();
		case R.string.screen_setup:
			return new SetupFragment();
		case R.string.screen_manual:
			return new ManualFragment();
		default:
			return new InfoFragment();
		}
	}

	// Gespeicherte Ausrichtung anwenden, wie SetupFragment.onPause es tut
	private void applyOrientation(SharedPreferences prefs) {
		// When this flag is "1", screen_orientation "1" locks the screen to landscape and any
		// other value locks it to portrait, each still turning by sensor within that direction.
		// When the flag is anything else, the sensor may pick any orientation.
		if (prefs.getString("diable_screen_rotation", "0").equals("1")) {
			if (prefs.getString("screen_orientation", "0").equals("1"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the drawer's saved state has been restored, so the icon matches an open or
		// closed drawer.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so that the toggle can adjust to the new configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	// Nur der Drawer-Schalter; alle Menüpunkte gehören den Fragmenten
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes only the home button and opens or closes the drawer. Any other item
		// goes to super, which leaves it to the fragments.
		return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
