package app.garnotro.nativeclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

/**
 * The remembered session of one origin: the chat_session cookie and its expiry, in one SQLite
 * file. Each call opens and closes the file, so an instance holds nothing open.
 */
final class NativeSessionStore {
    private final Context context;
    private final String name;

    NativeSessionStore(Context context, String origin) {
        this.context = context;
        name = NativeOriginPolicy.databaseName("native-session", origin);
    }

    private SQLiteDatabase open() {
        SQLiteDatabase database = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS session (id INTEGER PRIMARY KEY, cookie TEXT NOT NULL, expires_at INTEGER NOT NULL)");
        return database;
    }

    /** {cookie, expiresAt}, or null when nothing is remembered. */
    synchronized JSONObject session() {
        try (SQLiteDatabase database = open();
             Cursor cursor = database.rawQuery("SELECT cookie, expires_at FROM session WHERE id = 1", null)) {
            return cursor.moveToFirst() ? NativeUi.json("cookie", cursor.getString(0), "expiresAt", cursor.getLong(1)) : null;
        }
    }

    synchronized void save(String cookie, long expiresAt) {
        try (SQLiteDatabase database = open()) {
            database.execSQL("INSERT OR REPLACE INTO session (id, cookie, expires_at) VALUES (1, ?, ?)",
                    new Object[] {cookie, expiresAt});
        }
    }

    synchronized void clear() {
        try (SQLiteDatabase database = open()) {
            database.execSQL("DELETE FROM session");
        }
    }
}
