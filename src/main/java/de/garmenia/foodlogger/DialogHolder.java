package de.garmenia.foodlogger;

import android.app.AlertDialog;

//
// This class simply holds a dialog object.
//
public class DialogHolder
{
    /**
     * Null until assigned; lets callers share one dialog reference.
     */
    public AlertDialog dialog;
}
