package com.brasavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkProviderTest {
    @Test public void servesOnlyApksInTheUpdateDirectoryReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(UpdateClient.PACKAGE, context.getPackageName());
        Robolectric.setupContentProvider(UpdateApkProvider.class, UpdateClient.PACKAGE + ".updates");
        File directory = UpdateClient.updateDirectory(context);
        directory.mkdirs();
        File apk = new File(directory, "beadfun-2.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        ContentResolver resolver = context.getContentResolver();
        Uri uri = UpdateApkProvider.uriFor(context, apk);
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals(3, in.readAllBytes().length);
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        Files.write(new File(context.getCacheDir(), "other.apk").toPath(), new byte[]{1});
        Uri outside = uri.buildUpon().path("..%2Fother.apk").build();
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(outside));
    }
}
