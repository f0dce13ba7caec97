package app.garnotro.nativeclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/** The earlier client's drafts, one SQLite file per origin: a body and an optional reply per conversation. */
final class NativeDraftStore implements AutoCloseable {
    private final SQLiteDatabase database;

    NativeDraftStore(Context context, String origin) {
        database = context.openOrCreateDatabase(
                NativeOriginPolicy.databaseName("native-drafts", origin), Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS drafts (owner TEXT NOT NULL, conversation_id TEXT NOT NULL, "
                + "body TEXT NOT NULL, reply TEXT, PRIMARY KEY (owner, conversation_id))");
    }

    /** The draft body, or "" when there is none. */
    synchronized String read(String owner, String conversationId) {
        try (Cursor cursor = query("body", owner, conversationId)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /** The message the draft replies to, or null. */
    synchronized JSONObject readReply(String owner, String conversationId) throws JSONException {
        try (Cursor cursor = query("reply", owner, conversationId)) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? new JSONObject(cursor.getString(0)) : null;
        }
    }

    private Cursor query(String column, String owner, String conversationId) {
        return database.rawQuery("SELECT " + column + " FROM drafts WHERE owner = ? AND conversation_id = ?",
                new String[] {owner, conversationId});
    }

    @Override
    public synchronized void close() {
        database.close();
    }
}
