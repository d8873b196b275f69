package com.brasavel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update check behind AppUpdates' official-install gate, against stubs/ StubServer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateClientTest {
    @Test public void newerReleaseIsFetchedAndAnUnsignedApkIsDownloadedThenRejected() throws Exception {
        StubServer.startTrusted(new File("stubs/server"));
        Context context = RuntimeEnvironment.getApplication();
        UpdateClient client = new UpdateClient(context);
        UpdateClient.Release release = client.latest();
        assertEquals("1.1.0", release.version());
        assertTrue(UpdateClient.isNewer(release, UpdateClient.versionCode(UpdateClient.installedPackage(context, 0))));
        IOException rejected = assertThrows(IOException.class, () -> client.download(release, () -> false, percent -> { }));
        assertEquals("安装包版本、包名或适用系统不匹配", rejected.getMessage());
        assertEquals(0, UpdateClient.updateDirectory(context).list().length);
    }

    @Test public void manifestAndApkChecksRejectMismatches() throws Exception {
        String manifest = "{\"version\":\"1.1.0\",\"channel\":\"debug\",\"versionCode\":2,\"apk\":{\"path\":"
                + "\"downloads/Brasavel-Android-1.1.0-debug.apk\",\"sha256\":\"" + "a".repeat(64) + "\",\"size\":3}}";
        assertEquals(3, UpdateClient.parseRelease(manifest).size());
        for (String wrong : new String[] {manifest.replace("\"debug\"", "\"release\""),
                manifest.replace("1.1.0-debug", "1.0.0-debug"), manifest.replace(":2,", ":\"2\",")}) {
            assertThrows(wrong, IOException.class, () -> UpdateClient.parseRelease(wrong));
        }

        byte[] apk = {1, 2, 3};
        String digest = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        UpdateClient.Release release = new UpdateClient.Release("1.1.0", 2, "apk", 3, digest);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        List<Integer> progress = new ArrayList<>();
        UpdateClient.copyVerified(new ByteArrayInputStream(apk), copy, release, () -> false, progress::add);
        assertArrayEquals(apk, copy.toByteArray());
        assertEquals(List.of(100), progress);
        for (byte[] wrong : new byte[][] {{1, 2, 4}, {1, 2, 3, 4}, {1, 2}}) {
            assertThrows(IOException.class, () -> UpdateClient.copyVerified(
                    new ByteArrayInputStream(wrong), new ByteArrayOutputStream(), release, () -> false, percent -> { }));
        }
        assertThrows(InterruptedIOException.class, () -> UpdateClient.copyVerified(
                new ByteArrayInputStream(apk), new ByteArrayOutputStream(), release, () -> true, percent -> { }));
    }
}
