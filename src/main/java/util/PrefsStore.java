package util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings. */
public class PrefsStore {

    private static PrefsStore instance;
    private final SharedPreferences prefs;

    private PrefsStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("reader_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    /** Never null: a missing value reads as "". */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public String getCurrencySymbol() {
        return getString("currencySymbol");
    }
}
