/*
 * Tells whether the active network is mobile or Wi-Fi. On every false result it sets status to 0
 * and message to a German offline text, which callers read after isOnline returns.
 */
package de.garmenia.foodlogger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Hilfsklasse um den Verbindungsstatus zu prüfen
public class ConnectionChecker {
    public int status = 0;  // 0 = offline
    public String message = ""; // Statusmeldung

    // prüft ob online oder offline
    // TYPE_WIFI 1, TYPE_MOBILE 0
    public boolean isOnline(Context context) {
        int[] networkTypes = {ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_WIFI};

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Each pass compares the active network's type with one candidate, so any other
            // network type ends in false.
            for (int networkType : networkTypes) {
                NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                if (activeNetworkInfo != null &&
                        activeNetworkInfo.getType() == networkType) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception while querying the service is treated as offline.
            status = 0;
            message = "Sie sind Offline";
            return false;
        }
        status = 0;
        message = "Sie sind Offline";
        return false;
    }
}
