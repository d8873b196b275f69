/*
 * Runs CatalogRepository against StubServer in Robolectric, fetching the last page and its first
 * image, then checks what lands in the cache directory.
 */
package com.brasavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Catalog paging, caching and image rules against stubs/ StubServer. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {
    @Test public void lastPageEndsTheCatalogIsStoredAndImagesAreScaledWithinBounds() throws Exception {
        StubServer.startTrusted(new File("stubs/server"));
        Context context = RuntimeEnvironment.getApplication();
        CatalogRepository repository = new CatalogRepository(context);
        // Page 0 is refused with IOException.
        assertThrows(IOException.class, () -> repository.loadPage(0));
        CatalogRepository.Page last = repository.loadPage(2);
        assertEquals(6, last.items.size());
        assertEquals(30, last.total);
        assertFalse(last.hasMore);
        // Page 2 is the last of 30 cases with 6 items, comes from the network rather than the
        // cache, and is written as page-2.json.
        assertFalse(last.fromCache);
        assertTrue(new File(context.getCacheDir(), "catalog-v1/pages/page-2.json").isFile());

        CatalogRepository.Case cake = last.items.get(0);
        assertEquals("https://localhost/media/cake.png", cake.imageUrl);
        Bitmap image = repository.loadImage(cake, true, 40);
        assertEquals(40, image.getWidth());
        // A bound of 40 gives 40 × 20, so the image keeps its 2:1 shape, and exactly one media
        // file is cached.
        assertEquals(20, image.getHeight());
        assertEquals(1, new File(context.getCacheDir(), "catalog-v1/media").list().length);
        // A bound of 4096 is refused with IOException.
        assertThrows(IOException.class, () -> repository.loadImage(cake, true, 4096));
    }
}
