/*
 * Turns user-picked image files into what Ambient previews need: a 104-pixel square still bitmap
 * and a looping GIF animation. Stills are decoded already scaled close to the target, with
 * ImageDecoder on Android P and later or BitmapFactory plus a manual EXIF flip and rotation before
 * that, then centered onto a transparent 104×104 canvas. GIFs are first checked by a bounds-only
 * decode for type and size, then opened as an AnimatedImageDrawable or, on older releases, a
 * Movie. fit computes the centered, aspect-preserving rectangle that both paths share.
 */
package com.brasavel.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/** Android framework details for Ambient-owned image preparation. */
final class AmbientImages {
    static final int SIDE = 104;
    private static final int MAX_GIF_SIDE = 2048;

    private AmbientImages() {}

    /**
     * Exactly one field is set: drawable on Android P and later, movie before that.
     */
    record Animation(Drawable drawable, Movie movie) {}

    static Bitmap prepareStill(File source) throws IOException {
        Bitmap decoded;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(source), (decoder, info, image) -> {
                // A software allocation keeps the bitmap drawable onto the software Canvas below;
                // the color space target makes the output sRGB.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                Rect target = fit(info.getSize().getWidth(), info.getSize().getHeight());
                decoder.setTargetSize(target.width(), target.height());
            });
        } else decoded = decodeLegacyStill(source);
        try {
            Bitmap canvas = Bitmap.createBitmap(SIDE, SIDE, Bitmap.Config.ARGB_8888);
            // The decoded size may differ from the square, so fit is applied again to center it;
            // filtering smooths the final scale step.
            new Canvas(canvas).drawBitmap(decoded, null, fit(decoded.getWidth(), decoded.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
            return canvas;
        } finally {
            // The decoded bitmap is freed even when drawing fails; only the new canvas bitmap
            // reaches the caller.
            decoded.recycle();
        }
    }

    @SuppressWarnings("deprecation")
    private static Bitmap decodeLegacyStill(File source) throws IOException {
        BitmapFactory.Options bounds = bounds(source);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = bounds;
        options.inJustDecodeBounds = false; options.inSampleSize = 1;
        while (longer / options.inSampleSize > SIDE * 2) options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeFile(source.getPath(), options);
        if (decoded == null) throw new IOException("图片无法解码");
        Matrix matrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(source);
            // The flip is set before the rotation is appended; if EXIF has neither, the matrix
            // stays identity and no copy is made.
            if (exif.isFlipped()) matrix.setScale(-1f, 1f);
            matrix.postRotate(exif.getRotationDegrees());
        } catch (IOException ignored) {}
        if (matrix.isIdentity()) return decoded;
        try {
            Bitmap rotated = Bitmap.createBitmap(
                    decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            // createBitmap can return the same instance, so recycling is skipped then to keep the
            // returned bitmap valid.
            if (rotated != decoded) decoded.recycle();
            return rotated;
        } catch (RuntimeException error) {
            decoded.recycle();
            throw error;
        }
    }

    static Animation openGif(File source) throws IOException {
        BitmapFactory.Options bounds = bounds(source);
        if (!"image/gif".equals(bounds.outMimeType)) throw new IOException("请选择 GIF 动态图片");
        if (bounds.outWidth > MAX_GIF_SIDE || bounds.outHeight > MAX_GIF_SIDE) {
            throw new IOException("本地预览支持最长边 2048 像素的 GIF");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(source), (decoder, info, image) -> {
                Rect target = fit(info.getSize().getWidth(), info.getSize().getHeight());
                decoder.setTargetSize(target.width(), target.height());
            });
            // A GIF that decodes to a non-animated drawable, such as a single-frame file, is
            // rejected.
            if (!(drawable instanceof AnimatedImageDrawable animated)) throw new IOException("这张 GIF 没有可播放的动画帧");
            animated.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
            return new Animation(drawable, null);
        }
        @SuppressWarnings("deprecation") Movie movie = Movie.decodeFile(source.getPath());
        // A null or zero-duration movie is treated as having no playable frames.
        if (movie == null || movie.duration() <= 0) throw new IOException("这张 GIF 没有可播放的动画帧");
        return new Animation(null, movie);
    }

    private static BitmapFactory.Options bounds(File source) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);
        // A bounds-only decode fills only the size and MIME fields; a non-positive size means the
        // file could not be read as an image.
        if (options.outWidth < 1 || options.outHeight < 1) throw new IOException("无法读取图片尺寸");
        return options;
    }

    /**
     * Scales the longer side to 104 and centers the other; for 300×150 the scale is 104/300,
     * giving Rect(0, 26, 104, 78), and the max with 1 keeps a very thin image at least one pixel
     * wide.
     */
    static Rect fit(int width, int height) {
        float scale = SIDE / (float) Math.max(width, height);
        int scaledWidth = Math.max(1, Math.round(width * scale));
        int scaledHeight = Math.max(1, Math.round(height * scale));
        int left = (SIDE - scaledWidth) / 2, top = (SIDE - scaledHeight) / 2;
        return new Rect(left, top, left + scaledWidth, top + scaledHeight);
    }
}
