/*
 * Keeps each owner's unconfirmed operations as rows: put records one before it is sent,
 * markCashNotice attaches a cash packet id, and confirmed deletes it, so pending lists exactly the
 * rows still awaiting confirmation, oldest first. Entries from put and pending share the {owner,
 * path, body} shape built by entry. Methods are synchronized on the instance over one database
 * kept open until close.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Business operations written to disk before they are sent, one SQLite file per origin. An entry
 * stays pending under its requestId until the outcome is confirmed.
 */
final class NativeOperationJournal implements AutoCloseable {
    private final SQLiteDatabase database;

    NativeOperationJournal(Context context, String origin) {
        database = context.openOrCreateDatabase(
                NativeOriginPolicy.databaseName("native-operations", origin), Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS operations (seq INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT NOT NULL, "
                + "request_id TEXT NOT NULL, path TEXT NOT NULL, body TEXT NOT NULL, cash_packet_id TEXT, UNIQUE (owner, request_id))");
    }

    /** The owner's unconfirmed entries, oldest first, each {owner, path, body[, cashPacketId]}. */
    synchronized JSONArray pending(String owner) throws JSONException {
        JSONArray entries = new JSONArray();
        try (Cursor cursor = database.rawQuery("SELECT path, body, cash_packet_id FROM operations WHERE owner = ? ORDER BY seq",
                new String[] {owner})) {
            while (cursor.moveToNext()) {
                // The stored body is parsed back into a JSONObject; cashPacketId appears only once
                // markCashNotice has set it.
                JSONObject entry = entry(owner, cursor.getString(0), new JSONObject(cursor.getString(1)));
                if (!cursor.isNull(2)) entry.put("cashPacketId", cursor.getString(2));
                entries.put(entry);
            }
        }
        return entries;
    }

    synchronized JSONObject put(String owner, String path, JSONObject request) {
        // The row key is the request's own requestId field, which confirmed and markCashNotice
        // later match on.
        database.execSQL("INSERT INTO operations (owner, request_id, path, body) VALUES (?, ?, ?, ?)",
                new Object[] {owner, request.optString("requestId"), path, request.toString()});
        // The returned entry has no cashPacketId, matching a freshly written row.
        return entry(owner, path, request);
    }

    synchronized void markCashNotice(String owner, String requestId, String packetId) {
        database.execSQL("UPDATE operations SET cash_packet_id = ? WHERE owner = ? AND request_id = ?",
                new Object[] {packetId, owner, requestId});
    }

    synchronized void confirmed(String owner, String requestId) {
        database.execSQL("DELETE FROM operations WHERE owner = ? AND request_id = ?", new Object[] {owner, requestId});
    }

    private static JSONObject entry(String owner, String path, JSONObject body) {
        return NativeUi.json("owner", owner, "path", path, "body", body);
    }

    @Override
    public synchronized void close() {
        database.close();
    }
}
