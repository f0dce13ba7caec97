/*
 * Reads and updates one owner's outbox rows: pending lists those with no saved copy in insertion
 * order, and confirm fills saved, so a message drops out of that list while its row stays. Every
 * method is synchronized on the instance, which shares one open database until close.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The earlier client's outbox, one SQLite file per origin: messages left pending per owner. */
final class NativeMessageStore implements AutoCloseable {
    private final SQLiteDatabase database;

    NativeMessageStore(Context context, String origin) {
        database = context.openOrCreateDatabase(
                NativeOriginPolicy.databaseName("native-messages", origin), Context.MODE_PRIVATE, null);
        // reply_to_id has no declared type, so SQLite keeps an integer or text as stored, which
        // pending tells apart; UNIQUE (owner, client_message_id) allows one row per message per
        // owner.
        database.execSQL("CREATE TABLE IF NOT EXISTS messages (seq INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT NOT NULL, "
                + "conversation_id TEXT NOT NULL, client_message_id TEXT NOT NULL, body TEXT NOT NULL, reply_to_id, "
                + "saved TEXT, UNIQUE (owner, client_message_id))");
    }

    /** Unsent messages, oldest first, each {conversationId, clientMessageId, body[, replyToId]}. */
    synchronized JSONArray pending(String owner) throws JSONException {
        JSONArray messages = new JSONArray();
        try (Cursor cursor = database.rawQuery("SELECT conversation_id, client_message_id, body, reply_to_id FROM messages "
                + "WHERE owner = ? AND saved IS NULL ORDER BY seq", new String[] {owner})) {
            while (cursor.moveToNext()) {
                JSONObject message = NativeUi.json("conversationId", cursor.getString(0),
                        "clientMessageId", cursor.getString(1), "body", cursor.getString(2));
                // An integer id comes back as a JSON number and text as a string, the same form it
                // was stored in.
                if (cursor.getType(3) == Cursor.FIELD_TYPE_INTEGER) message.put("replyToId", cursor.getLong(3));
                else if (!cursor.isNull(3)) message.put("replyToId", cursor.getString(3));
                messages.put(message);
            }
        }
        return messages;
    }

    /** Marks the message sent, keeping the server's saved copy. */
    synchronized void confirm(String owner, String conversationId, String messageId, JSONObject saved) {
        // Matches on owner, conversation and client id together; when no row matches, nothing
        // changes and no error is raised.
        database.execSQL("UPDATE messages SET saved = ? WHERE owner = ? AND conversation_id = ? AND client_message_id = ?",
                new Object[] {saved.toString(), owner, conversationId, messageId});
    }

    @Override
    public synchronized void close() {
        database.close();
    }
}
