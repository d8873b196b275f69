/*
 * Drives in-app updates for one activity: a single background worker fetches and downloads
 * releases through UpdateClient, and every result is posted back to the UI thread, where plain
 * fields track whether work is running, which release is on offer and which APK awaits install.
 * The host must forward onResume, onPause, the permission result and close. Prompts appear only
 * while resumed, and at most one dialog is open at a time through popup. A finished download
 * becomes pendingInstall, which goes to the system installer once installing packages is allowed,
 * possibly after a trip through the settings screen.
 */
package com.brasavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brasavel.app.UpdateClient.Release;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class AppUpdates {
    /**
     * Request code for the unknown-sources settings screen, so the host can recognise that result
     * and call onPermissionResult.
     */
    static final int INSTALL_PERMISSION_REQUEST = 14;

    /**
     * Six hours between automatic checks, measured on elapsedRealtime, so wall-clock changes don't
     * shift it.
     */
    private static final long CHECK_INTERVAL = 6L * 60L * 60_000L;
    /**
     * Fifteen minutes; replaces the check interval after a failed check, so errors are retried
     * sooner.
     */
    private static final long RETRY_INTERVAL = 15L * 60_000L;
    /**
     * One day; an automatic prompt for a release already seen is suppressed within this window of
     * the stored seenAt time.
     */
    private static final long REMINDER_INTERVAL = 24L * 60L * 60_000L;

    private final Activity activity;
    private final BooleanSupplier canPrompt;
    private final UpdateClient client;
    private final PackageInfo installed;
    private final boolean inAppUpdateSupported;
    private final SharedPreferences reminders;
    /**
     * A single thread, so a check and a download queue behind each other instead of running at
     * once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private boolean resumed;
    /**
     * True while a check or download runs; it is read and written only on the UI thread, because
     * worker results arrive through onUi.
     */
    private boolean busy;
    /**
     * Set while the settings screen is open; installPending and onResume leave the pending APK
     * alone until onPermissionResult clears it.
     */
    private boolean requestingPermission;
    /**
     * Zero at construction, so the first resume checks at once.
     */
    private long nextAutomaticCheck;
    /**
     * Newest release found to be newer than the installed one, kept so a later resume can offer it
     * again.
     */
    private Release available;
    private File pendingInstall;
    /**
     * The one open dialog; show refuses to open another while it is set, and dismiss listeners
     * clear it.
     */
    private AlertDialog popup;
    /**
     * Cancel flag of the running download, so close can stop it; null when no download runs.
     */
    private AtomicBoolean cancelling;

    AppUpdates(Activity activity, BooleanSupplier canPrompt) {
        this.activity = activity;
        this.canPrompt = canPrompt;
        client = new UpdateClient(activity);
        installed = UpdateClient.installedPackage(activity, 0);
        // Decided once: when false, no automatic check ever runs and a manual check only points to
        // the download site.
        inAppUpdateSupported = UpdateClient.isOfficialInstall(activity);
        reminders = activity.getSharedPreferences("update-reminders", Activity.MODE_PRIVATE);
    }

    String versionLabel() {
        return "当前版本 " + installed.versionName;
    }

    /**
     * Only one action per resume, by priority: install a finished download unless the permission
     * screen is pending, else run an automatic check when due, else offer a known release again.
     */
    void onResume() {
        resumed = true;
        if (pendingInstall != null && !requestingPermission) {
            installPending();
        } else if (!busy && inAppUpdateSupported && SystemClock.elapsedRealtime() >= nextAutomaticCheck) {
            check(false);
        } else if (available != null && canPrompt.getAsBoolean()) {
            offer(available, false);
        }
    }

    void onPause() {
        resumed = false;
    }

    void close() {
        // The flag is set before shutdownNow, so the download sees cancellation through its
        // supplier even if it ignores the interrupt.
        if (cancelling != null) cancelling.set(true);
        if (popup != null) popup.dismiss();
        worker.shutdownNow();
    }

    /**
     * A manual check gets a toast for every outcome, and offer skips the canPrompt and reminder
     * limits for it.
     */
    void check(boolean manual) {
        if (!inAppUpdateSupported) {
            if (manual) {
                show(new AlertDialog.Builder(activity)
                        .setTitle("从官网获取更新")
                        .setMessage("当前安装包无法使用应用内更新。可以到官网获取拼豆星球体验版。请保留当前应用，避免丢失本机作品。")
                        .setNegativeButton("关闭", null)
                        .setPositiveButton("打开下载站", (dialog, which) -> openDownloadSite()));
            }
            return;
        }
        if (busy) {
            if (manual) toast("正在检查或下载更新");
            return;
        }
        // A downloaded but uninstalled APK takes precedence over a new network check.
        if (pendingInstall != null) {
            installPending();
            return;
        }

        busy = true;
        // The deadline moves forward when the check starts, so resumes during the check don't
        // start another.
        nextAutomaticCheck = SystemClock.elapsedRealtime() + CHECK_INTERVAL;
        if (manual) toast("正在检查更新…");
        worker.execute(() -> {
            try {
                Release release = client.latest();
                onUi(() -> {
                    busy = false;
                    // A release no newer than the installed version code clears available, so a
                    // stale offer is not shown again on resume.
                    if (UpdateClient.isNewer(release, UpdateClient.versionCode(installed))) {
                        available = release;
                        offer(release, manual);
                    } else {
                        available = null;
                        if (manual) toast("已是最新版本");
                    }
                });
            } catch (IOException | RuntimeException error) {
                Log.w("BeadFunUpdate", "Unable to check for an update", error);
                onUi(() -> {
                    busy = false;
                    nextAutomaticCheck = SystemClock.elapsedRealtime() + RETRY_INTERVAL;
                    if (manual) toast("暂时无法检查更新，请确认网络后重试");
                });
            }
        });
    }

    private void offer(Release release, boolean manual) {
        // Skipped offers leave available set, so a later onResume can retry them.
        if (!resumed || popup != null || (!manual && !canPrompt.getAsBoolean())) return;
        long now = System.currentTimeMillis();
        long seenAt = reminders.getLong("seenAt", 0);
        int sameRelease = reminders.getInt("seenVersion", 0);
        // Automatic prompts for the same release are shown at most once per reminder interval
        if (!manual && sameRelease == release.code() && now >= seenAt && now - seenAt < REMINDER_INTERVAL) return;
        // Recorded before showing, so a dismissed prompt still starts the one-day quiet period;
        // the now >= seenAt test above keeps a seenAt in the future from suppressing prompts.
        reminders.edit().putInt("seenVersion", release.code()).putLong("seenAt", now).apply();

        // Bytes to MiB with one decimal, e.g. 5_242_880 / 1_048_576 = 5.0, shown as "5.0 MB";
        // Locale.ROOT keeps the decimal point whatever the device locale.
        String size = String.format(Locale.ROOT, "%.1f MB", release.size() / 1_048_576.0);
        show(new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + release.version())
                .setMessage("当前版本 " + installed.versionName + "。安装包约 " + size + "，可保留已保存的作品。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载并安装", (dialog, which) -> download(release)));
    }

    private void download(Release release) {
        // The dialog button can be pressed after other work has started, so busy is checked again
        // here.
        if (busy) return;
        busy = true;
        // A fresh flag per download: the cancel button, back-press cancel and close all set it,
        // and the worker polls it through cancelled::get.
        AtomicBoolean cancelled = new AtomicBoolean();
        cancelling = cancelled;
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        FrameLayout content = new FrameLayout(activity);
        int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("正在下载更新")
                .setView(content)
                .setNegativeButton("取消下载", (target, which) -> cancelled.set(true))
                .setOnCancelListener(target -> cancelled.set(true))
                .create();
        // Registered as popup so other prompts wait until it closes; the dismiss listener clears
        // popup only if it still refers to this dialog.
        popup = dialog;
        dialog.setOnDismissListener(target -> {
            if (popup == target) popup = null;
        });
        dialog.show();

        worker.execute(() -> {
            try {
                File apk = client.download(release, cancelled::get,
                        percent -> onUi(() -> progress.setProgress(percent)));
                onUi(() -> {
                    finishDownload(dialog);
                    // A cancel that lands before this UI task runs discards the finished file
                    // instead of queuing it.
                    if (!cancelled.get()) {
                        pendingInstall = apk;
                        if (resumed) installPending();
                    }
                });
            } catch (IOException | RuntimeException error) {
                // Failures caused by cancelling are neither logged nor reported.
                if (!cancelled.get()) Log.w("BeadFunUpdate", "Unable to download or verify an update", error);
                onUi(() -> {
                    finishDownload(dialog);
                    if (!cancelled.get() && resumed) show(new AlertDialog.Builder(activity)
                            .setTitle("暂时无法完成更新")
                            .setMessage("下载或安装包校验失败。请检查网络后重试，或从官网下载。")
                            .setNegativeButton("关闭", null)
                            .setPositiveButton("打开下载站", (target, which) -> openDownloadSite()));
                });
            }
        });
    }

    private void finishDownload(AlertDialog dialog) {
        busy = false;
        cancelling = null;
        // popup is cleared here rather than left to the dismiss listener, which runs later, so the
        // follow-up error dialog or installer prompt can be shown at once.
        if (popup == dialog) popup = null;
        dialog.dismiss();
    }

    /**
     * Each gate in turn (host allows prompting, file still exists, install permission granted)
     * either keeps pendingInstall for the next resume or permission result, or drops it.
     */
    private void installPending() {
        if (pendingInstall == null || requestingPermission || !resumed) return;
        if (!canPrompt.getAsBoolean()) {
            toast("请先保存当前作品，再回到首页检查更新");
            return;
        }
        if (!pendingInstall.isFile()) {
            pendingInstall = null;
            toast("更新包已清理，请重新下载");
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            show(new AlertDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage("首次更新时，请在 Android 设置中允许拼豆星球安装应用。返回后由系统确认安装。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("打开设置", (dialog, which) -> requestPermission()));
            return;
        }

        // The APK is passed as a content URI from UpdateApkProvider with a read grant, so the
        // installer can open it.
        Uri uri = UpdateApkProvider.uriFor(activity, pendingInstall);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            // Cleared only once the installer starts; if it fails, the APK stays pending and the
            // download site is offered.
            pendingInstall = null;
        } catch (ActivityNotFoundException | SecurityException error) {
            show(new AlertDialog.Builder(activity)
                    .setTitle("无法打开安装界面")
                    .setMessage("可以在拼豆星球官网下载并手动安装。")
                    .setNegativeButton("关闭", null)
                    .setPositiveButton("打开下载站", (dialog, which) -> openDownloadSite()));
        }
    }

    private void requestPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            requestingPermission = true;
            activity.startActivityForResult(intent, INSTALL_PERMISSION_REQUEST);
        } catch (ActivityNotFoundException | SecurityException error) {
            requestingPermission = false;
            toast("无法打开设置，请通过官网下载更新");
        }
    }

    /**
     * Denial discards the pending APK; if permission is granted while paused, the APK is left for
     * onResume to install.
     */
    void onPermissionResult() {
        requestingPermission = false;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            pendingInstall = null;
            toast("安装权限尚未开启");
        } else if (resumed) {
            installPending();
        }
    }

    private void openDownloadSite() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/")));
        } catch (ActivityNotFoundException error) {
            toast("请在浏览器打开 downloads.example");
        }
    }

    private void show(AlertDialog.Builder builder) {
        // Prompts made while paused or while another dialog is up are dropped, not queued.
        if (!resumed || popup != null) return;
        popup = builder.create();
        popup.setOnDismissListener(dialog -> {
            if (popup == dialog) popup = null;
        });
        popup.show();
    }

    private void toast(String text) {
        if (resumed) Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private void onUi(Runnable action) {
        activity.runOnUiThread(() -> {
            // Results that arrive after the activity is finishing or destroyed are dropped, so no
            // dialog is built for a dead window.
            if (!activity.isDestroyed() && !activity.isFinishing()) action.run();
        });
    }
}
