package util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

/** Device and connection helpers shared by the reader screens and the REST clients. */
public class AppUtils {

    /** The status of a response that never arrived. */
    public static final int DEFAULT_STATUS = 0;

    /** One id per installation, made on first use and kept in the settings. */
    public static String getDeviceId(Context context) {
        PrefsStore prefs = PrefsStore.getInstance(context);
        String deviceId = prefs.getString("deviceId");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            prefs.putString("deviceId", deviceId);
        }
        return deviceId;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
