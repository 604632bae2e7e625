package util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

    /** Rounds an amount to two decimals, halves up (16.666 -> 16.67); NaN and infinities stay. */
    public static double round(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
