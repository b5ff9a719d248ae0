package de.garmenia.foodlogger;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Starts the barcode scanner app through ZXing's IntentIntegrator (request code 0xC0DE, the code
 * in the result's extra "SCAN_RESULT"). It is started from the given fragment, so the result
 * comes back to that fragment's onActivityResult.
 */
class BarcodeScanner extends IntentIntegrator {
    private final Fragment fragment;

    BarcodeScanner(Fragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    void start() {
        initiateScan();
    }

    @Override
    protected void startActivityForResult(Intent intent, int code) {
        fragment.startActivityForResult(intent, code);
    }
}
