/*
 * Stand-in for the service's update channel (part of ServiceStub, not the real server): app.apk is
 * the APK the build made and signed, and update.json describes the bytes served, with their size and
 * SHA-256 and the SHA-256 of the certificate that signed the built file. A test may offer another
 * version or floor, serve other bytes or publish another hash through the public fields.
 */
package app.garnotro.stub;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;

public final class StubUpdates implements ServiceStub.Area {
    /** The bytes served as app.apk and described by update.json. */
    public byte[] apk;
    public long versionCode;
    public String versionName;
    /** The floor; 0 leaves it out of update.json. */
    public long minimumVersionCode;
    /** The SHA-256 published; null publishes that of apk. */
    public String sha256;
    private String certificateSha256;

    StubUpdates(ServiceStub stub) {
        stub.area(this);
        stub.route("GET", "/android/wechat/update.json", request -> {
            JSONObject json = new JSONObject().put("schemaVersion", 1).put("applicationId", "app.amx.replica3")
                    .put("variant", "wechat").put("versionCode", versionCode).put("versionName", versionName)
                    .put("bytes", apk.length).put("sha256", sha256 != null ? sha256 : sha256(apk))
                    .put("certificateSha256", certificateSha256).put("apkUrl", "https://"
                            + request.exchange.getRequestHeaders().getFirst("Host") + "/android/wechat/app.apk");
            return minimumVersionCode > 0 ? json.put("minimumVersionCode", minimumVersionCode) : json;
        });
        stub.route("GET", "/android/wechat/app.apk", request -> {
            request.exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            request.exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream output = request.exchange.getResponseBody()) {
                output.write(apk);
            }
            return null;
        });
    }

    /** Back to the built APK (-Dstub.apk) at its version (-Dstub.apkVersion=code:name), no floor. */
    @Override public void reset(JSONObject seed) throws Exception {
        File file = new File(System.getProperty("stub.apk"));
        apk = Files.readAllBytes(file.toPath());
        String[] version = System.getProperty("stub.apkVersion").split(":", 2);
        versionCode = Long.parseLong(version[0]);
        versionName = version[1];
        minimumVersionCode = 0;
        sha256 = null;
        // Its v1 signature (beside v2 and v3) names the signer; JarFile checks it as the entry is read.
        try (JarFile jar = new JarFile(file, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream input = jar.getInputStream(entry)) {
                input.readAllBytes();
            }
            certificateSha256 = sha256(entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded());
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item & 0xff));
        return hex.toString();
    }
}
