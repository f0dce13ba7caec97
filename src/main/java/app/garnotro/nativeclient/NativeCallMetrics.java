/*
 * Records per-call diagnostics as JSON lines in one file. start() truncates the file and writes a
 * start row. Callers then poll due() and pass an RTCStatsReport to write(), which appends a
 * filtered sample row, while event() and end() append state and closing rows. Track sink callbacks
 * feed two Counter instances through sourceFrame and receivedFrame, and their snapshots go into
 * sample and end rows. The synchronized methods share the enabled flag, sample count and byte
 * total, which cap the file at 300 samples and 2 MiB.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.VideoFrame;

final class NativeCallMetrics {
  /**
   * Only stats of these types can reach a sample; candidate and candidate-pair entries are further
   * limited to the selected pair in write.
   */
  private static final Set<String> TYPES = new HashSet<>(Arrays.asList("inbound-rtp", "outbound-rtp",
      "remote-inbound-rtp", "media-source", "audio-source", "transport", "candidate-pair", "local-candidate",
      "remote-candidate"));
  /**
   * Only these member names are copied from a kept stats entry; all other members are dropped.
   */
  private static final Set<String> KEYS = new HashSet<>(Arrays.asList("kind", "mediaType", "codecId", "transportId",
      "selectedCandidatePairId", "localCandidateId", "remoteCandidateId", "state", "nominated", "candidateType",
      "protocol", "relayProtocol", "ip", "address", "port", "currentRoundTripTime", "totalRoundTripTime",
      "roundTripTime", "availableOutgoingBitrate", "bytesSent", "bytesReceived", "packetsSent", "packetsReceived",
      "packetsLost", "jitter", "frames", "framesSent", "framesReceived", "framesEncoded", "framesDecoded",
      "framesDropped", "framesPerSecond", "frameWidth", "frameHeight", "totalEncodeTime", "totalDecodeTime",
      "qualityLimitationReason", "qualityLimitationDurations", "freezeCount", "totalFreezesDuration", "pauseCount",
      "totalPausesDuration", "jitterBufferDelay", "jitterBufferEmittedCount", "jitterBufferTargetDelay",
      "totalSamplesReceived", "concealedSamples", "silentConcealedSamples", "concealmentEvents", "totalAudioEnergy",
      "totalSamplesDuration", "audioLevel", "totalPacketSendDelay", "qpSum"));
  private final File file;
  private final String callId;
  private final Counter source = new Counter();
  private final Counter received = new Counter();
  /**
   * elapsedRealtime of the last slot granted by due, 0 before the first.
   */
  private long lastSample;
  /**
   * Volatile so the frame callbacks can check it without the lock; set by start, cleared by end or
   * when append hits the size cap.
   */
  private volatile boolean enabled;
  /**
   * These volatile fields are assigned outside this class and copied into every sample row.
   */
  volatile int generation;
  volatile boolean audioEnabled;
  volatile boolean activityVisible = true;
  volatile boolean panelVisible = true;
  volatile String pcState = "new";
  private int samples;
  /**
   * Running size of the file in bytes, used for the 2 MiB cap.
   */
  private int bytes;

  NativeCallMetrics(Activity activity, String callId) {
    // Falls back to the cache directory when external storage gives null.
    File base = activity.getExternalFilesDir("diagnostics");
    this.file = new File(base == null ? activity.getCacheDir() : base, "current-call.jsonl");
    this.callId = callId;
  }

  /**
   * The frame itself is unused; only the callback count and timing matter.
   */
  void receivedFrame(VideoFrame ignored) {
    if (enabled) received.frame();
  }

  void sourceFrame(VideoFrame ignored) {
    if (enabled) source.frame();
  }

  synchronized void start() throws Exception {
    if (enabled) return;
    if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) throw new IOException("Diagnostic storage");
    byte[] row = (new JSONObject().put("type", "start").put("callId", callId)
        .put("versionCode", BuildConfig.VERSION_CODE).put("elapsedRealtimeMs", SystemClock.elapsedRealtime())
        .put("scope", "Track sink callbacks and RTCStats; no physical sound/pixel claim").toString()
        + "\n").getBytes(StandardCharsets.UTF_8);
    // Opening without append truncates the previous call's file, so each start begins a fresh
    // file.
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(row);
    }
    // The start row counts toward the 2 MiB bound of the file.
    bytes = row.length;
    enabled = true;
  }

  /**
   * Grants at most one slot per 2000 ms and stores the time, so each true result consumes the
   * slot. 300 samples at 2 s spacing cover about 10 minutes; 2 << 20 is 2,097,152 bytes.
   */
  synchronized boolean due() {
    long now = SystemClock.elapsedRealtime();
    if (!enabled || samples >= 300 || bytes >= 2 << 20 || now - lastSample < 2_000) return false;
    lastSample = now;
    return true;
  }

  synchronized void write(RTCStatsReport report) throws Exception {
    // Repeats the caps from due because write does not require a prior due call.
    if (!enabled || samples >= 300 || bytes >= 2 << 20) return;
    Map<String, RTCStats> stats = report.getStatsMap();
    // First pass collects the ids of the candidate pairs that transports report as selected.
    Set<String> pairs = new HashSet<>();
    for (RTCStats s : stats.values()) {
      if (s.getType().equals("transport")) {
        Object pair = s.getMembers().get("selectedCandidatePairId");
        if (pair instanceof String) pairs.add((String) pair);
      }
    }
    // Second pass collects the local and remote candidate ids of those selected pairs.
    Set<String> candidates = new HashSet<>();
    for (String id : pairs) {
      RTCStats p = stats.get(id);
      if (p != null) {
        Object local = p.getMembers().get("localCandidateId");
        Object remote = p.getMembers().get("remoteCandidateId");
        if (local instanceof String) candidates.add((String) local);
        if (remote instanceof String) candidates.add((String) remote);
      }
    }
    JSONArray out = new JSONArray();
    for (RTCStats s : stats.values()) {
      // local-candidate and remote-candidate end with "candidate" and pass only if used by a
      // selected pair; candidate-pair does not, so it passes only if it is itself selected.
      if (!TYPES.contains(s.getType())
          || s.getType().endsWith("candidate") && !candidates.contains(s.getId())
          || s.getType().equals("candidate-pair") && !pairs.contains(s.getId())) continue;
      // Cap the number of stats entries per sample.
      if (out.length() >= 24) break;
      JSONObject o = new JSONObject().put("id", s.getId()).put("type", s.getType()).put("timestampUs", s.getTimestampUs());
      for (Map.Entry<String, Object> e : s.getMembers().entrySet()) {
        if (!KEYS.contains(e.getKey())) continue;
        Object v = e.getValue();
        // Other value types and strings over 160 characters are omitted.
        if (v instanceof Number || v instanceof Boolean || (v instanceof String && ((String) v).length() <= 160))
          o.put(e.getKey(), v);
        else if (e.getKey().equals("qualityLimitationDurations") && v instanceof Map && ((Map<?, ?>) v).size() <= 8)
          // Nested map, copied only when small.
          o.put(e.getKey(), new JSONObject((Map<?, ?>) v));
      }
      out.put(o);
    }
    append(new JSONObject().put("type", "sample").put("callId", callId).put("elapsedRealtimeMs", SystemClock.elapsedRealtime())
        .put("signalingGeneration", generation).put("pcState", pcState).put("audioTrackEnabled", audioEnabled)
        .put("activityVisible", activityVisible).put("panelVisible", panelVisible).put("sourceSink", source.snapshot())
        .put("decodedTrackSink", received.snapshot()).put("stats", out));
    samples++;
  }

  /**
   * Callers hold the lock. A row that would push the total past 2 MiB is dropped and recording
   * stops, so later event and end calls write nothing.
   */
  private void append(JSONObject row) throws Exception {
    byte[] data = (row.toString() + "\n").getBytes(StandardCharsets.UTF_8);
    if (bytes + data.length > 2 << 20) {
      enabled = false;
      return;
    }
    try (FileOutputStream out = new FileOutputStream(file, true)) {
      out.write(data);
    }
    bytes += data.length;
  }

  /**
   * JSON and I/O errors are swallowed so state reporting never throws to the caller.
   */
  synchronized void event(String event, int eventGeneration) {
    if (!enabled) return;
    try {
      append(new JSONObject().put("type", "state").put("callId", callId).put("event", event)
          .put("generation", eventGeneration).put("elapsedRealtimeMs", SystemClock.elapsedRealtime()));
    } catch (Exception ignored) {}
  }

  /**
   * Does nothing if recording never started or has already stopped.
   */
  synchronized void end() {
    if (!enabled) return;
    try {
      append(new JSONObject().put("type", "end").put("callId", callId)
          .put("elapsedRealtimeMs", SystemClock.elapsedRealtime()).put("sourceSink", source.snapshot())
          .put("decodedTrackSink", received.snapshot()));
    } catch (Exception ignored) {}
    enabled = false;
  }

  /**
   * Reads the atomic counters without the lock, so it works before start and after end.
   */
  String summary() {
    return "本端视频源回调 " + source.count.get() + " 帧；接收轨道回调 " + received.count.get()
        + " 帧。诊断按2秒采样，最多10分钟，不记录通话内容。";
  }

  /// Counts frames at a track sink and tracks the largest gap between callbacks.
  private static final class Counter {
    final AtomicLong count = new AtomicLong();
    /**
     * nanoTime of the most recent frame, 0 before any frame arrives.
     */
    final AtomicLong last = new AtomicLong();
    final AtomicLong maximum = new AtomicLong();

    /**
     * The first frame only sets last because previous is 0; frames at 10 ms and 45 ms then raise
     * maximum to 35 ms in nanoseconds.
     */
    void frame() {
      long now = System.nanoTime();
      long previous = last.getAndSet(now);
      count.incrementAndGet();
      if (previous > 0) maximum.accumulateAndGet(now - previous, Math::max);
    }

    /**
     * The three values are read one by one, so a frame arriving mid-snapshot can make them
     * slightly inconsistent; maximumCallbackGapMs stays null until two frames have arrived.
     */
    JSONObject snapshot() throws JSONException {
      long total = count.get();
      long previous = last.get();
      return new JSONObject().put("framesAtTrackSink", total)
          .put("maximumCallbackGapMs", total > 1 ? maximum.get() / 1_000_000.0 : JSONObject.NULL)
          .put("gapUntilSampleMs", previous > 0 ? (System.nanoTime() - previous) / 1_000_000.0 : JSONObject.NULL);
    }
  }
}
