/*
 * Shows a one-button dialog with a title and a body text, colored from theme attributes through
 * NutritionPrefs, and returns the shown AlertDialog.
 */
package de.garmenia.foodlogger;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class HtmlDialog {
			
	AlertDialog dialog;
	
	public AlertDialog showHtmlDialog(Context context, String title, String html, String buttonText) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String servicestring = Context.LAYOUT_INFLATER_SERVICE;
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(servicestring);
	    View layout = inflater.inflate(R.layout.pop_up_html_dialog, null);

	    // Dialogtitle color
	    int dialogTitleTextColor = NutritionPrefs.resolveThemeColor(context, R.attr.dialogTitleTextColor);	    
	    TextView titleView = (TextView) layout.findViewById(R.id.pop_up_html_title);
	    titleView.setTextColor(dialogTitleTextColor);
	    titleView.setText(title);
	    
	    // Text color
	    TextView htmlText = (TextView)layout.findViewById(R.id.html_text);
	    int textColor = NutritionPrefs.resolveThemeColor( context, R.attr.dialogTextColor);
	    htmlText.setTextColor(textColor);
	    
	    // The text is set as is, so HTML tags in it are shown rather than interpreted.
	    htmlText.setText(html);
	   
	    builder.setView(layout);
	    // The button only closes the dialog.
	    builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // ESC
	        }
	    });

	    dialog = builder.create();
	    dialog.show();
	    
	    // Button Text Color
	    int dialogButtonTextColor = NutritionPrefs.resolveThemeColor(context, R.attr.dialogButtonTextColor);
		// Colors are applied after show(), because getButton returns the buttons only once the
		// dialog is shown.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(dialogButtonTextColor);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(dialogButtonTextColor);
		
		return dialog;
	}
}
