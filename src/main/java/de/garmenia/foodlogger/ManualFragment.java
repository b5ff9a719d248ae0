/*
 * Shows the online manual in a WebView with JavaScript enabled, reporting load errors as a short
 * toast. Like the other screens, it hides the menu items it looks up, and onPause dismisses
 * manualDialog if it is showing.
 */
package de.garmenia.foodlogger;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ManualFragment extends Fragment {

	private AlertDialog manualDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Retaining the instance keeps it across configuration changes; setHasOptionsMenu makes
		// the host call onCreateOptionsMenu.
		setRetainInstance(true);
		setHasOptionsMenu(true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{

		// Every item looked up is hidden, including help, so this screen shows no actions.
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

		getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0);	

		final View rootView = inflater.inflate(R.layout.fragment_manual, container, false);

		final WebView webView = (WebView) rootView.findViewById(R.id.webView);
		// JavaScript is enabled so that scripted pages in the manual work.
		webView.getSettings().setJavaScriptEnabled(true);

		// Setting a WebViewClient keeps link navigation inside this WebView; the four-argument
		// onReceivedError is the older callback and shows the error description as a toast.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
			}
		});


		// The page is requested again each time the view is created.
		webView.loadUrl("http://docs.example/handbuch/");

		return rootView;

	}

	@Override
	public void onPause() {

		// Dismisses the dialog if it is showing, so no window leaks when the activity pauses.
		super.onPause();

		//Security Check for leaked windows
		if (manualDialog != null) 
			if (manualDialog.isShowing())
				manualDialog.dismiss();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the default state is saved; retaining the instance keeps its fields.
		super.onSaveInstanceState(outState);

	}

}
