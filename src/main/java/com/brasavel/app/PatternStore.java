/*
 * Keeps patterns as one binary file each, named from the canonical pattern id plus .mqwork, with
 * one color-card CSV file in the same directory. save builds a snapshot, serializes it with
 * DataOutputStream, and hands the bytes to saveFile, which writes a temporary file, syncs it and
 * renames it over the destination. loadAll lists the files, skips entries that are not plain files
 * or are oversized, parses each with read, keeps only records whose id maps back to their own file
 * name, and returns them newest first. Every public method is synchronized on the store, so on one
 * instance loads, saves and deletes never interleave.
 */
package com.brasavel.app;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Durable app-local list of self-describing .mqwork pattern records. */
public final class PatternStore {
    /**
     * Written as the first four bytes of every record; read rejects any file that starts with a
     * different int.
     */
    private static final int SIGNATURE = 0x4d515750;
    /**
     * Version 1 is written only when no palette entry has a color reference, and it must end
     * exactly after the cells.
     */
    private static final int LEGACY_VERSION = 1;
    private static final int COLOR_METADATA_VERSION = 2;
    /**
     * Checked against the file size before reading and again inside read, so an oversized file is
     * never parsed.
     */
    private static final int MAX_FILE_BYTES = 131072;
    private static final String EXTENSION = ".mqwork";
    private static final String COLOR_CARD = "color-card.csv";
    private final Path directory;

    public PatternStore(File directory) {
        this.directory = directory.toPath();
    }

    public synchronized List<Pattern> loadAll() throws IOException {
        final List<SavedPattern> saved = new ArrayList<>();
        Files.createDirectories(directory);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*" + EXTENSION)) {
            for (Path file : files) {
                // NOFOLLOW_LINKS makes symbolic links and directories that match the glob get
                // skipped rather than followed.
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
                try {
                    // The size check comes before readAllBytes so that a large file is never
                    // loaded into memory.
                    if (Files.size(file) > MAX_FILE_BYTES) continue;
                    Pattern record = read(Files.readAllBytes(file));
                    // read returns null for malformed data, and a file copied or renamed under
                    // another id is dropped because its name differs from the one pathFor gives
                    // that id.
                    if (record != null && file.getFileName().equals(pathFor(record.id).getFileName())) {
                        saved.add(new SavedPattern(record, Files.getLastModifiedTime(file)));
                    }
                } catch (NoSuchFileException ignored) {
                    // The file was removed while the directory was being listed.
                }
            }
        }
        // Newest modification time first, with ties ordered by id ascending so that files saved in
        // the same clock tick keep a stable order.
        saved.sort(Comparator.comparing((SavedPattern item) -> item.modified).reversed()
                .thenComparing(item -> item.pattern.id));
        final List<Pattern> patterns = new ArrayList<>(saved.size());
        for (SavedPattern item : saved) patterns.add(item.pattern);
        return patterns;
    }

    public synchronized void save(Pattern pattern) throws IOException {
        // The header and body are written from this one object, so both describe the same values.
        final Pattern snapshot = new Pattern(pattern.id, pattern.name,
                pattern.width, pattern.height, pattern.palette, pattern.cells,
                pattern.colorReferences());
        final ColorCard.Color[] references = snapshot.colorReferences();
        final boolean hasReferences = Arrays.stream(references).anyMatch(Objects::nonNull);
        // A non-UUID id makes fromString throw IllegalArgumentException here, before any temporary
        // file exists.
        UUID id = UUID.fromString(snapshot.id);
        saveFile(pathFor(snapshot.id), output -> {
            final DataOutputStream data = new DataOutputStream(new BufferedOutputStream(output));
            data.writeInt(SIGNATURE);
            data.writeByte(hasReferences ? COLOR_METADATA_VERSION : LEGACY_VERSION);
            data.writeLong(id.getMostSignificantBits());
            data.writeLong(id.getLeastSignificantBits());
            data.writeUTF(snapshot.name);
            // writeByte keeps only the low eight bits, so width, height and palette size must each
            // be in 0..255 to read back unchanged; read further requires width and height to be
            // 1..130.
            data.writeByte(snapshot.width);
            data.writeByte(snapshot.height);
            data.writeByte(snapshot.palette.length);
            for (int color : snapshot.palette) data.writeInt(color);
            data.write(snapshot.cells);
            // For each reference there is one flag byte, then brand, version and code when
            // present; read expects one flag per palette entry and takes the color value from the
            // palette.
            if (hasReferences) {
                for (ColorCard.Color color : references) {
                    data.writeBoolean(color != null);
                    if (color != null) {
                        data.writeUTF(color.brand);
                        data.writeUTF(color.version);
                        data.writeUTF(color.code);
                    }
                }
            }
            // The buffer must be flushed here, because saveFile syncs and closes only the
            // underlying FileOutputStream.
            data.flush();
        });
    }

    public synchronized void delete(String patternId) throws IOException {
        // A missing file is not an error, and the id goes through pathFor so it resolves the same
        // way as in save.
        Files.deleteIfExists(pathFor(patternId));
    }

    /**
     * Returns null when no card has been saved yet.
     */
    public synchronized ColorCard loadColorCard() throws IOException {
        try (InputStream input = Files.newInputStream(directory.resolve(COLOR_CARD))) {
            return ColorCard.readCsv(input);
        } catch (NoSuchFileException ignored) {
            return null;
        }
    }

    public synchronized void saveColorCard(ColorCard colorCard) throws IOException {
        saveFile(directory.resolve(COLOR_CARD), colorCard::writeCsv);
    }

    private void saveFile(Path destination, FileWriter write) throws IOException {
        Files.createDirectories(directory);
        // The temporary file is created in the target directory, so the move is a rename on one
        // filesystem, which ATOMIC_MOVE needs.
        Path temporary = Files.createTempFile(directory, ".work-", ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
                write.write(output);
                // The data is forced to disk before the rename makes it visible, so the
                // destination never holds a partial record.
                output.getFD().sync();
            }
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failure it removes the partial file.
            Files.deleteIfExists(temporary);
        }
    }

    private Path pathFor(String id) {
        return directory.resolve(Pattern.canonicalId(id) + EXTENSION);
    }

    /**
     * Lets save and saveColorCard supply only the body while saveFile handles the temporary file,
     * sync and rename.
     */
    private interface FileWriter { void write(FileOutputStream output) throws IOException; }

    /**
     * Returns null instead of throwing for any malformed input: truncated data surfaces as
     * IOException, and invalid values as IllegalArgumentException.
     */
    private static Pattern read(byte[] data) {
        if (data.length > MAX_FILE_BYTES) return null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != SIGNATURE) return null;
            int version = in.readUnsignedByte();
            if (version != LEGACY_VERSION && version != COLOR_METADATA_VERSION) return null;
            UUID id = new UUID(in.readLong(), in.readLong());
            String name = in.readUTF();
            int width = in.readUnsignedByte(), height = in.readUnsignedByte();
            int paletteSize = in.readUnsignedByte();
            // Bytes that must follow the header, for example 3 palette colors at 10x12 give 3*4 +
            // 120 = 132.
            int payload = paletteSize * Integer.BYTES + width * height;
            if (width < 1 || width > Pattern.MAX_SIZE || height < 1 || height > Pattern.MAX_SIZE
                    || in.available() < payload
                    || (version == LEGACY_VERSION && in.available() != payload)) return null;
            int[] palette = new int[paletteSize];
            for (int i = 0; i < paletteSize; i++) palette[i] = in.readInt();
            byte[] cells = new byte[width * height];
            in.readFully(cells);
            ColorCard.Color[] references = new ColorCard.Color[paletteSize];
            if (version == COLOR_METADATA_VERSION) {
                for (int i = 0; i < paletteSize; i++) {
                    if (!in.readBoolean()) continue;
                    references[i] = new ColorCard.Color(in.readUTF(), in.readUTF(),
                            in.readUTF(), palette[i]);
                }
                if (in.available() != 0) return null;
            }
            return new Pattern(id.toString(), name, width, height, palette, cells, references);
        } catch (IOException | IllegalArgumentException rejected) { return null; }
    }

    /**
     * Pairs a parsed record with its file time, used only for sorting in loadAll.
     */
    private static final class SavedPattern {
        final Pattern pattern;
        final FileTime modified;

        SavedPattern(Pattern pattern, FileTime modified) {
            this.pattern = pattern;
            this.modified = modified;
        }
    }
}
