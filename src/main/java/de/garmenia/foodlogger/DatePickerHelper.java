package de.garmenia.foodlogger;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Zeigt einen Datumsdialog. Ist ein Datum gesetzt, bekommt der Handler
 * Message{arg1 = requestCode, obj = Long Epoch-Millisekunden (0 Uhr des Tages)}.
 */
public class DatePickerHelper {

	// beginnt beim heutigen Tag
	public void showDatePicker(int requestCode, Context context, Handler handler) {
		Calendar today = Calendar.getInstance();
		showDatePicker(requestCode, context, today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH),
				today.get(Calendar.YEAR), handler);
	}

	// month zählt ab 0 wie Calendar.MONTH
	public void showDatePicker(final int requestCode, Context context, int day, int month, int year, final Handler handler) {
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int pickedYear, int pickedMonth, int pickedDay) {
				Calendar cal = Calendar.getInstance();
				cal.clear();
				cal.set(pickedYear, pickedMonth, pickedDay);
				Message msg = handler.obtainMessage();
				msg.arg1 = requestCode;
				msg.obj = cal.getTimeInMillis();
				handler.sendMessage(msg);
			}
		}, year, month, day).show();
	}
}
