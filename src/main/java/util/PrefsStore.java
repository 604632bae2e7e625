package util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader app's settings and session: the signed-in account, the organisation's reader
 * settings, the books downloaded on this device and the server's download records.
 */
public class PrefsStore {

    private static PrefsStore instance;
    private final Context app;
    private final SharedPreferences prefs;

    private PrefsStore(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences("reader_prefs", Context.MODE_PRIVATE);
    }

    /** One store per application. */
    public static synchronized PrefsStore getInstance(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new PrefsStore(context.getApplicationContext());
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Never null: a missing value reads as "". */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getCurrencySymbol() {
        return getString("currencySymbol");
    }

    /** The ids of the books downloaded on this device, comma separated. */
    public String getDownloadedBookIds() {
        return getString("downloadedBookIds");
    }

    public void addDownloadedBook(String bookId) {
        List<String> ids = downloadedIds();
        if (!ids.contains(bookId)) {
            ids.add(bookId);
        }
        putString("downloadedBookIds", String.join(",", ids));
    }

    public void removeDownloadedBook(String bookId) {
        List<String> ids = downloadedIds();
        ids.remove(bookId);
        putString("downloadedBookIds", String.join(",", ids));
    }

    private List<String> downloadedIds() {
        List<String> ids = new ArrayList<>();
        for (String id : getDownloadedBookIds().split("\\s*,\\s*")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The server's records, [{"bookId", "devices": [{"deviceId", "model"}]}], as a JSON array text. */
    public void setDownloadedBooks(String jsonArray) {
        putString("downloadedBooks", jsonArray);
    }

    /** On how many devices the server counts a download of this book. */
    public int getDownloadCount(String bookId) {
        JSONArray devices = devicesOf(bookId);
        return devices == null ? 0 : devices.length();
    }

    public boolean isDownloadedOnDevice(String bookId, String deviceId) {
        JSONArray devices = devicesOf(bookId);
        for (int i = 0; devices != null && i < devices.length(); i++) {
            if (deviceId.equals(devices.optJSONObject(i).optString("deviceId"))) {
                return true;
            }
        }
        return false;
    }

    private JSONArray devicesOf(String bookId) {
        String text = getString("downloadedBooks");
        if (text.isEmpty()) {
            return null;
        }
        try {
            JSONArray books = new JSONArray(text);
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                if (bookId.equals(book.optString("bookId"))) {
                    return book.optJSONArray("devices");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The folder that holds the users' download folders, under a key ("" for books). */
    public String getDownloadPath(String key) {
        return getString("downloadPath" + key);
    }

    public void setDownloadPath(String path, String key) {
        putString("downloadPath" + key, path);
    }

    public String getPendingDownload() {
        return getString("pendingDownload");
    }

    public void setPendingDownload(String json) {
        putString("pendingDownload", json);
    }
}
