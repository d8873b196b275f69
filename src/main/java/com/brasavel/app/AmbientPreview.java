/*
 * Custom view that shows one of three contents, taken in priority order: a prepared still, an
 * Animation from AmbientImages, or a scrolling caption. onDraw maps a SIDE-unit canvas onto the
 * largest centred square of the view. Each show call records start, and onDraw passes the elapsed
 * time to the animation and caption drawers. Those drawers keep redrawing with delayed
 * invalidation while the view is shown. An AnimatedImageDrawable instead drives its own redraws
 * through this view as its callback.
 */
package com.brasavel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/// 在手机上预览 ambient 画面：静态图、GIF 动画或滚动字幕，都画在 SIDE×SIDE 的画布上再放大到视图中央。
final class AmbientPreview extends View {
    private final Paint paint = new Paint();
    /**
     * Destination rectangle covering the whole SIDE canvas, used for stills and caption frames.
     */
    private final Rect frame = new Rect(0, 0, AmbientImages.SIDE, AmbientImages.SIDE);
    private Bitmap bitmap;
    private AmbientImages.Animation animation;
    private AmbientStore.Caption caption;
    /**
     * Lazily created once and reused for every caption frame. captionGrid draws into it.
     */
    private Bitmap captionFrame;
    private Canvas captionGrid;
    /**
     * Uptime of the last showAnimation or showCaption call. Movie time and caption scroll offset
     * are measured from it.
     */
    private long start;

    AmbientPreview(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void showStill(Bitmap value) {
        bitmap = value;
        invalidate();
    }

    void showAnimation(AmbientImages.Animation value) {
        animation = value;
        start = SystemClock.uptimeMillis();
        Drawable drawable = animation.drawable();
        if (drawable instanceof Animatable) {
            drawable.setCallback(this);
            // The drawable was decoded at its fitted size, so fit re-centres it at that size.
            drawable.setBounds(AmbientImages.fit(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
            // When not yet attached, onAttachedToWindow starts it instead.
            if (isAttachedToWindow()) ((Animatable) drawable).start();
        } else {
            // The Movie path renders this view into a software layer rather than the hardware
            // canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        invalidate();
    }

    void showCaption(AmbientStore.Caption value) {
        caption = value;
        start = SystemClock.uptimeMillis();
        if (caption != null) {
            if (captionFrame == null) {
                captionFrame = Bitmap.createBitmap(AmbientImages.SIDE, AmbientImages.SIDE, Bitmap.Config.ARGB_8888);
                captionGrid = new Canvas(captionFrame);
            }
            // The indices select entries from AmbientStore's colour and font tables.
            paint.setColor(AmbientStore.TEXT_COLORS[caption.colorIndex()]);
            paint.setTypeface(Typeface.create(AmbientStore.TEXT_FONTS[caption.fontIndex()], Typeface.BOLD));
            // The size is in SIDE-canvas pixels, since text is drawn into the 104 px captionFrame.
            paint.setTextSize(16);
            // 文字不做抗锯齿，保持像素边缘。
            paint.setAntiAlias(false);
        }
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animation != null && animation.drawable() instanceof Animatable) {
            // onDetachedFromWindow cleared the callback, so a reattached view takes it back.
            animation.drawable().setCallback(this);
            ((Animatable) animation.drawable()).start();
        }
    }

    @Override protected void onDetachedFromWindow() {
        if (animation != null && animation.drawable() instanceof Animatable) {
            ((Animatable) animation.drawable()).stop();
            animation.drawable().setCallback(null);
        }
        super.onDetachedFromWindow();
    }

    @Override protected boolean verifyDrawable(Drawable drawable) {
        // Without this the drawable's invalidation requests would be ignored and the animation
        // would freeze.
        return super.verifyDrawable(drawable) || (animation != null && drawable == animation.drawable());
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFF211A2C);
        // 把 SIDE×SIDE 的画布等比放大到视图中央。
        float display = Math.min(getWidth(), getHeight());
        // For a 1080×720 view, display is 720: translate by (180,0) and scale by about 6.92.
        canvas.save();
        canvas.translate((getWidth() - display) / 2, (getHeight() - display) / 2);
        canvas.scale(display / AmbientImages.SIDE, display / AmbientImages.SIDE);
        canvas.clipRect(0, 0, AmbientImages.SIDE, AmbientImages.SIDE);
        long advance = SystemClock.uptimeMillis() - start;
        // A still wins even if an animation or caption was also set.
        if (bitmap != null) canvas.drawBitmap(bitmap, null, frame, paint);
        else if (animation != null) drawAnimation(canvas, advance);
        else if (caption != null) drawCaption(canvas, advance);
        canvas.restore();
    }

    private void drawAnimation(Canvas canvas, long advance) {
        Drawable drawable = animation.drawable();
        if (drawable != null) {
            drawable.draw(canvas);
            return;
        }
        Movie movie = animation.movie();
        // The Movie is positioned and scaled into the same centred rectangle as stills.
        Rect bounds = AmbientImages.fit(movie.width(), movie.height());
        canvas.translate(bounds.left, bounds.top);
        canvas.scale((float) bounds.width() / movie.width(), (float) bounds.height() / movie.height());
        // Looping comes from the modulo: with a duration of 1000 ms, 2500 ms elapsed shows the
        // frame at 500.
        movie.setTime((int) (advance % movie.duration()));
        movie.draw(canvas, 0, 0);
        // Repaints about every 32 ms while visible. The drawable path needs no polling.
        if (isShown()) postInvalidateDelayed(32);
    }

    private void drawCaption(Canvas canvas, long advance) {
        float width = paint.measureText(caption.text());
        int side = AmbientImages.SIDE;
        float speed = AmbientStore.TEXT_SPEEDS[caption.speedIndex()];
        // One scroll cycle covers the canvas width, the text width and a 12 px margin.
        float travel = side + width + 12;
        // The offset starts at 12, so x starts at 92. For width 50 and speed 20 the cycle is 166
        // units; after 5 s x is −8. The text then wraps back to x = 104, just off the right edge.
        int x = Math.round(side - ((advance / 1000f) * speed + 12) % travel);
        // Ascent is negative, so this baseline centres the text box vertically.
        int y = Math.round((side - paint.ascent() - paint.descent()) / 2);
        // Clearing the reused frame each time removes the previous position's glyphs.
        captionFrame.eraseColor(Color.TRANSPARENT);
        captionGrid.drawText(caption.text(), x, y, paint);
        canvas.drawBitmap(captionFrame, null, frame, paint);
        if (isShown()) postInvalidateDelayed(42);
    }
}
