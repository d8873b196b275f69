/*
 * Serves the downloaded update APKs in UpdateClient.updateDirectory to the system installer as
 * read-only content URIs, so no file path leaves the app. Only plain files directly inside that
 * directory are opened.
 */
package com.brasavel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** 只把更新目录里的安装包以只读方式交给系统安装器。 */
public final class UpdateApkProvider extends ContentProvider {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    static Uri uriFor(Context context, File apk) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".updates")
                .appendPath(apk.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return APK_TYPE; }

    /**
     * Only mode "r" is served. The name is resolved against the update directory, and a segment
     * such as "../x" has a parent path that does not equal the directory, so it is refused, as are
     * directories and missing files. FileNotFoundException is how a provider reports a refusal.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File directory = UpdateClient.updateDirectory(getContext());
        String name = uri.getLastPathSegment();
        File file = name == null ? null : new File(directory, name);
        if (!"r".equals(mode) || file == null || !directory.equals(file.getParentFile())
                || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Only getType and openFile carry behaviour; queries return no cursor and writes change
     * nothing.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) { return 0; }
}
