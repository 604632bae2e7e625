package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The reader's offline store: each user's list of downloaded books and book data kept under a key,
 * as JSON text in a small SQLite database.
 */
public class LocalJsonStore extends SQLiteOpenHelper {

    private static LocalJsonStore instance;
    private final Context app;

    private LocalJsonStore(Context app) {
        super(app, "offline_books.db", null, 1);
        this.app = app;
    }

    /** One database per application. */
    private static synchronized SQLiteDatabase db(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new LocalJsonStore(context.getApplicationContext());
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE offline_books (user_id TEXT PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE book_data (data_key TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Never null: "" when the user has no offline list. */
    public static String readOfflineBooks(String userId, Context context) {
        return read(context, "offline_books", "user_id", userId);
    }

    /** Returns the row id, or -1 when the write failed. */
    public static long saveOfflineBooks(String userId, Context context, String json) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("json", json);
        return db(context).insertWithOnConflict("offline_books", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Never null: "" when nothing is stored under the key. */
    public static String readBookData(String key, Context context) {
        return read(context, "book_data", "data_key", key);
    }

    public static void deleteBookData(String key, Context context) {
        db(context).delete("book_data", "data_key = ?", new String[]{key});
    }

    private static String read(Context context, String table, String keyColumn, String key) {
        try (Cursor cursor = db(context).query(table, new String[]{"json"}, keyColumn + " = ?", new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }
}
