/*
 * Fetches paged pattern catalog listings and their images from one fixed HTTPS service, with a
 * disk cache under the app cache directory as a fallback. loadPage downloads a page, validates it
 * with parsePage into Page and Case objects, and saves the raw JSON for early pages so cachedPage
 * can serve it when the network fails. loadImage takes a Case's vetted URL, serves a cached file
 * or downloads one through download and copyBounded, decodes it within size limits, and then trims
 * the media cache. Two lock objects keep page files and media files from being read and rewritten
 * at the same time.
 */
package com.brasavel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogRepository {
    /**
     * Also the most items parsePage accepts in one page, and the item count that signals another
     * page when the server sends no total.
     */
    public static final int PAGE_SIZE = 24;

    /**
     * The system property beadfun.catalog.origin points the catalog at another host, such as this
     * machine.
     */
    private static final URI ORIGIN = URI.create(System.getProperty("beadfun.catalog.origin",
            "https://api.pattern-service.example/"));
    private static final String PATTERNS = "api/v1/catalog/patterns";
    private static final String[] IMAGE_TYPES = {"image/jpeg", "image/png", "image/webp"};
    /**
     * Byte caps are checked twice, against the declared Content-Length and while copying, so a
     * response with no declared length is still bounded.
     */
    private static final int MAX_PAGE_BYTES = 512 * 1024;
    private static final int MAX_THUMBNAIL_BYTES = 4 * 1024 * 1024;
    private static final int MAX_ORIGINAL_BYTES = 20 * 1024 * 1024;
    private static final int MAX_BITMAP_EDGE = 2048;
    private static final int MAX_SOURCE_PIXELS = 40_000_000;
    private static final int MAX_DECODE_PIXELS = 6_000_000;
    /**
     * Only pages 1 through this number are written to disk; later pages are fetched live only.
     */
    private static final int MAX_PAGES_CACHED = 12;
    private static final int MAX_CACHED_IMAGES = 320;
    private static final int MAX_CACHED_MEDIA_BYTES = 48 * 1024 * 1024;

    /**
     * Guards every read and write of page files so a fallback read never sees a half-replaced
     * file.
     */
    private final Object pageCache = new Object();
    /**
     * Guards cache hits, renames into the media directory and pruning, but not downloads, so slow
     * transfers don't block other image loads.
     */
    private final Object mediaCache = new Object();
    private final File pages;
    private final File media;

    /**
     * Directories are not created here; ensureDirectory creates them just before the first write.
     */
    public CatalogRepository(Context context) {
        File root = new File(context.getCacheDir(), "catalog-v1");
        pages = new File(root, "pages");
        media = new File(root, "media");
    }

    /**
     * The network is always tried first; the disk copy is used only when the live request or its
     * validation fails. The page is parsed before it is stored, so a response that fails
     * validation never overwrites a good cached copy.
     */
    public Page loadPage(int page) throws IOException {
        if (page < 1 || page > 10_000) throw new IOException("案例页码无效");
        File cached = new File(pages, "page-" + page + ".json");
        try {
            URI endpoint = ORIGIN.resolve(PATTERNS + "?page=" + page + "&page_size=" + PAGE_SIZE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(16_384);
            download(endpoint.toURL(), bytes, MAX_PAGE_BYTES, "application/json");
            byte[] data = bytes.toByteArray();
            Page result = parsePage(data, page, false, System.currentTimeMillis());
            if (page <= MAX_PAGES_CACHED) storePage(cached, data);
            return result;
        } catch (InterruptedIOException cancelled) {
            // Socket timeouts are also InterruptedIOException, so only a real thread interrupt is
            // rethrown as cancellation; a timeout falls through to the cache like any other
            // failure.
            if (Thread.currentThread().isInterrupted()) throw cancelled;
            return cachedPage(cached, page, cancelled);
        } catch (IOException diagnostic) {
            return cachedPage(cached, page, diagnostic);
        }
    }

    /**
     * The cached page reports fromCache and uses the file's modification time as its fetch time.
     * If no usable copy exists, the original network error is rethrown with the cache failure
     * attached as suppressed, so callers see why the live request failed.
     */
    private Page cachedPage(File cached, int page, IOException diagnostic) throws IOException {
        synchronized (pageCache) {
            AtomicFile storage = new AtomicFile(cached);
            try (FileInputStream input = storage.openRead()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(16_384);
                copyBounded(input, bytes, MAX_PAGE_BYTES);
                return parsePage(bytes.toByteArray(), page, true, cached.lastModified());
            } catch (IOException cacheMiss) {
                diagnostic.addSuppressed(cacheMiss);
                throw diagnostic;
            }
        }
    }

    /**
     * Failures are swallowed because caching is optional; AtomicFile's failWrite discards the
     * partial write and keeps the previous file intact.
     */
    private void storePage(File cached, byte[] data) {
        synchronized (pageCache) {
        if (!ensureDirectory(pages)) return;
        AtomicFile storage = new AtomicFile(cached);
        FileOutputStream output = null;
        try {
            output = storage.startWrite();
            output.write(data);
            storage.finishWrite(output);
        } catch (IOException ignored) {
            if (output != null) storage.failWrite(output);
        }
        }
    }

    /**
     * Accepts either a bare object or one wrapped in a "data" field, and rejects an explicit
     * ok:false, a missing items array, more than PAGE_SIZE items or a page number that doesn't
     * match the request. Items without an id or title, or that repeat an earlier id, are skipped
     * rather than failing the page.
     */
    private static Page parsePage(byte[] data, int page, boolean fromCache, long fetchedAt) throws IOException {
        try {
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (root.has("ok") && !root.optBoolean("ok")) throw new IOException("案例服务暂不可用");
            JSONObject body = root.optJSONObject("data");
            if (body == null) body = root;
            JSONArray raw = body.optJSONArray("items");
            if (raw == null || raw.length() > PAGE_SIZE) throw new IOException("案例列表格式不匹配");
            if (body.optInt("page", page) != page) throw new IOException("案例列表格式不匹配");
            List<Case> cases = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < raw.length(); i++) {
                JSONObject item = raw.optJSONObject(i);
                if (item == null) continue;
                String id = text(item, "id", 80);
                String title = text(item, "title", 120);
                if (!id.isEmpty() && !title.isEmpty() && ids.add(id)) cases.add(new Case(item, id, title));
            }
            // A page that clearly advertised cases must not be rendered as a
            // misleading empty gallery after every item fails validation.
            if (raw.length() > 0 && cases.isEmpty()) throw new IOException("未能读取案例列表中的内容");
            int total = body.optInt("total", -1);
            // With a total, hasMore compares items seen so far: page 3 holding 12 items with total
            // 60 gives 48 + 12 = 60, not below 60, so no more pages. Without a total, a full page
            // of 24 items is taken to mean another page may follow.
            int loadedThrough = (page - 1) * PAGE_SIZE + raw.length();
            boolean hasMore = total < 0 ? raw.length() >= PAGE_SIZE : raw.length() > 0 && loadedThrough < total;
            return new Page(cases, page, total, hasMore, fromCache, fetchedAt);
        } catch (JSONException invalid) {
            throw new IOException("无法读取案例列表", invalid);
        }
    }

    /**
     * The thumbnail is used only when requested and present; otherwise the full image is used, and
     * an empty URL there, as when the URL was rejected, is an error.
     */
    public Bitmap loadImage(Case current, boolean preferThumbnail, int requestedEdge) throws IOException {
        if (requestedEdge <= 0 || requestedEdge > MAX_BITMAP_EDGE) {
            throw new IOException("预览尺寸无效");
        }
        boolean thumbnail = preferThumbnail && !current.thumbnailUrl.isEmpty();
        String source = thumbnail ? current.thumbnailUrl : current.imageUrl;
        if (source.isEmpty()) throw new IOException("此案例暂无可用图片");
        File cached = new File(media, cacheKey(source) + ".image");
        synchronized (mediaCache) {
            // A cache hit refreshes the modification time, which pruneMedia uses as its recency
            // order; an undecodable cached file is deleted and downloaded again.
            if (cached.isFile()) {
                try {
                    Bitmap bitmap = decodeImage(cached, requestedEdge);
                    cached.setLastModified(System.currentTimeMillis());
                    return bitmap;
                } catch (IOException corrupt) {
                    cached.delete();
                }
            }
        }
        if (!ensureDirectory(media)) throw new IOException("图片缓存目录暂不可用");
        // The temporary file lives in the media directory itself so the later renameTo stays
        // within one directory.
        File temporary = File.createTempFile("image-", ".tmp", media);
        try {
            try (FileOutputStream bytes = new FileOutputStream(temporary)) {
                download(new URL(source), bytes, thumbnail ? MAX_THUMBNAIL_BYTES : MAX_ORIGINAL_BYTES, IMAGE_TYPES);
            }
            // Decoding before the rename means a file that cannot be decoded never enters the
            // cache.
            Bitmap bitmap = decodeImage(temporary, requestedEdge);
            synchronized (mediaCache) {
                if (temporary.renameTo(cached)) {
                    cached.setLastModified(System.currentTimeMillis());
                    pruneMedia();
                }
            }
            return bitmap;
        } finally {
            // After a successful rename the temporary path no longer exists and this delete does
            // nothing; if the rename failed, the download is discarded but the decoded bitmap is
            // still returned.
            temporary.delete();
        }
    }

    /**
     * Reads dimensions first, then picks a power-of-two sample size and scales the result down
     * only if needed. For a 6000x4000 source with maxEdge 1024: the first loop stops at 4
     * (6000/4/2 = 750 is below 1024), 1500x1000 is within the pixel cap, and the 1500-pixel edge
     * is then scaled by 1024/1500 to 1024x683.
     */
    private static Bitmap decodeImage(File file, int maxEdge) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > MAX_SOURCE_PIXELS) {
            throw new IOException("案例图片尺寸不受支持");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int widestDimension = Math.max(bounds.outWidth, bounds.outHeight);
        while (widestDimension / options.inSampleSize / 2 >= maxEdge) options.inSampleSize *= 2;
        // A second cap on decoded pixels keeps memory bounded even for sources whose long edge is
        // already near maxEdge.
        while ((long) (bounds.outWidth / options.inSampleSize) * (bounds.outHeight / options.inSampleSize) > MAX_DECODE_PIXELS) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), options);
        if (decoded == null) throw new IOException("无法解码案例图片");
        int edge = Math.max(decoded.getWidth(), decoded.getHeight());
        if (edge <= maxEdge) return decoded;
        float scale = (float) maxEdge / edge;
        Bitmap resized = Bitmap.createScaledBitmap(decoded,
                Math.max(1, Math.round(decoded.getWidth() * scale)),
                Math.max(1, Math.round(decoded.getHeight() * scale)), true);
        // createScaledBitmap can return the same instance, which must not be recycled.
        if (resized != decoded) decoded.recycle();
        return resized;
    }

    /**
     * Relative paths are resolved against ORIGIN. The result is kept only if it is HTTPS on
     * ORIGIN's host with the default port and no user info or fragment; anything else, including a
     * malformed string that makes URI.create throw, becomes an empty string.
     */
    private static String trustedMediaUrl(String raw) {
        if (raw.isEmpty()) return "";
        try {
            URI resolved = ORIGIN.resolve(URI.create(raw));
            boolean sameServer = "https".equalsIgnoreCase(resolved.getScheme())
                    && ORIGIN.getHost().equalsIgnoreCase(resolved.getHost())
                    && (resolved.getPort() == -1 || resolved.getPort() == 443)
                    && resolved.getRawUserInfo() == null
                    && resolved.getRawFragment() == null;
            return sameServer ? resolved.toASCIIString() : "";
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    private static void download(URL endpoint, OutputStream destination, int maximumBytes, String... contentTypes)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(10_000);
        // With redirects disabled, any 3xx response reaches the status check below and fails
        // instead of being followed.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", String.join(", ", contentTypes));
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("案例服务请求失败（HTTP " + status + "）");
            }
            String rawType = connection.getContentType();
            // Parameters are dropped before matching, so "application/json; charset=utf-8" matches
            // "application/json".
            String type = rawType == null ? "" : rawType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!Arrays.asList(contentTypes).contains(type)) {
                throw new IOException("案例服务返回的内容类型不受支持");
            }
            // An unknown length is -1 and passes here; copyBounded then enforces the same cap
            // while reading.
            long declaredLength = connection.getContentLengthLong();
            if (declaredLength > maximumBytes) throw new IOException("案例数据超过允许的大小");
            try (InputStream input = connection.getInputStream()) {
                copyBounded(input, destination, maximumBytes);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void copyBounded(InputStream input, OutputStream output, int maximumBytes) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        int total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            // Checked on every chunk so a cancelled load stops promptly, and loadPage rethrows
            // this instead of falling back to the cache.
            if (Thread.currentThread().isInterrupted()) {
                // Stop copying as soon as the calling thread has been interrupted.
                throw new InterruptedIOException("已取消案例请求");
            }
            total += read;
            // The total is checked before writing, so the destination never receives more than
            // maximumBytes.
            if (total > maximumBytes) throw new IOException("案例数据超过允许的大小");
            output.write(buffer, 0, read);
        }
    }

    /**
     * Numbers are accepted and turned into text so numeric ids work; any other type, or a missing
     * field, gives an empty string, which callers treat as absent.
     */
    private static String text(JSONObject item, String name, int maximumLength) {
        Object value = item.opt(name);
        if (!(value instanceof String) && !(value instanceof Number)) return "";
        String clean = value.toString().trim();
        if (clean.length() <= maximumLength) return clean;
        // Cutting at maximumLength would split a surrogate pair if the last kept char is a high
        // surrogate, so that char is dropped as well.
        int reduced = Character.isHighSurrogate(clean.charAt(maximumLength - 1))
                ? maximumLength - 1
                : maximumLength;
        return clean.substring(0, reduced);
    }

    private static boolean ensureDirectory(File directory) {
        // The final isDirectory covers another thread creating the directory between the first
        // check and mkdirs, which then returns false.
        return directory.isDirectory() || directory.mkdirs() || directory.isDirectory();
    }

    /**
     * Deletes the least recently used images first until both the count and byte limits hold;
     * files that fail to delete stay counted, so the loop simply moves on to the next one.
     */
    private void pruneMedia() {
        File[] files = media.listFiles((dir, name) -> name.endsWith(".image"));
        if (files == null) return;
        long totalSize = 0L;
        for (File file : files) totalSize += file.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        int count = files.length;
        for (File file : files) {
            if (count <= MAX_CACHED_IMAGES && totalSize <= MAX_CACHED_MEDIA_BYTES) break;
            long length = file.length();
            if (file.delete()) {
                count--;
                totalSize -= length;
            }
        }
    }

    /**
     * Gives a 64-character lowercase hex name, so any URL maps to a fixed-length,
     * filesystem-friendly file name.
     */
    private static String cacheKey(String source) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                key.append(Character.forDigit((value >>> 4) & 0xF, 16));
                key.append(Character.forDigit(value & 0xF, 16));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    public static final class Page {
        public final List<Case> items;
        public final int page;
        /**
         * Holds -1 when the server sent no total.
         */
        public final int total;
        public final boolean hasMore;
        public final boolean fromCache;
        public final long fetchedAtMillis;

        private Page(List<Case> items, int page, int total, boolean hasMore, boolean fromCache, long fetchedAtMillis) {
            // An unmodifiable view over the list parsePage built, so callers cannot change a
            // page's items.
            this.items = Collections.unmodifiableList(items);
            this.page = page;
            this.total = total;
            this.hasMore = hasMore;
            this.fromCache = fromCache;
            this.fetchedAtMillis = fetchedAtMillis;
        }
    }

    public static final class Case {
        public final String id;
        public final String title;
        public final String description;
        public final String category;
        public final String thumbnailUrl;
        public final String imageUrl;
        public final String createdAt;

        /**
         * Only id and title are required; the other fields fall back to empty strings, the
         * category to a fixed default label, and the image URLs to empty strings when
         * trustedMediaUrl rejects them.
         */
        private Case(JSONObject item, String id, String title) {
            this.id = id;
            this.title = title;
            description = text(item, "description", 600);
            String category = text(item, "categoryName", 80);
            this.category = category.isEmpty() ? "未分类" : category;
            thumbnailUrl = trustedMediaUrl(text(item, "thumbnailUrl", 2_048));
            imageUrl = trustedMediaUrl(text(item, "imageUrl", 2_048));
            createdAt = text(item, "createdAt", 64);
        }
    }
}
