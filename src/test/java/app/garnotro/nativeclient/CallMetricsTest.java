/*
 * Drives NativeCallMetrics against a Robolectric activity and checks the JSON-lines file it leaves
 * in the activity's external "diagnostics" folder. Each test builds a metrics object through
 * started(), feeds it org.webrtc RTCStatsReport objects built by stats() and report(), then reads
 * the file back with rows(). In that file row 0 is the start row, and each accepted sample or
 * event adds one line. The tests pin which entries and members a sample keeps, the two-second
 * sampling rhythm and its 300-sample cap, the 2 MiB limit after which nothing more is written, and
 * that starting a call replaces the previous call's file.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/** The call diagnostics file, fed real org.webrtc stats reports. */
@RunWith(RobolectricTestRunner.class)
public class CallMetricsTest {
    /**
     * 2 << 20 is 2,097,152 bytes, the 2 MiB limit the size test works against.
     */
    private static final int MIB2 = 2 << 20;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every test reads this path back, so it must be where NativeCallMetrics writes the current
     * call.
     */
    private final File file = new File(activity.getExternalFilesDir("diagnostics"), "current-call.jsonl");

    /** One stats entry as the engine reports it: members given as name, value, name, value… */
    static RTCStats stats(String id, String type, Object... members) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Members are read as name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. The LinkedHashMap keeps the given order.
        for (int i = 0; i < members.length; i += 2) map.put((String) members[i], members[i + 1]);
        return new RTCStats(1_000_000L, type, id, map);
    }

    static RTCStatsReport report(RTCStats... entries) {
        Map<String, RTCStats> map = new LinkedHashMap<>();
        // Entries are keyed by id in insertion order, and a repeated id would replace the earlier
        // entry.
        for (RTCStats entry : entries) map.put(entry.getId(), entry);
        return new RTCStatsReport(1_000_000L, map);
    }

    static Map<String, Object> durations(int size) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Values are i / 2.0, so a map of 8 entries ends with reason7 = 3.5, the value checked
        // after the sample is written.
        for (int i = 0; i < size; i++) map.put("reason" + i, i / 2.0);
        return map;
    }

    private NativeCallMetrics started(String callId) throws Exception {
        NativeCallMetrics metrics = new NativeCallMetrics(activity, callId);
        metrics.start();
        return metrics;
    }

    private List<JSONObject> rows() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // Each line must parse as one JSON object, or the JSONObject constructor throws and the
        // test fails.
        for (String line : Files.readAllLines(file.toPath())) rows.add(new JSONObject(line));
        return rows;
    }

    private static Set<String> keys(JSONObject object) {
        Set<String> keys = new HashSet<>();
        for (Iterator<String> names = object.keys(); names.hasNext(); ) keys.add(names.next());
        return keys;
    }

    private static Set<String> set(String... values) { return new HashSet<>(Arrays.asList(values)); }

    @Test public void aSampleKeepsTheSelectedPathAndOnlyKnownSmallValues() throws Exception {
        NativeCallMetrics metrics = started("call-1");
        String long161 = "x".repeat(161);
        metrics.write(report(
                stats("T1", "transport", "selectedCandidatePairId", "CP1", "dtlsState", "connected"),
                stats("CP2", "candidate-pair", "localCandidateId", "L2", "remoteCandidateId", "R2"),
                stats("CP1", "candidate-pair", "localCandidateId", "L1", "remoteCandidateId", "R1", "nominated", true),
                stats("L2", "local-candidate", "candidateType", "host"),
                stats("L1", "local-candidate", "candidateType", "srflx", "url", "stun:x"),
                stats("R1", "remote-candidate", "candidateType", "relay", "port", 3478),
                stats("R2", "remote-candidate", "candidateType", "host"),
                stats("C1", "codec", "mimeType", "video/VP8"),
                stats("O1", "outbound-rtp", "kind", "video", "mediaType", long161, "qpSum", 7L,
                        "qualityLimitationDurations", durations(8), "ssrc", 5L),
                stats("O2", "outbound-rtp", "kind", long161.substring(1), "qualityLimitationDurations", durations(9))));
        // Row 0 is the start row, so row 1 is this first sample.
        JSONArray kept = rows().get(1).getJSONArray("stats");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < kept.length(); i++) ids.add(kept.getJSONObject(i).getString("id"));
        // The transport's selectedCandidatePairId is CP1, so only CP1 and its candidates L1 and R1
        // survive. CP2, L2, R2 and the codec entry are dropped, and the kept entries stay in
        // report order.
        assertEquals(Arrays.asList("T1", "CP1", "L1", "R1", "O1", "O2"), ids);
        // dtlsState is dropped, so only the listed members are kept for the transport.
        assertEquals(set("id", "type", "timestampUs", "selectedCandidatePairId"), keys(kept.getJSONObject(0)));
        // Index 2 is L1, and its url member is dropped.
        assertEquals(set("id", "type", "timestampUs", "candidateType"), keys(kept.getJSONObject(2)));
        JSONObject o1 = kept.getJSONObject(4);
        // mediaType is dropped at 161 characters and ssrc is not kept, while the 8-entry durations
        // map stays.
        assertEquals(set("id", "type", "timestampUs", "kind", "qpSum", "qualityLimitationDurations"), keys(o1));
        assertEquals(3.5, o1.getJSONObject("qualityLimitationDurations").getDouble("reason7"), 0);
        // O2's 160-character kind is kept but its 9-entry durations map is dropped, so 160
        // characters and 8 map entries are the largest values that pass.
        assertEquals(set("id", "type", "timestampUs", "kind"), keys(kept.getJSONObject(5)));

        // At most 24 entries a sample.
        RTCStats[] many = new RTCStats[30];
        // Thirty distinct ids, six over the cap, so the third row must be cut to 24 entries.
        for (int i = 0; i < many.length; i++) many[i] = stats("I" + i, "inbound-rtp", "kind", "audio");
        metrics.write(report(many));
        assertEquals(24, rows().get(2).getJSONArray("stats").length());
    }

    @Test public void samplesAreDueTwoSecondsApartAndStopAt300() throws Exception {
        NativeCallMetrics metrics = started("call-1");
        // After start, the first sample is due only once 2,000 ms of looper time have passed.
        Flow.idleFor(2_000);
        for (int sample = 1; sample <= 300; sample++) {
            if (sample > 1) {
                // 1,999 ms after a write is one short, and the next millisecond makes a sample
                // due, which pins the interval at exactly 2,000 ms.
                Flow.idleFor(1_999);
                assertFalse(metrics.due());
                Flow.idleFor(1);
            }
            assertTrue(metrics.due());
            metrics.write(report(stats("I1", "inbound-rtp", "kind", "audio")));
        }
        // Even after 10 seconds no 301st sample is due, and the write below adds no row, so the
        // file holds the start row plus 300 samples.
        Flow.idleFor(10_000);
        assertFalse(metrics.due());
        metrics.write(report(stats("I1", "inbound-rtp", "kind", "audio")));
        assertEquals(1 + 300, rows().size());
    }

    @Test public void aRowThatWouldPass2MiBStopsLogging() throws Exception {
        NativeCallMetrics metrics = started("call-1");
        long before = file.length();
        // Measures an event row with an empty name. Each "x" added to the name adds one byte,
        // since it needs no JSON escaping and is one byte in UTF-8.
        metrics.event("", 0);
        long stateRow = file.length() - before;
        // Sized so the file ends exactly 1,000 bytes short of 2 MiB, since the row adds stateRow
        // plus the name's length.
        metrics.event("x".repeat((int) (MIB2 - 1_000 - file.length() - stateRow)), 0);
        assertEquals(MIB2 - 1_000, file.length());
        // Worked example: if stateRow were 60, the name has 941 characters and the row is 1,001
        // bytes. The file would then reach 2 MiB plus one byte, so the row is refused.
        metrics.event("x".repeat((int) (1_001 - stateRow)), 0); // one byte past 2 MiB
        metrics.event("later", 0); // would fit, but logging has stopped
        metrics.write(report(stats("I1", "inbound-rtp", "kind", "audio")));
        metrics.end();
        // The length is unchanged since before the refused row, so the later event, the sample and
        // end() wrote nothing, and due() stays false.
        assertEquals(MIB2 - 1_000, file.length());
        assertFalse(metrics.due());
    }

    @Test public void startReplacesAnEarlierCallsFile() throws Exception {
        NativeCallMetrics first = started("call-1");
        first.event("connected", 1);
        first.end();
        // The second start needs no end of its own, and the file it leaves holds only its own
        // start row.
        started("call-2");
        List<JSONObject> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("start", rows.get(0).getString("type"));
        assertEquals("call-2", rows.get(0).getString("callId"));
    }
}
