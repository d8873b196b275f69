/*
 * Describes a firmware bundle of one to five files, each identified by a code from 0 to 4, and
 * turns it into verified byte copies. Part checks one file's code, identifier and optional size
 * and SHA-256 when it is built. The manifest constructor then rejects empty, oversized,
 * null-holding or duplicate-code lists. verify asks a Verifier to accept the whole manifest and
 * then to supply each file's bytes, checks size and digest where the part declares them, and
 * returns a Verified that serves copies by code.
 */
package com.brasavel.app;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A firmware bundle of one to five files, each with a distinct code. */
final class FirmwareManifest {
    static final class Part {
        private final int code;
        private final String artifactId;
        private final int expectedBytes;
        private final String sha256;

        Part(int code, String artifactId) {
            this(code, artifactId, -1, "");
        }

        /**
         * A part either carries no integrity data, which is the exact pair the two-argument
         * constructor passes, or has a positive byte count together with a 64-character lowercase
         * hex SHA-256. Any other combination, such as -1 with a real digest or an uppercase
         * digest, throws.
         */
        Part(int code, String artifactId, int expectedBytes, String sha256) {
            if (code < 0 || code > 4) {
                throw new IllegalArgumentException("固件文件代号必须在 0 至 4 之间");
            }
            if (artifactId == null || artifactId.trim().isEmpty()) {
                throw new IllegalArgumentException("固件文件标识为空");
            }
            boolean noIntegrity = expectedBytes == -1 && "".equals(sha256);
            if (!noIntegrity
                    && (expectedBytes < 1 || sha256 == null
                    || !sha256.matches("[a-f0-9]{64}"))) {
                throw new IllegalArgumentException(
                        "固件文件需要正确的字节数和 SHA-256");
            }
            this.code = code;
            this.artifactId = artifactId;
            this.expectedBytes = expectedBytes;
            this.sha256 = sha256;
        }

        public int code() { return code; }
        public String artifactId() { return artifactId; }
        public int expectedBytes() { return expectedBytes; }
        public String sha256() { return sha256; }
        boolean hasIntegrity() { return expectedBytes > 0; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Part)) return false;
            Part other = (Part) o;
            return code == other.code && expectedBytes == other.expectedBytes
                    && Objects.equals(artifactId, other.artifactId) && Objects.equals(sha256, other.sha256);
        }

        @Override
        public final int hashCode() {
            return PartHashing.combineHash(code, expectedBytes, artifactId, sha256);
        }

        @Override
        public final String toString() {
            return "Part[code=" + code + ", artifactId=" + artifactId + ", expectedBytes=" + expectedBytes
                    + ", sha256=" + sha256 + "]";
        }
    }

    final List<Part> files;
    final String targetVersion;

    FirmwareManifest(List<Part> files) {
        this("", files);
    }

    /**
     * The target version is trimmed and must not be null; the one-argument constructor leaves it
     * empty, which later makes hasCompleteIntegrity false.
     */
    FirmwareManifest(String targetVersion, List<Part> files) {
        this.targetVersion = Objects.requireNonNull(targetVersion).trim();
        if (files == null) {
            throw new IllegalArgumentException("固件清单为空");
        }
        // Copying first means later changes to the caller's list cannot alter the manifest, and
        // the unmodifiable wrapper keeps callers from changing this copy.
        List<Part> orderedFiles = new ArrayList<>(files);
        if (orderedFiles.isEmpty() || orderedFiles.size() > 5) {
            throw new IllegalArgumentException("固件清单必须包含 1 至 5 个文件");
        }
        // Part codes are already limited to 0 to 4, so a five-slot array indexed by code detects
        // duplicates; for codes 2 and 2, the second one throws. The null test runs before
        // indexing.
        boolean[] seen = new boolean[5];
        for (Part file : orderedFiles) {
            if (file == null || seen[file.code()]) {
                throw new IllegalArgumentException("固件文件缺失或代号重复");
            }
            seen[file.code()] = true;
        }
        this.files = Collections.unmodifiableList(orderedFiles);
    }

    /** Verifies every referenced file and returns copies of their bytes. */
    Verified verify(Verifier verifier) throws IOException {
        if (!Objects.requireNonNull(verifier).acceptsManifest(this)) {
            throw new IOException("固件清单验证失败或与设备不兼容");
        }
        Map<Integer, byte[]> bytes = new HashMap<>();
        for (Part file : files) {
            byte[] payload = verifier.verifiedBytes(file);
            // Null or empty bytes count as a failed verification even for parts without a declared
            // size.
            if (payload == null || payload.length == 0) {
                throw new IOException("固件文件未通过验证");
            }
            // Checking and storing a clone means the verifier's array can change afterwards
            // without affecting what was hashed or what Verified returns.
            byte[] copy = payload.clone();
            if (file.hasIntegrity() && (copy.length != file.expectedBytes()
                    || !matchesDigest(copy, file.sha256()))) {
                throw new IOException("固件文件的字节数或 SHA-256 与清单不一致");
            }
            bytes.put(file.code(), copy);
        }
        return new Verified(this, bytes);
    }

    /**
     * Decodes the expected hex two characters per byte, high nibble first, into an array as long
     * as the computed digest, then compares the two with MessageDigest.isEqual. Part construction
     * guarantees 64 hex characters whenever a part reaches this check.
     */
    private static boolean matchesDigest(byte[] payload, String expectedDigest) {
        try {
            byte[] actual = MessageDigest.getInstance("SHA-256").digest(payload);
            byte[] expected = new byte[actual.length];
            for (int index = 0; index < expected.length; index++) {
                expected[index] = (byte) ((Character.digit(expectedDigest.charAt(index * 2), 16) << 4)
                        | Character.digit(expectedDigest.charAt(index * 2 + 1), 16));
            }
            return MessageDigest.isEqual(actual, expected);
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException("SHA-256 不可用", unavailable);
        }
    }

    interface Verifier {
        boolean acceptsManifest(FirmwareManifest manifest) throws IOException;
        byte[] verifiedBytes(Part file) throws IOException;
    }

    static final class Verified {
        private final FirmwareManifest manifest;
        private final Map<Integer, byte[]> payloads;

        private Verified(FirmwareManifest manifest, Map<Integer, byte[]> payloads) {
            this.manifest = manifest;
            this.payloads = payloads;
        }

        List<Part> files() { return manifest.files; }
        String targetVersion() { return manifest.targetVersion; }
        /**
         * True only when a target version was given and every part carries a byte count and
         * digest; a bundle with one unchecked part returns false even though verify succeeded.
         */
        boolean hasCompleteIntegrity() {
            if (manifest.targetVersion.isEmpty()) return false;
            for (Part file : manifest.files) {
                if (!file.hasIntegrity()) return false;
            }
            return true;
        }
        /**
         * Each call returns a fresh copy, so callers cannot alter the stored payload; a code
         * absent from the manifest throws.
         */
        byte[] bytes(int code) {
            byte[] payload = payloads.get(code);
            if (payload == null) {
                throw new IllegalArgumentException("固件清单没有此文件代号");
            }
            return payload.clone();
        }
    }
}
