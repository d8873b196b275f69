/*
 * Fetches a release manifest and APK updates from one fixed HTTPS origin and accepts an APK only
 * after several independent checks. latest downloads a size-capped manifest and parseRelease
 * checks its version format, channel, version code, a path derived from the version, a SHA-256
 * string and a size. download streams the APK into a temporary file through copyVerified, which
 * enforces the size and digest and reports progress and cancellation. verifyArchive then checks
 * package name, minimum SDK, version and signer set against the installed app before the file is
 * renamed into place. isOfficialInstall separately tests whether this install carries the expected
 * package name and a single signer whose certificate digest matches a constant.
 */
package com.brasavel.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** 只接受官网固定 HTTPS 来源和官方签名的同名安装包，防止任何二级路径被当作升级渠道。 */
final class UpdateClient {
    static final String SITE = "https://app.vendor.example/";
    static final String PACKAGE = "com.brasavel.app.preview";
    /**
     * Every request path is resolved against this origin; the system property beadfun.update.origin
     * points it at another host, such as this machine.
     */
    private static final URI ORIGIN = URI.create(System.getProperty("beadfun.update.origin", SITE));
    /**
     * The manifest is capped at 32 KiB and the APK at 32 MiB; the APK cap also bounds the size
     * field in the manifest.
     */
    private static final int MANIFEST_LIMIT = 32 * 1024;
    private static final int APK_LIMIT = 32 * 1024 * 1024;
    /**
     * Lowercase hex SHA-256 compared with the digest of the sole signing certificate in
     * isOfficialInstall.
     */
    private static final String OFFICIAL_SIGNER =
            "20f03ac8ca8b370e4ff8db92c8d91a68388542bac460451ee88f1ba8dd42274d";

    private final Context context;

    UpdateClient(Context context) {
        // Keeps the application context rather than the caller's, so a short-lived context passed
        // in is not retained.
        this.context = context.getApplicationContext();
    }

    Release latest() throws IOException {
        return parseRelease(new String(manifestBytes(), StandardCharsets.UTF_8));
    }

    /**
     * The version must be three dot-separated groups of 1 to 6 digits, such as 1.4.0, and the path
     * must then equal downloads/Brasavel-Android-1.4.0-debug.apk exactly; JSON errors surface as
     * IOException.
     */
    static Release parseRelease(String raw) throws IOException {
        try {
            JSONObject object = new JSONObject(raw);
            String version = object.getString("version");
            if (!version.matches("[0-9]{1,6}(\\.[0-9]{1,6}){2}")
                    || !"debug".equals(object.getString("channel"))) {
                throw new IOException("更新清单的版本或渠道无效");
            }
            int code = positiveInt(object.opt("versionCode"), Integer.MAX_VALUE);
            JSONObject apk = object.getJSONObject("apk");
            String path = apk.getString("path");
            String expectedPath = "downloads/Brasavel-Android-" + version + "-debug.apk";
            String sha256 = apk.getString("sha256");
            if (!expectedPath.equals(path) || !sha256.matches("[a-f0-9]{64}")) {
                throw new IOException("更新清单的文件路径或校验值无效");
            }
            return new Release(version, code, path, positiveInt(apk.opt("size"), APK_LIMIT), sha256);
        } catch (JSONException error) {
            throw new IOException("更新清单无法读取", error);
        }
    }

    /**
     * Accepts only Integer or Long values within 1 to limit, so a string "5", a double, 0 or a
     * size above 32 MiB all fail.
     */
    private static int positiveInt(Object value, int limit) throws IOException {
        if ((value instanceof Integer || value instanceof Long) && value instanceof Number number) {
            long parsed = number.longValue();
            if (parsed > 0 && parsed <= limit) {
                return (int) parsed;
            }
        }
        throw new IOException("更新清单的数字超出范围");
    }

    /**
     * Reads in 4 KiB blocks and fails as soon as the total would pass 32 KiB, so an oversized body
     * is never fully buffered.
     */
    private byte[] manifestBytes() throws IOException {
        HttpsURLConnection connection = connect("release.json", 0);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > MANIFEST_LIMIT) {
                    throw new IOException("更新清单过大");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * After a successful rename the temporary path no longer exists, so the final delete only
     * removes leftovers of failed or cancelled attempts.
     */
    File download(Release release, BooleanSupplier cancelled,
                  IntConsumer progress) throws IOException {
        if (!PACKAGE.equals(context.getPackageName())) {
            throw new IOException("更新渠道不匹配");
        }
        File directory = updateDirectory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建更新目录");
        }
        File partial = File.createTempFile("incoming-", ".part", directory);
        try {
            // The size from the manifest lets connect reject a mismatched Content-Length before
            // any body is read.
            HttpsURLConnection connection = connect(release.path(), release.size());
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                copyVerified(input, output, release, cancelled, progress);
            } finally {
                connection.disconnect();
            }
            verifyArchive(partial, release);
            // Checked again after verification so a cancellation arriving late still produces no
            // file.
            if (cancelled.getAsBoolean()) {
                throw new InterruptedIOException("已取消下载");
            }
            // The name carries the version code and digest, for example update-42-<digest>.apk, in
            // the same directory as the temporary file.
            File verified = new File(directory,
                    "update-" + release.code() + "-" + release.digest() + ".apk");
            if (!partial.renameTo(verified)) {
                throw new IOException("无法保存更新包");
            }
            return verified;
        } finally {
            partial.delete();
        }
    }

    /**
     * Percent uses a long multiply, so 5,000,000 of 20,000,000 bytes gives 25, and is reported
     * only when it changes, at most 101 times; a short body or digest mismatch fails after the
     * loop.
     */
    static void copyVerified(InputStream input, OutputStream output, Release release,
            BooleanSupplier cancelled,
            IntConsumer progress) throws IOException {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[64 * 1024];
        int total = 0;
        int lastProgress = -1;
        int read;
        while (!cancelled.getAsBoolean() && (read = input.read(buffer)) != -1) {
            total += read;
            if (total > release.size()) {
                throw new IOException("安装包超过预期大小");
            }
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
            int percent = (int) (total * 100L / release.size());
            if (percent != lastProgress) {
                progress.accept(percent);
                lastProgress = percent;
            }
        }
        if (cancelled.getAsBoolean()) {
            throw new InterruptedIOException("已取消下载");
        }
        if (total != release.size() || !release.digest().equals(hex(digest.digest()))) {
            throw new IOException("安装包校验失败，请重试");
        }
    }

    /**
     * With redirects disabled any non-200 answer, a 3xx included, is rejected; the length check is
     * skipped when expectedSize is 0 or the server gives no length, and on success the caller must
     * disconnect.
     */
    private static HttpsURLConnection connect(String path, int expectedSize) throws IOException {
        HttpsURLConnection connection =
                (HttpsURLConnection) ORIGIN.resolve(path).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("官网更新服务暂时不可用");
            }
            long length = connection.getContentLengthLong();
            if (expectedSize > 0 && length >= 0 && length != expectedSize) {
                throw new IOException("官网安装包大小与清单不一致");
            }
            return connection;
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
    }

    /**
     * The candidate must have the installed package name, run on this SDK, match the manifest's
     * code and version exactly and be strictly newer; signers are then compared as equal-length
     * sets, so order does not matter.
     */
    void verifyArchive(File apk, Release release) throws IOException {
        PackageManager packages = context.getPackageManager();
        int flags = signingFlags();
        PackageInfo candidate = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = installedPackage(context, flags);
        if (candidate == null || !installed.packageName.equals(candidate.packageName)
                || candidate.applicationInfo == null
                || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || versionCode(candidate) != release.code()
                || !release.version().equals(candidate.versionName)
                || !isNewer(release, versionCode(installed))) {
            throw new IOException("安装包版本、包名或适用系统不匹配");
        }
        Signature[] installedSigners = signers(installed);
        Signature[] newSigners = signers(candidate);
        if (installedSigners == null || installedSigners.length == 0 || newSigners == null
                || newSigners.length != installedSigners.length
                || !new HashSet<>(Arrays.asList(installedSigners))
                .equals(new HashSet<>(Arrays.asList(newSigners)))) {
            throw new IOException("安装包签名与当前应用不匹配");
        }
    }

    static boolean isOfficialInstall(Context context) {
        if (!PACKAGE.equals(context.getPackageName())) {
            return false;
        }
        Signature[] signers = signers(installedPackage(context, signingFlags()));
        return signers != null && signers.length == 1 && OFFICIAL_SIGNER.equals(
                hex(sha256().digest(signers[0].toByteArray())));
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Two lowercase hex digits per byte, so -1 becomes ff.
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            output.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return output.toString();
    }

    /**
     * Requests signing certificates on API 28 and later and the older signatures field on every
     * level.
     */
    private static int signingFlags() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : 0)
                | PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /**
     * Looks up this app's own package; not finding it is treated as an unchecked error.
     */
    static PackageInfo installedPackage(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException("Unable to locate this app", error);
        }
    }

    @SuppressWarnings("deprecation")
    static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    /**
     * Strictly greater, so an equal version code is not an update.
     */
    static boolean isNewer(Release release, long installedVersion) {
        return release.code() > installedVersion;
    }

    static File updateDirectory(Context context) {
        return new File(context.getCacheDir(), "official-updates");
    }

    /**
     * digest is the expected lowercase hex SHA-256 of the APK and size its exact byte count.
     */
    record Release(String version, int code, String path, int size, String digest) {
    }
}
