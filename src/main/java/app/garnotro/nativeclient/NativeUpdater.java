/*
 * Checks a fixed metadata endpoint for a newer native APK, downloads it into the cache, verifies
 * it, and hands it to the system installer. Control runs from check to metadata on the single
 * worker thread, then to showUpdateResult on the UI thread, then to download, verifyPackage and
 * promptInstall. The activity's result callback re-enters through result, which can call install
 * to re-verify the cached file before prompting again. The active flag allows only one check,
 * download or re-verification at a time, while cancelled, closed and connection let the UI thread
 * abort a running transfer. The floor stored under "minimum" in shared preferences is read at
 * construction and updated after each accepted check, and through the requirement callback it
 * decides whether an update is mandatory.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/** 原生 APK 独立更新：固定端点、大小/SHA-256 校验、签名一致后交给系统安装器，保留数据。 */
final class NativeUpdater {
    /**
     * Request codes passed to startActivityForResult; result reacts only to these two.
     */
    static final int SOURCES = 6201;
    static final int INSTALL = 6202;
    /**
     * Upper bound of 128 MiB (134,217,728 bytes) on the bytes value the metadata may declare.
     */
    private static final long CAP = 128L * 1024 * 1024;
    private final Activity activity;
    /**
     * Receives the result of NativeUpdatePolicy.required whenever the floor is read; it is always
     * invoked on the UI thread.
     */
    private final Consumer<Boolean> requirement;
    /**
     * One thread serialises all network, disk and preference work. At most four tasks can wait,
     * and AbortPolicy makes execute throw RejectedExecutionException when the queue is full or
     * after shutdownNow.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Set with compareAndSet at the start of check, download and install, and cleared on every
     * exit path of their worker tasks, Errors included, so a second request is ignored while one
     * runs.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    private volatile boolean closed;
    private volatile boolean cancelled;
    /**
     * The connection currently in use, published so cancel can disconnect it from the UI thread;
     * cleared in finally blocks once the request ends.
     */
    private volatile HttpURLConnection connection;
    /**
     * The renamed candidate file, set together with verified only after a full download and
     * verification; install and promptInstall require both.
     */
    private File ready;
    private JSONObject verified;
    /**
     * True from launching the installer until result runs; check does nothing meanwhile.
     */
    private boolean installing;

    NativeUpdater(Activity nativeActivity, Consumer<Boolean> updateRequirement) {
        activity = nativeActivity;
        requirement = updateRequirement;
        // Reading preferences can touch disk, so the stored floor is loaded on the worker and the
        // requirement is reported on the UI thread before any check completes.
        worker.execute(() -> {
            long minimum = activity.getSharedPreferences("native-update-v1", Activity.MODE_PRIVATE)
                    .getLong("minimum", 0);
            ui(() -> requirement.accept(
                    NativeUpdatePolicy.required(minimum, BuildConfig.VERSION_CODE)));
        });
    }

    /**
     * Turns each validation into an IOException whose message failure later shows and scans for
     * keywords.
     */
    static void need(boolean ok, String message) throws IOException {
        if (!ok) throw new IOException(message);
    }

    private HttpURLConnection open(String address) throws Exception {
        // Refuses any URL that NativeOriginPolicy.same does not accept against the configured
        // metadata address, and both the metadata and the APK requests pass through here.
        need(NativeOriginPolicy.same(address, BuildConfig.UPDATE_URL), "更新源不符合配置");
        HttpURLConnection opened = (HttpURLConnection) new URL(address).openConnection();
        opened.setConnectTimeout(10_000);
        opened.setReadTimeout(30_000);
        // Redirects are not followed, so a 3xx response fails the caller's response-code check
        // instead of leaving the checked origin.
        opened.setInstanceFollowRedirects(false);
        opened.setRequestProperty("Accept", "application/json,application/vnd.android.package-archive");
        connection = opened;
        return opened;
    }

    private JSONObject metadata() throws Exception {
        HttpURLConnection value = open(BuildConfig.UPDATE_URL);
        try {
            need(value.getResponseCode() == 200, "更新服务尚未开通或暂时不可用");
            try (InputStream input = value.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stops once the body would pass 16 KiB: 14,000 bytes held plus a 4,096-byte
                    // read gives 18,096 > 16,384 and throws.
                    need(output.size() + read <= 16 * 1024, "更新信息过长");
                    output.write(buffer, 0, read);
                }
                JSONObject json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                // getString and getLong throw JSONException for missing or mistyped fields, and
                // failure treats that as a failed security check.
                need(json.optInt("schemaVersion") == 1
                                && json.getString("applicationId").equals("app.amx.replica3")
                                && json.getString("variant").equals("wechat"),
                        "更新包身份不匹配");
                need(json.getLong("versionCode") > 0
                                && json.getString("versionName").matches("[0-9A-Za-z.-]{1,50}"),
                        "更新版本无效");
                need(json.getLong("bytes") > 0 && json.getLong("bytes") <= CAP
                                && json.getString("sha256").matches("[0-9a-f]{64}")
                                && json.getString("certificateSha256").matches("[0-9a-f]{64}")
                                && NativeOriginPolicy.apk(json.getString("apkUrl")),
                        "更新包校验信息不完整");
                // The floor may be absent (0) but must not exceed the offered versionCode; minimum
                // 50 with versionCode 48 is rejected.
                long minimum = json.optLong("minimumVersionCode", 0);
                need(minimum >= 0 && minimum <= json.getLong("versionCode"),
                        "最低版本配置无效");
                return json;
            }
        } finally {
            // Always disconnects and unpublishes the connection, whether parsing succeeded or
            // threw.
            value.disconnect();
            connection = null;
        }
    }

    void check() { check(false); }

    void checkAutomatic() { check(true); }
    /**
     * Silent runs suppress the no-update message and error dialogs, but they still show the prompt
     * when a newer version exists.
     */
    private void check(boolean silent) {
        // Ignored once closed, while the installer is open, or while another task holds active.
        if (closed || installing || !active.compareAndSet(false, true)) return;
        cancelled = false;
        worker.execute(() -> {
            SharedPreferences preferences = activity.getSharedPreferences(
                    "native-update-v1", Activity.MODE_PRIVATE);
            long durable = preferences.getLong("minimum", 0);
            try {
                JSONObject json = metadata();
                long minimum = json.optLong("minimumVersionCode", 0);
                // acceptFloor gets the stored floor, the new floor and the offered version before
                // the commit, so the new floor is stored only if that call returns normally.
                NativeUpdatePolicy.acceptFloor(durable, minimum, json.getLong("versionCode"));
                // commit is synchronous and returns false on a write failure, which becomes an
                // error here instead of being ignored.
                need(preferences.edit().putLong("minimum", minimum).commit(), "更新状态保存失败");
                // Released before posting to the UI so the prompt's download button can acquire
                // active again.
                active.set(false);
                ui(() -> showUpdateResult(json, silent));
            } catch (Exception e) {
                active.set(false);
                ui(() -> {
                    // On failure the requirement is recomputed from the floor persisted before
                    // this check, so a failed check leaves it unchanged.
                    requirement.accept(
                            NativeUpdatePolicy.required(durable, BuildConfig.VERSION_CODE));
                    if (!silent) failure("更新检查未完成：", e);
                });
            } catch (Error error) {
                // Errors still release active before propagating, so later checks are not blocked
                // forever.
                active.set(false);
                throw error;
            }
        });
    }

    /**
     * Runs on the UI thread with metadata that has already passed validation.
     */
    private void showUpdateResult(JSONObject json, boolean silent) {
        long minimum = json.optLong("minimumVersionCode", 0);
        requirement.accept(
                NativeUpdatePolicy.required(minimum, BuildConfig.VERSION_CODE));
        long version = json.optLong("versionCode");
        // Nothing is offered when versionCode is not above this build's VERSION_CODE.
        if (version <= BuildConfig.VERSION_CODE) {
            if (!silent) message("当前版本无需更新");
            return;
        }
        // The title and the negative button depend on required(minimum, VERSION_CODE); when it is
        // true, declining finishes the activity instead of only closing the dialog.
        NativeDialogs.builder(activity, null)
                .setTitle(NativeUpdatePolicy.required(
                        minimum, BuildConfig.VERSION_CODE) ? "此版本需要更新"
                        : "发现新版本")
                .setMessage("版本 "
                        + NativeUpdatePolicy.publicVersion(
                        json.optString("versionName"))
                        + "。覆盖安装保留应用数据，下载完成后会核对包身份与签名。")
                .setPositiveButton("下载更新", (dialog, which) -> download(json))
                .setNegativeButton(NativeUpdatePolicy.required(
                        minimum, BuildConfig.VERSION_CODE) ? "退出应用" : "稍后",
                        (dialog, which) -> {
                            if (NativeUpdatePolicy.required(minimum, BuildConfig.VERSION_CODE))
                                activity.finish();
                        })
                .show();
    }

    /**
     * The metadata is re-read here for bytes, sha256 and apkUrl during the transfer.
     */
    private void download(JSONObject json) {
        if (closed || !active.compareAndSet(false, true)) return;
        cancelled = false;
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("正在下载并验证更新…");
        dialog.setCancelable(false);
        // The dialog cannot be dismissed with back, so this button is the only user abort; cancel
        // disconnects the live connection, and the blocked read then throws.
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", (d, w) -> cancel());
        dialog.show();
        worker.execute(() -> {
            File directory = null;
            File partial = null;
            try {
                directory = new File(activity.getCacheDir(), "native-updates");
                // A failed mkdir leaves directory null so the next check reports it.
                if (!directory.isDirectory() && !directory.mkdir()) directory = null;
                need(directory != null, "无法准备更新目录");
                // Requires room for twice the declared size plus 32 MiB; for bytes of 50 MiB, more
                // than 132 MiB must be free.
                need(directory.getUsableSpace() > json.getLong("bytes") * 2 + 32 * 1024 * 1024,
                        "空间不足，无法安全准备更新");
                partial = new File(directory, "candidate.partial");
                File candidate = new File(directory, "candidate.apk");
                HttpURLConnection apk = open(json.getString("apkUrl"));
                try {
                    need(apk.getResponseCode() == 200, "下载失败");
                    long length = apk.getContentLengthLong();
                    // -1 means the server sent no length, which is allowed because the loop counts
                    // the bytes itself.
                    need(length == -1 || length == json.getLong("bytes"), "更新包长度不匹配");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long total = 0;
                    try (InputStream input = apk.getInputStream();
                         FileOutputStream output = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked for each chunk, so a cancel that arrives between reads stops
                            // the download.
                            need(!cancelled && !closed, "更新已取消");
                            total += read;
                            // Aborts as soon as the stream exceeds the declared size instead of
                            // writing an oversized file.
                            need(total <= json.getLong("bytes"), "更新包超过声明长度");
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                        }
                        // Forces the partial file to storage before it is treated as complete and
                        // moved.
                        output.getFD().sync();
                    }
                    // The size and the SHA-256 of the streamed bytes must both equal the metadata
                    // before the package itself is inspected.
                    need(total == json.getLong("bytes")
                            && hex(digest.digest()).equals(json.getString("sha256")), "更新包完整性校验失败");
                    verifyPackage(partial, json);
                    need(!cancelled && !closed, "更新已取消");
                    // The atomic rename means candidate.apk is either the previous file or a fully
                    // verified one, never a partly written file.
                    Files.move(partial.toPath(), candidate.toPath(), StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                    ready = candidate;
                    // Copied through toString, so the stored metadata is a separate JSONObject
                    // from the one passed in.
                    verified = new JSONObject(json.toString());
                    active.set(false);
                    ui(() -> {
                        dialog.dismiss();
                        promptInstall();
                    });
                } finally {
                    apk.disconnect();
                    connection = null;
                }
            } catch (Exception e) {
                // Deletes only the partial file; an earlier candidate.apk is left in place.
                if (partial != null) partial.delete();
                active.set(false);
                ui(() -> {
                    dialog.dismiss();
                    // A cancel surfaces as an exception from the aborted read or from a need
                    // check, and cancelled selects the milder message.
                    if (cancelled) message("更新已取消，当前应用与数据已保留。");
                    else failure("更新未安装：", e);
                });
            } catch (Error error) {
                active.set(false);
                throw error;
            }
        });
    }

    /**
     * Lowercase two-digit hex per byte, matching the [0-9a-f]{64} patterns in the metadata;
     * masking with 0xff turns byte -1 into 255, printed "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte item : bytes) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }

    /**
     * Compares the archive with the running app. It requires the same package name, an exact
     * versionCode and versionName, installability per policy against VERSION_CODE and the stored
     * floor, and a single signer whose certificate digest matches both the installed signer and
     * certificateSha256.
     */
    private void verifyPackage(File file, JSONObject json) throws Exception {
        int flags = PackageManager.GET_SIGNATURES
                | (Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
        PackageManager manager = activity.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        need(archive != null && archive.packageName.equals(installed.packageName), "安装包应用身份不一致");
        long archiveVersion = Build.VERSION.SDK_INT >= 28
                ? archive.getLongVersionCode() : archive.versionCode;
        need(archiveVersion == json.getLong("versionCode")
                        && NativeUpdatePolicy.installable(archiveVersion,
                        BuildConfig.VERSION_CODE,
                        activity.getSharedPreferences("native-update-v1",
                                Activity.MODE_PRIVATE).getLong("minimum", 0))
                        && json.getString("versionName").equals(archive.versionName),
                "安装包版本不一致");
        // Falls back to signatures when signingInfo is null.
        Signature[] candidates = Build.VERSION.SDK_INT >= 28 && archive.signingInfo != null
                ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        Signature[] current = Build.VERSION.SDK_INT >= 28 && installed.signingInfo != null
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Exactly one signer is required on each side; multiple signers are rejected rather than
        // compared.
        need(candidates != null && current != null && candidates.length == 1
                && current.length == 1, "安装包签名不可核实");
        String candidate = hex(MessageDigest.getInstance("SHA-256").digest(candidates[0].toByteArray()));
        String currentDigest = hex(MessageDigest.getInstance("SHA-256").digest(current[0].toByteArray()));
        need(candidate.equals(currentDigest)
                        && candidate.equals(json.getString("certificateSha256")),
                "安装包签名不匹配");
    }

    /**
     * Re-verification path used after the settings screen or a retry: the file already on disk is
     * checked again before prompting.
     */
    private void install() {
        if (closed || cancelled || ready == null || verified == null
                || !active.compareAndSet(false, true)) return;
        File file = ready;
        JSONObject json = verified;
        worker.execute(() -> {
            try {
                verifyPackage(file, json);
                // Re-checks length and full hash because the cached file could have changed since
                // the download.
                need(file.length() == json.getLong("bytes")
                        && hash(file).equals(json.getString("sha256")), "更新文件已变化");
                need(!cancelled && !closed, "更新已取消");
                active.set(false);
                ui(this::promptInstall);
            } catch (Exception e) {
                active.set(false);
                ui(() -> failure("未能安装更新：", e));
            } catch (Error error) {
                active.set(false);
                throw error;
            }
        });
    }
    private void promptInstall() {
        if (closed || cancelled || ready == null || verified == null) return;
        try {
            // Without install permission, sends the user to the per-app unknown-sources screen;
            // returning with SOURCES reaches result, which calls install.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                NativeDialogs.builder(activity, null)
                        .setMessage("请仅为此应用开启安装更新权限，随后返回继续。")
                        .setPositiveButton("打开系统设置", (dialog, which) -> activity.startActivityForResult(
                                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName())), SOURCES))
                        .setNegativeButton("取消", (dialog, which) -> cancel()).show();
                return;
            }
            // The installer reads the file through a content URI on the authority of the package
            // name plus ".updates", and FLAG_GRANT_READ_URI_PERMISSION lets it open that URI.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/candidate.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set before launching so check stays blocked until result, or a failed launch, clears it.
            installing = true;
            activity.startActivityForResult(intent, INSTALL);
        } catch (RuntimeException exception) {
            installing = false;
            failure("无法打开系统安装器：", exception);
        }
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Takes the request code from the activity's result callback; no result code is examined, so a
     * finished or abandoned install shows the same retry dialog.
     */
    void result(int code) {
        if (code != SOURCES && code != INSTALL) return;
        installing = false;
        if (code == SOURCES) {
            install();
            return;
        }
        NativeDialogs.builder(activity, null)
                .setMessage("若系统尚未完成更新，可重试应用内安装，或打开官方下载页。覆盖安装保留账号和草稿，无需卸载。")
                .setPositiveButton("重试安装", (dialog, which) -> install())
                .setNeutralButton("官方下载页", (dialog, which) -> NativeExternalDownload.open(activity))
                .setNegativeButton("稍后", null)
                .show();
    }

    private void cancel() {
        // The flag is set before disconnecting, so the worker woken by the broken read sees
        // cancelled and reports a cancellation.
        cancelled = true;
        HttpURLConnection value = connection;
        if (value != null) value.disconnect();
    }

    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            // Drops UI work once closed or finishing, so late worker results do not open dialogs
            // on a finishing activity.
            if (!closed && !activity.isFinishing()) action.run();
        });
    }

    private void failure(String prefix, Exception exception) {
        String detail = safe(exception);
        // The exception type or keywords in the message decide trust; when true, the external
        // download button is hidden and the text asks the user to retry or contact an
        // administrator.
        boolean trust = exception instanceof SSLException
                || exception instanceof JSONException
                || exception instanceof SecurityException
                || exception instanceof IllegalArgumentException
                || detail.contains("身份") || detail.contains("签名")
                || detail.contains("校验") || detail.contains("长度")
                || detail.contains("版本") || detail.contains("源不符合")
                || detail.contains("最低版本") || detail.contains("已变化")
                || detail.contains("更新信息过长") || detail.contains("超过声明");
        AlertDialog.Builder builder = NativeDialogs.builder(activity, null)
                .setTitle("更新未完成")
                .setMessage(prefix + detail
                        + "。当前应用与数据已保留，无需卸载。"
                        + (trust ? "安全校验未通过，请重试应用内更新或联系管理员。"
                        : "也可在浏览器打开官方下载页，再下载同一正式签名的更新包。"))
                .setPositiveButton("重试应用内更新", (dialog, which) -> check())
                .setNegativeButton("稍后", null);
        if (!trust) {
            builder.setNeutralButton("官方下载页",
                    (dialog, which) -> NativeExternalDownload.open(activity));
        }
        builder.show();
    }

    private void message(String text) {
        NativeDialogs.builder(activity, null)
                .setMessage(text)
                .setPositiveButton("知道了", null)
                .show();
    }

    private static String safe(Exception exception) {
        // Only IOException messages, which here mostly come from need, are shown; any other
        // exception shows a generic retry text.
        return exception instanceof IOException && exception.getMessage() != null
                ? exception.getMessage() : "请稍后重试";
    }

    /**
     * Marks closed, aborts any transfer and interrupts the worker; check, download and install
     * return early afterwards.
     */
    void close() {
        closed = true;
        cancel();
        worker.shutdownNow();
    }
}
