/*
 * Checks the client's pure decision rules with no Android or network: how a resumable upload
 * splits into parts and blocks, which version codes make an update required, installable or an
 * acceptable floor, which URLs match an origin or the one allowed APK, how a per-origin database
 * file is named, and how values are percent-encoded and wrapped failures unwrapped. Each test
 * builds its inputs directly and asserts exact numbers.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletionException;

import org.junit.Test;

/** The pure rules the jobs rest on: upload plans, update floors, origins and encoding. */
public class PlanAndPolicyTest {
    /**
     * Order and duplicates are dropped, so the plans treat saved indices as membership only; set()
     * with no arguments means nothing saved yet.
     */
    private static Set<Integer> set(Integer... values) { return new HashSet<>(Arrays.asList(values)); }

    @Test public void uploadPlanResendsWholeBlocksAndRefusesOtherLayouts() {
        // ceil(130,000 / 6,000) gives 22 parts, and 60,000-byte blocks of 10 parts give the blocks
        // 0–9, 10–19 and 20–21. Blocks 0–9 and 20–21 are fully saved, so they commit 60,000 +
        // 10,000 = 70,000 bytes. The block 10–19 has nothing saved and is listed by its first
        // part, 10.
        NativeMedia.UploadPlan plan = new NativeMedia.UploadPlan(130_000, 6000, 60_000,
                set(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 20, 21));
        assertEquals(22, plan.parts);
        assertEquals(70_000, plan.committedBytes);
        assertEquals(Arrays.asList(10), plan.missing);
        // length takes a block's first part: the block from part 20 is the tail, 130,000 − 120,000
        // = 10,000 bytes. Part 5 lies inside a block, so it is refused.
        assertEquals(10_000, plan.length(20));
        // 12,000 divides evenly into 6,000-byte parts, so there is no extra partial part.
        assertEquals(2, new NativeMedia.UploadPlan(12_000, 6000, 60_000, set()).parts);
        assertThrows(IllegalArgumentException.class, () -> plan.length(5));
        assertThrows(IllegalArgumentException.class, () -> new NativeMedia.UploadPlan(130_000, 5000, 60_000, set()));
        assertThrows(IllegalArgumentException.class, () -> new NativeMedia.UploadPlan(130_000, 6000, 60_000, set(22)));
        assertThrows(IllegalArgumentException.class,
                () -> new NativeMedia.UploadPlan(NativeMedia.MAX_BYTES + 1, 6000, 60_000, set()));
    }

    @Test public void videoPlanCountsSavedBlocksAndRefusesOtherLayouts() {
        long size = 3 * 1024 * 1024;
        // Here saved indices are blocks. 3 MiB is 3,145,728 bytes, so 30,000-byte blocks give 105
        // blocks, numbered 0–104, of 5 parts each. Blocks 0, 2 and 104 are saved, which leaves the
        // other 102 missing, starting 1, 3, 4.
        NativeVideoPlan plan = new NativeVideoPlan(size, 6000, 30_000, 5, set(0, 2, 104));
        assertEquals(Arrays.asList(1, 3, 4), plan.missing.subList(0, 3));
        assertEquals(102, plan.missing.size());
        // Two full blocks plus the short last one: 60,000 + (3,145,728 − 3,120,000) = 60,000 +
        // 25,728 = 85,728.
        assertEquals(30_000 * 2 + (int) (size - 104 * 30_000L), plan.committedBytes);
        // Block 2 begins at part 2 × 5 = 10.
        assertEquals(10, plan.part(2));
        assertEquals((int) (size - 104 * 30_000L), plan.length(104));
        assertThrows(IllegalArgumentException.class, () -> plan.length(105));
        assertThrows(IllegalArgumentException.class, () -> new NativeVideoPlan(size, 6000, 60_000, 10, set()));
        assertThrows(IllegalArgumentException.class, () -> new NativeVideoPlan(size, 6000, 30_000, 5, set(105)));
        assertThrows(IllegalArgumentException.class, () -> new NativeVideoPlan(NativeMedia.MAX_BYTES, 6000, 30_000, 5, set()));
        assertThrows(IllegalArgumentException.class, () -> new NativeVideoPlan(500_000_001L, 6000, 30_000, 5, set()));
    }

    @Test public void updateFloorNeverGoesBack() throws IOException {
        // Only a first value above 47 makes the update required.
        assertTrue(NativeUpdatePolicy.required(48, 47));
        assertFalse(NativeUpdatePolicy.required(47, 47));
        // installable holds only when the first value, 48, beats 47 and meets the third, 48. It
        // fails when the codes are equal, and when the third value, 49, exceeds the first.
        assertTrue(NativeUpdatePolicy.installable(48, 47, 48));
        assertFalse(NativeUpdatePolicy.installable(47, 47, 0));
        assertFalse(NativeUpdatePolicy.installable(48, 47, 49));
        // acceptFloor returns normally for (48, 48, 49). It throws IOException when the second
        // value drops to 0, or when the first two, 50, pass 49.
        NativeUpdatePolicy.acceptFloor(48, 48, 49);
        assertThrows(IOException.class, () -> NativeUpdatePolicy.acceptFloor(48, 0, 49));
        assertThrows(IOException.class, () -> NativeUpdatePolicy.acceptFloor(50, 50, 49));
        assertEquals("0.6.41", NativeUpdatePolicy.publicVersion("0.6.41-wechat"));
    }

    @Test public void originsCompareHostsAndNameOneFileEach() {
        String entry = "https://app.garnotro.example/android/wechat/update.json";
        // Host case is ignored, and an explicit 443 matches the implied HTTPS port. A different
        // scheme, port or host breaks the match, and so does user info or a query.
        assertTrue(NativeOriginPolicy.same("https://APP.garnotro.example:443/any", entry));
        assertFalse(NativeOriginPolicy.same("http://app.garnotro.example/", entry));
        assertFalse(NativeOriginPolicy.same("https://app.garnotro.example:8443/", entry));
        assertFalse(NativeOriginPolicy.same("https://user@app.garnotro.example/", entry));
        assertFalse(NativeOriginPolicy.same("https://app.garnotro.example/?q=1", entry));
        assertFalse(NativeOriginPolicy.same("https://other.example/", entry));
        assertTrue(NativeOriginPolicy.apk("https://app.garnotro.example/android/wechat/app.apk"));
        assertFalse(NativeOriginPolicy.apk("https://app.garnotro.example/android/wechat/other.apk"));
        assertFalse(NativeOriginPolicy.apk("https://updates.example/android/wechat/app.apk"));
        String name = NativeOriginPolicy.databaseName("native-drafts", "https://app.garnotro.example");
        // The name is the prefix, 24 lowercase hex characters derived from the origin, and
        // .sqlite. It is stable for one origin and differs across origins, so each origin gets its
        // own file.
        assertTrue(name.matches("native-drafts-[0-9a-f]{24}\\.sqlite"));
        assertEquals(name, NativeOriginPolicy.databaseName("native-drafts", "https://app.garnotro.example"));
        assertNotEquals(name, NativeOriginPolicy.databaseName("native-drafts", "https://app.service.example"));
    }

    @Test public void encodeKeepsValuesWholeAndCauseUnwraps() {
        // Reserved characters are all encoded, space becomes %20 rather than +, and the non-ASCII
        // character becomes its three UTF-8 bytes, so the value stays one URL component.
        assertEquals("a%20b%2Fc%26d%3D%E4%BD%A0", NativeMainActivity.enc("a b/c&d=你"));
        IOException inner = new IOException("x");
        // cause peels both CompletionException layers down to the IOException, and returns a plain
        // exception unchanged.
        assertSame(inner, NativeMainActivity.cause(new CompletionException(new CompletionException(inner))));
        assertSame(inner, NativeMainActivity.cause(inner));
    }
}
