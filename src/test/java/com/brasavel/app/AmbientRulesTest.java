/*
 * The store works in a TemporaryFolder, and a second AmbientStore on the same folder shows what
 * survives on disk. The preview test runs a Robolectric activity and adds, removes and adds the
 * view again before checking that the animation still reports back to it.
 */
package com.brasavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.brasavel.app.AmbientStore.Caption;
import com.brasavel.app.AmbientStore.Material;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AmbientStore's caption entries as they are saved, edited, renamed, deleted and read again, and
 * AmbientPreview's animated drawable across a detach and a reattach.
 */
@RunWith(RobolectricTestRunner.class)
public class AmbientRulesTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @Test public void captionsAreSavedRenamedDeletedAndReloaded() throws IOException {
        AmbientStore store = new AmbientStore(folder.getRoot());
        // A null id and a blank name save a new entry, which then gets the default caption name
        // asserted below.
        store.saveCaption(null, " ", new Caption("晚安好梦", 4, 2, 1));
        Material saved = store.load().get(0);
        assertEquals("滚动字幕", saved.name());
        store.saveCaption(saved.id(), "晚安", new Caption("早安", 0, 1, 0));
        // The assert on the reloaded name shows the newline is gone after a rename.
        store.rename(saved.id(), "早\n安");
        File broken = new File(folder.getRoot(), UUID.randomUUID().toString());
        broken.mkdir();
        // A folder whose meta.json has only a version field is skipped by load, so the count below
        // stays at 1.
        Files.writeString(new File(broken, "meta.json").toPath(), "{\"version\":2}");

        Material reloaded = new AmbientStore(folder.getRoot()).load().get(0);
        assertEquals(1, store.load().size());
        assertEquals(saved.id(), reloaded.id());
        assertEquals(saved.added(), reloaded.added());
        assertEquals("早安", reloaded.name());
        assertEquals(new Caption("早安", 0, 1, 0), reloaded.caption());
        // An id that climbs out of the folder is refused before anything is renamed.
        assertThrows(IllegalArgumentException.class, () -> store.rename("../" + saved.id(), "外面"));

        store.delete(saved.id());
        assertEquals(0, store.load().size());
        // Deleting an id that is already gone throws IOException.
        assertThrows(IOException.class, () -> store.delete(saved.id()));
    }

    @Test public void animationKeepsRedrawingAfterThePreviewIsAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        AmbientPreview preview = new AmbientPreview(activity);
        AnimationDrawable drawable = new AnimationDrawable();
        drawable.addFrame(new ColorDrawable(Color.RED), 100);
        drawable.addFrame(new ColorDrawable(Color.BLUE), 100);
        preview.showAnimation(new AmbientImages.Animation(drawable, null));
        root.addView(preview);
        root.removeView(preview);
        root.addView(preview);
        // After the reattach the drawable's callback is the preview again, so it keeps redrawing.
        assertSame(preview, drawable.getCallback());
    }
}
