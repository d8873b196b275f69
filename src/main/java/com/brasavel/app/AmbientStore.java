/*
 * Keeps a folder of ambient materials: still images, animated GIFs and scrolling captions. Each
 * material lives in its own subdirectory, named by a canonical UUID, holding a meta.json manifest;
 * image materials also hold a "source" file, and stills add a "preview.png". New entries are
 * assembled in a hidden temporary directory inside the store and then renamed into place
 * atomically, so load never sees a half-built entry under a UUID name. Edits such as rename and
 * caption changes rewrite only the manifest, through AtomicFile. Decoding and GIF playback checks
 * are handed to AmbientImages.
 */
package com.brasavel.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class AmbientStore {
    /**
     * Each title is the fallback name that label uses when the user's name is empty after
     * cleaning.
     */
    enum Kind {STILL("静态图案"), GIF("动态图片"), TEXT("滚动字幕");
        final String title;
        Kind(String title) {this.title = title;}
    }

    /**
     * The compact constructor rejects blank text, text over 160 UTF-16 units, any ISO control code
     * point, and any index outside the three lookup tables below; read turns this
     * IllegalArgumentException into an IOException.
     */
    record Caption(String text, int colorIndex, int speedIndex, int fontIndex) {
        Caption {
            if (text.trim().isEmpty() || text.length() > MAX_TEXT_LENGTH || text.codePoints().anyMatch(Character::isISOControl)
                    || colorIndex < 0 || colorIndex >= TEXT_COLORS.length
                    || speedIndex < 0 || speedIndex >= TEXT_SPEEDS.length
                    || fontIndex < 0 || fontIndex >= TEXT_FONTS.length) {
                throw new IllegalArgumentException("字幕参数有误");
            }
        }
    }

    /**
     * added is epoch milliseconds from newEntry, kept unchanged by every edit; caption is null for
     * non-TEXT kinds.
     */
    record Material(String id, String name, Kind kind, Caption caption, long added) {}

    /**
     * Carries a user-facing message for a rejected import while still travelling through the
     * ordinary IOException paths.
     */
    static final class InvalidMedia extends IOException {
        InvalidMedia(String message) {super(message);}
    }

    /**
     * Caption colorIndex, speedIndex and fontIndex are positions in these three tables.
     */
    static final int[] TEXT_COLORS = {0xfffff8ec, 0xffd3baff, 0xffffd569, 0xff91ecf3, 0xffffabc5};
    static final int[] TEXT_SPEEDS = {16, 30, 54};
    static final String[] TEXT_FONTS = {"sans-serif", "serif", "monospace"};
    static final int MAX_TEXT_LENGTH = 160;
    /**
     * Checked while streaming: the read that pushes the running total past 20 MB throws before its
     * bytes are written.
     */
    private static final int MAX_IMPORT_BYTES = 20 * 1024 * 1024;
    private static final int MAX_METADATA_BYTES = 4 * 1024;
    private final Path directory;

    AmbientStore(File root) { directory = root.toPath(); }

    /**
     * Names that are not canonical UUIDs, such as leftover .import-, .caption- or .trash-
     * directories, make canonical throw and are skipped, as are image entries without a "source"
     * file.
     */
    List<Material> load() throws IOException {
        Files.createDirectories(directory);
        List<Material> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path entry : stream) {
                if (!Files.isDirectory(entry)) continue;
                try {
                    Material material = read(canonical(entry.getFileName().toString()));
                    if (material.kind == Kind.TEXT || Files.isRegularFile(entry.resolve("source"))) result.add(material);
                } catch (IOException | IllegalArgumentException ignored) {}
            }
        }
        // Newest first; equal timestamps fall back to id order so the list is stable.
        result.sort(Comparator.comparingLong(Material::added).reversed().thenComparing(Material::id));
        return result;
    }

    void importImage(Kind kind, String name, InputStream input) throws IOException {
        Files.createDirectories(directory);
        Material material = newEntry(kind, name, null);
        // The staging directory sits inside the store so the later ATOMIC_MOVE stays on one
        // filesystem.
        Path staging = Files.createTempDirectory(directory, ".import-");
        try {
            Path source = staging.resolve("source");
            try (FileOutputStream output = new FileOutputStream(source.toFile())) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                int total = 0;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (total > MAX_IMPORT_BYTES) throw new InvalidMedia("请选择小于 20 MB 的图片");
                    output.write(buffer, 0, count);
                }
                // The data is synced before validation and the move, so a visible entry's source
                // is already on disk.
                output.getFD().sync();
            }
            if (kind != Kind.STILL) {
                // Opening the GIF checks that it can be played.
                try { AmbientImages.openGif(source.toFile()); }
                catch (IOException | RuntimeException exception) {
                    throw new InvalidMedia("无法播放这张 GIF。请使用最长边不超过 2048 像素的动画 GIF");
                }
            } else {
                // The preview bitmap is recycled in the finally block whether or not compress
                // succeeds.
                Bitmap preview;
                try { preview = AmbientImages.prepareStill(source.toFile()); }
                catch (IOException | RuntimeException exception) {throw new InvalidMedia("无法读取这张图片");}
                try (FileOutputStream output = new FileOutputStream(staging.resolve("preview.png").toFile())) {
                    if (!preview.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("Unable to save preview");
                    output.getFD().sync();
                } finally {preview.recycle();}
            }
            // The manifest is written into staging first, so the entry appears complete at the
            // moment of the move.
            write(staging, material);
            // After a successful move staging no longer exists and removeDirectory returns early;
            // on failure it deletes the staged files.
            Files.move(staging, path(material.id), StandardCopyOption.ATOMIC_MOVE);
        } finally {removeDirectory(staging);}
    }

    /**
     * With an id, the existing TEXT entry is edited in place and keeps its added time; with null,
     * a new entry is staged and moved in like an import.
     */
    void saveCaption(String id, String name, Caption caption) throws IOException {
        if (id != null) {
            Material old = read(id);
            if (old.kind != Kind.TEXT) throw new IllegalArgumentException("素材不是字幕");
            write(path(id), new Material(id, label(name, Kind.TEXT), Kind.TEXT, caption, old.added));
            return;
        }
        Files.createDirectories(directory);
        Material material = newEntry(Kind.TEXT, name, caption);
        Path staging = Files.createTempDirectory(directory, ".caption-");
        try {
            write(staging, material);
            Files.move(staging, path(material.id), StandardCopyOption.ATOMIC_MOVE);
        } finally {removeDirectory(staging);}
    }

    /**
     * Kind, caption and added are carried over; only the cleaned name changes.
     */
    void rename(String id, String name) throws IOException {
        Material old = read(id);
        write(path(id), new Material(id, label(name, old.kind), old.kind, old.caption, old.added));
    }

    /**
     * Renaming to a .trash- name first makes the entry vanish in one step; if cleanup fails, the
     * leftover is ignored by load because its name is not a UUID.
     */
    void delete(String id) throws IOException {
        Path entry = path(id);
        Path trash = directory.resolve(".trash-" + UUID.randomUUID());
        Files.move(entry, trash, StandardCopyOption.ATOMIC_MOVE);
        try { removeDirectory(trash); } catch (IOException ignored) {}
    }

    Bitmap readStill(Material material) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path(material.id).resolve("preview.png").toString());
        // The preview must decode to exactly 104 by 104 pixels; any other result is recycled and
        // reported as unreadable.
        if (bitmap == null || bitmap.getWidth() != AmbientImages.SIDE || bitmap.getHeight() != AmbientImages.SIDE) {
            if (bitmap != null) bitmap.recycle();
            throw new IOException("Cannot read still");
        }
        return bitmap;
    }

    AmbientImages.Animation readAnimation(Material material) throws IOException {
        return AmbientImages.openGif(path(material.id).resolve("source").toFile());
    }

    /**
     * Reads up to 4097 bytes, so a count above 4096 means the manifest is too large: a 5000-byte
     * file fills all 4097 and is rejected.
     */
    private Material read(String id) throws IOException {
        AtomicFile file = manifest(path(id));
        try (InputStream input = file.openRead()) {
            byte[] bytes = new byte[MAX_METADATA_BYTES + 1];
            int count = 0;
            while (count < bytes.length) {
                int read = input.read(bytes, count, bytes.length - count);
                if (read == -1) break;
                count += read;
            }
            if (count > MAX_METADATA_BYTES) throw new IOException("Invalid manifest size");
            JSONObject object = new JSONObject(new String(bytes, 0, count, StandardCharsets.UTF_8));
            if (object.getInt("version") != 1) throw new IOException("Unknown format");
            // valueOf throws IllegalArgumentException for an unknown kind name, which the catch
            // below reports as an invalid material.
            Kind kind = Kind.valueOf(object.getString("kind"));
            Caption caption = kind == Kind.TEXT ? new Caption(
                    object.getString("text"), object.getInt("color"),
                    object.getInt("speed"), object.getInt("font")) : null;
            // The stored name goes through label again, so a blank name comes back as the kind's
            // title.
            return new Material(id, label(object.getString("name"), kind), kind, caption, object.getLong("added"));
        } catch (JSONException | IllegalArgumentException exception) {
            throw new IOException("Invalid material", exception);
        }
    }

    private static void write(Path entry, Material material) throws IOException {
        try {
            JSONObject object = new JSONObject()
                    .put("version", 1)
                    .put("name", material.name)
                    .put("kind", material.kind.name())
                    .put("added", material.added);
            if (material.caption != null) {
                object.put("text", material.caption.text)
                        .put("color", material.caption.colorIndex)
                        .put("speed", material.caption.speedIndex)
                        .put("font", material.caption.fontIndex);
            }
            AtomicFile file = manifest(entry);
            // finishWrite commits the new manifest; failWrite discards the partial file, so the
            // previous meta.json survives a failed write.
            FileOutputStream output = file.startWrite();
            try {
                output.write(object.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (IOException | RuntimeException exception) {
                file.failWrite(output);
                throw exception;
            }
        } catch (JSONException impossible) {
            throw new IOException("Unable to store material", impossible);
        }
    }

    private static AtomicFile manifest(Path entry) {return new AtomicFile(entry.resolve("meta.json").toFile());}

    private static Material newEntry(Kind kind, String name, Caption caption) {
        return new Material(UUID.randomUUID().toString(), label(name, kind), kind, caption, System.currentTimeMillis());
    }

    /**
     * Removes control characters, trims, then cuts at 80 code points so no surrogate pair is
     * split; a name of 100 emoji keeps 80 of them, which is 160 chars.
     */
    private static String label(String value, Kind kind) {
        String clean = value.replaceAll("\\p{Cntrl}", "").trim();
        int length = Math.min(80, clean.codePointCount(0, clean.length()));
        if (length == 0) return kind.title;
        return clean.substring(0, clean.offsetByCodePoints(0, length));
    }

    private Path path(String id) { return directory.resolve(canonical(id)); }

    /**
     * An uppercase UUID parses, but its lowercase toString differs, so it is rejected; strings
     * such as "../x" fail to parse at all, so ids cannot leave the store directory.
     */
    private static String canonical(String value) {
        String canonical = UUID.fromString(value).toString();
        if (!canonical.equals(value)) throw new IllegalArgumentException("Invalid material ID");
        return canonical;
    }

    /**
     * Deletes only direct children and then the directory itself, which covers staging and trash
     * entries here because they hold plain files only; a missing path is a no-op.
     */
    private static void removeDirectory(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
            for (Path child : children) Files.deleteIfExists(child);
        }
        Files.deleteIfExists(path);
    }
}
