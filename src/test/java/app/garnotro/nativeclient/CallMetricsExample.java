/*
 * Runs NativeCallMetrics through a short simulated call and prints its diagnostics file and
 * summary instead of asserting anything. Metrics are started for one call id, and the connection
 * fields are set before a connected event. Each of two ticks sends 30 source frames and 15
 * received frames, idles two seconds, then writes an engine report if due() allows. report() and
 * stats() from CallMetricsTest build the stats that getStats() would return, and after end() the
 * JSON-lines file is read back from the app's external diagnostics folder.
 */
package app.garnotro.nativeclient;

import static app.garnotro.nativeclient.CallMetricsTest.report;
import static app.garnotro.nativeclient.CallMetricsTest.stats;

import android.app.Activity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.RTCStatsReport;
import org.webrtc.VideoFrame;

/** A call's diagnostics fed as the engine would; prints the file and the summary. */
@RunWith(RobolectricTestRunner.class)
public class CallMetricsExample {
    @Test public void run() throws Exception {
        // A plain set-up Activity gives the metrics a context with an external files folder.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeCallMetrics metrics = new NativeCallMetrics(activity, "call-42");
        metrics.start();
        // A 2x2 I420 frame over direct buffers (JavaI420Buffer.allocate needs the native library).
        VideoFrame frame = new VideoFrame(JavaI420Buffer.wrap(2, 2, ByteBuffer.allocateDirect(4), 2,
                ByteBuffer.allocateDirect(1), 1, ByteBuffer.allocateDirect(1), 1, null), 0, 0);
        // These fields are set directly, as the engine callbacks would, before the event is
        // logged.
        metrics.generation = 1;
        metrics.pcState = "connected";
        metrics.audioEnabled = true;
        metrics.event("connected", 1);
        for (int tick = 0; tick < 2; tick++) {
            for (int i = 0; i < 30; i++) {
                metrics.sourceFrame(frame);
                // Every other source frame is also counted as received, so received is half the
                // source rate.
                if (i % 2 == 0) metrics.receivedFrame(frame);
            }
            Flow.idleFor(2_000);
            // Writing only when due() allows keeps the example to the metrics' own interval.
            if (metrics.due()) metrics.write(engineReport(tick));
        }
        metrics.end();
        File file = new File(activity.getExternalFilesDir("diagnostics"), "current-call.jsonl");
        Files.readAllLines(file.toPath()).forEach(System.out::println);
        System.out.println(metrics.summary());
    }

    /** What getStats() hands back: the transport, both candidate pairs, all candidates, and more. */
    private static RTCStatsReport engineReport(int tick) {
        // The report holds a failed pair, unselected candidates, a certificate and a long codec id
        // next to the selected path; counters grow with tick + 1, so the second write sees higher
        // values.
        return report(
                stats("T01", "transport", "selectedCandidatePairId", "CPa", "dtlsState", "connected", "bytesSent", 9_000L * (tick + 1)),
                stats("CPa", "candidate-pair", "localCandidateId", "La", "remoteCandidateId", "Ra", "state", "succeeded",
                        "nominated", true, "currentRoundTripTime", 0.042, "availableOutgoingBitrate", 1_200_000.0),
                stats("CPb", "candidate-pair", "localCandidateId", "Lb", "remoteCandidateId", "Rb", "state", "failed"),
                stats("La", "local-candidate", "candidateType", "srflx", "protocol", "udp", "port", 50_000),
                stats("Ra", "remote-candidate", "candidateType", "relay", "protocol", "udp", "relayProtocol", "tls"),
                stats("Lb", "local-candidate", "candidateType", "host", "protocol", "udp"),
                stats("Rb", "remote-candidate", "candidateType", "host", "protocol", "tcp"),
                stats("COT", "codec", "mimeType", "video/VP8", "clockRate", 90_000L),
                stats("CF", "certificate", "fingerprint", "AB:CD", "base64Certificate", "MIIB".repeat(100)),
                stats("OV", "outbound-rtp", "kind", "video", "ssrc", 1234L, "framesEncoded", 30L * (tick + 1),
                        "qualityLimitationReason", "none", "qualityLimitationDurations", Map.of("none", 1.9, "cpu", 0.1, "bandwidth", 0.0, "other", 0.0),
                        "codecId", "COT01_102_" + "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f;".repeat(3)),
                stats("IA", "inbound-rtp", "kind", "audio", "packetsReceived", 100L * (tick + 1), "jitter", 0.003,
                        "trackIdentifier", "remote-audio"));
    }
}
