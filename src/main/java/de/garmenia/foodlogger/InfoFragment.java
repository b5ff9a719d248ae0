/*
 * Shows a static information screen: a version string read from preferences, a title, mail and
 * Twitter lines with tappable links, a main text, and a button that opens a "what's new" dialog.
 * The options menu hides every item it looks up, and onPause dismisses the dialog so it does not
 * outlive the activity.
 */
package de.garmenia.foodlogger;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class InfoFragment extends Fragment {

	private String version;
	private AlertDialog aboutDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the aboutDialog reference across configuration changes;
		// setHasOptionsMenu makes the host call onCreateOptionsMenu.
		setRetainInstance(true);
		setHasOptionsMenu(true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{

		// Clears and re-inflates the shared menu, then hides each item looked up here, including
		// help, because this screen offers no actions.
		menu.clear();
		inflater.inflate(R.menu.menu_main, menu);
		// Hide the menu items
		menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(false);
		menu.findItem(R.id.menu_pd_fragment_add_tagebuch).setVisible(false);
		menu.findItem(R.id.menu_pd_fragment_scan_barcode).setVisible(false);
		menu.findItem(R.id.menu_tagebuch_goto_heute).setVisible(false);
		menu.findItem(R.id.menu_bericht_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_add_list).setVisible(false);

		menu.findItem(R.id.menu_profil_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_favorite_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_add_tagebuch).setVisible(false);
		menu.findItem(R.id.menu_tagebuch_goto_next).setVisible(false);
		menu.findItem(R.id.menu_tagebuch_goto_previous).setVisible(false);
		menu.findItem(R.id.menu_gewicht_show_list).setVisible(false);
		menu.findItem(R.id.menu_gewicht_show_plot).setVisible(false);
		menu.findItem(R.id.menu_profil_fragment_edit_profil).setVisible(false);
		menu.findItem(R.id.menu_activities_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_add_custom_product).setVisible(false);
		menu.findItem(R.id.menu_export_data).setVisible(false);
		menu.findItem(R.id.menu_add_to_liste).setVisible(false);
		menu.findItem(R.id.menu_show_help).setVisible(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		SharedPreferences preferences = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0);	
		// "test" is shown when no version_num has been stored.
		version = preferences.getString("version_num", "test");

		final View rootView = inflater.inflate(R.layout.fragment_info, container, false);

		TextView tv = (TextView) rootView.findViewById(R.id.info_version_num);
		tv.setText(version);

		TextView text = (TextView) rootView.findViewById(R.id.info_title);
		text.setText(getString(R.string.info_title_FREE));


		text = (TextView) rootView.findViewById(R.id.info_mail);
		// Html.fromHtml turns the string's markup into styled text, and LinkMovementMethod makes
		// its links respond to taps.
		text.setText(Html.fromHtml(getString(R.string.info_mail)));
		text.setMovementMethod(LinkMovementMethod.getInstance());


		text = (TextView) rootView.findViewById(R.id.info_twitter);
		text.setText(Html.fromHtml(getString(R.string.info_twitter)));
		text.setMovementMethod(LinkMovementMethod.getInstance());

		text = (TextView) rootView.findViewById(R.id.info_main_text);
		// No movement method is set here, so any links in this text are rendered but cannot be
		// tapped.
		text.setText(Html.fromHtml(getString(R.string.info_main_text)));

		Button b = (Button) rootView.findViewById(R.id.was_ist_neu_button);
		b.setOnClickListener(new Button.OnClickListener() {  
			@Override
			public void onClick(View v) {

				// Kept in aboutDialog so that onPause can dismiss it.
				aboutDialog = new LinkHtmlDialog().showLinkHtmlDialog(
						getActivity(),
						getString(R.string.was_ist_neu_text_titel),
						getString(R.string.was_ist_neu_text),
						getString(R.string.dialog_OK));
			}
		});

		return rootView;

	}

	@Override
	public void onPause() {

		// Dismissing after super.onPause avoids a leaked window when the activity is paused or
		// recreated.
		super.onPause();

		//Security Check for leaked windows
		if (aboutDialog != null) 
			if (aboutDialog.isShowing())
				aboutDialog.dismiss();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved; the retained instance already keeps its fields across
		// configuration changes.
		super.onSaveInstanceState(outState);

	}

}
