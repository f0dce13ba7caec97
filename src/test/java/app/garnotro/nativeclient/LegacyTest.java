/*
 * Checks that rows the earlier client left in its SQLite stores are taken up after a web sign-in.
 * Pending messages must reach the stub service exactly once, and drafts must be served through the
 * bridge. Each test writes rows with seed() straight into a store's database, then signs in as
 * u1001 through Flow. It then polls the bridge, or counts the stub's stored messages while holding
 * the stub's lock.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.garnotro.stub.ServiceStub;

/** The earlier client's outbox and drafts, through the web client's bridge. */
@RunWith(RobolectricTestRunner.class)
public class LegacyTest {
    private ServiceStub stub;

    @Before public void stub() throws Exception {
        // A fresh stub per test, so messages from one test never count in another.
        stub = ServiceStub.start();
    }

    /** Writes a row into one of the earlier client's files as it left them. */
    private static void seed(String prefix, String sql, Object... values) {
        Context context = RuntimeEnvironment.getApplication();
        // The store makes its schema; the row is the earlier client's.
        if (prefix.equals("native-messages")) new NativeMessageStore(context, BuildConfig.WEB_ORIGIN).close();
        else new NativeDraftStore(context, BuildConfig.WEB_ORIGIN).close();
        // The name comes from the same NativeOriginPolicy rule the stores use, so the row lands in
        // the database the app opens for this origin.
        try (SQLiteDatabase database = context.openOrCreateDatabase(
                NativeOriginPolicy.databaseName(prefix, BuildConfig.WEB_ORIGIN), Context.MODE_PRIVATE, null)) {
            database.execSQL(sql, values);
        }
    }

    private static void pending(String conversation, String id, String body) {
        seed("native-messages", "INSERT INTO messages (owner, conversation_id, client_message_id, body) VALUES (?, ?, ?, ?)",
                "u1001", conversation, id, body);
    }

    private NativeMainActivity.Bridge signIn() throws Exception {
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        return Flow.bridge(Flow.signIn(full, "lin", "lin-pass-2026", "u1001").get());
    }

    private int stored(String clientMessageId) {
        // Streams the stub's message list while holding the stub's lock, as every test here does
        // when it reads or changes the stub.
        synchronized (stub) {
            return (int) stub.chat.messages.stream().filter(m -> clientMessageId.equals(m.optString("clientMessageId"))).count();
        }
    }

    @Test public void adoptionSendsEachPendingMessageOnceAndTheCountsDrop() throws Exception {
        pending("1001", "m-0000001", "早上好");
        pending("2001", "m-0000002", "收到");
        seed("native-messages", "UPDATE messages SET reply_to_id = ? WHERE client_message_id = ?", 1, "m-0000002");
        NativeMainActivity.Bridge bridge = signIn();
        // Both counts reaching zero shows that both pending rows were sent during adoption.
        Flow.until(() -> "{\"messages\":0,\"business\":0}".equals(bridge.pending()));
        // A retry after everything is sent must not post either message again, which the counts of
        // exactly one below check.
        bridge.retry();
        Flow.idleFor(500);
        assertEquals(1, stored("m-0000001"));
        assertEquals(1, stored("m-0000002"));
        synchronized (stub) {
            // The reply_to_id set in the store travels with the message as replyToId.
            assertEquals(1, stub.chat.messages("2001").stream().filter(m -> m.optLong("replyToId") == 1).count());
        }
    }

    @Test public void aReplyFromAnotherSenderLeavesTheMessagePending() throws Exception {
        synchronized (stub) {
            // Another sender already holds this clientMessageId on the service before sign-in.
            stub.chat.post("1001", "u1002", "我先发的", new JSONObject().put("clientMessageId", "m-shared-01"));
        }
        pending("1001", "m-shared-01", "同一编号");
        pending("1001", "m-0000003", "正常消息");
        NativeMainActivity.Bridge bridge = signIn();
        // m-0000003 goes through while the shared id still counts as one pending message. The
        // service keeps only the other sender's copy.
        Flow.until(() -> stored("m-0000003") == 1 && "{\"messages\":1,\"business\":0}".equals(bridge.pending()));
        assertEquals(1, stored("m-shared-01"));
    }

    @Test public void aDraftGoesOnlyToItsActiveOwnerForAWellFormedId() throws Exception {
        seed("native-drafts", "INSERT INTO drafts (owner, conversation_id, body, reply) VALUES (?, ?, ?, ?)",
                "u1001", "1001", "写到一半", "{\"id\":1}");
        NativeMainActivity.Bridge bridge = signIn();
        Flow.until(() -> !bridge.draft("u1001", "1001").isEmpty());
        // The stored reply JSON is reported only as a hasReply flag.
        assertEquals("{\"body\":\"写到一半\",\"hasReply\":true}", bridge.draft("u1001", "1001"));
        // The draft comes back empty for another owner and for an id containing a space. After
        // expect("u1002") changes the active owner, it is empty even for its own owner.
        assertEquals("", bridge.draft("u1002", "1001"));
        assertEquals("", bridge.draft("u1001", "10 01"));
        bridge.expect("u1002");
        assertEquals("", bridge.draft("u1001", "1001"));
    }
}
