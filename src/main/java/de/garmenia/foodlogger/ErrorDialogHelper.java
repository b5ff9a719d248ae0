/*
 * Turns a reply code into user feedback. Codes 404, 1, 2 and 3 show the reply text as a toast, and
 * 10001, 403 and any unlisted code open an HtmlDialog with a fixed message. Code 4 does both.
 */
package de.garmenia.foodlogger;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

public class ErrorDialogHelper {
	
	/**
	 * Holds the last HtmlDialog this helper opened. Toast-only codes leave it unchanged, so
	 * showError then returns the earlier dialog, or null on a new helper.
	 */
	public AlertDialog dialog;
	
	public AlertDialog showError(Context context, int reply_code, String reply) {
		switch (reply_code) {
		case 404:
			Toast.makeText(context, reply, Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(context, reply, Toast.LENGTH_LONG).show();
			break;
		case 10001:
			dialog = new HtmlDialog().showHtmlDialog(
					context,
					context.getString(R.string.dialog_sorry_title),
					context.getString(R.string.dialog_max_list_count_error_10001),
					context.getString(R.string.dialog_OK)
				);
			break;
		case 4:
			Toast.makeText(context, reply, Toast.LENGTH_LONG).show();
			// For code 4 the toast shows the server's reply and the dialog adds a fixed I/O error
			// text.
			dialog = new HtmlDialog().showHtmlDialog(
					context,
					context.getString(R.string.dialog_error_title),
					context.getString(R.string.alert_ioexception_error),
					context.getString(R.string.dialog_OK)
				);
			break;		
		case 2:
			Toast.makeText(context, reply, Toast.LENGTH_LONG).show();
			break;
		case 403:
			dialog = new HtmlDialog().showHtmlDialog(
					context,
					context.getString(R.string.dialog_error_title),
					context.getString(R.string.dialog_noCredentials_error_22),
					context.getString(R.string.dialog_OK)
				);
		    break;
		case 3:
			Toast.makeText(context, reply, Toast.LENGTH_LONG).show();
			break;
		default:
			// Any code not listed above is treated as a lost connection.
			dialog = new HtmlDialog().showHtmlDialog(
					context,
					context.getString(R.string.dialog_error_title),
					context.getString(R.string.alert_noInternet_error_40),
					context.getString(R.string.dialog_OK)
				);
			break;
		}
		return dialog;
	}	
}
