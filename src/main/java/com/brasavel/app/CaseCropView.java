/*
 * Shows a bitmap fitted and centred in the view and lets the user drag a rectangle over it to pick
 * a crop region. The selection is kept as fractions of the image from 0 to 1: onSizeChanged works
 * out where the image sits, onDraw maps the fractions onto that frame and dims the rest, and touch
 * handling turns a drag into new fractions. selectionPixels converts the fractions back into a
 * pixel Rect of the source bitmap.
 */
package com.brasavel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

final class CaseCropView extends View {
    private final Bitmap image;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF imageFrame = new RectF();
    private final RectF displaySelection = new RectF();
    /**
     * Starts as the whole image; updateSelection orders the corners, so left never exceeds right
     * and top never exceeds bottom.
     */
    private final RectF selection = new RectF(0, 0, 1, 1);
    /**
     * The selection as it was at touch-down, restored on cancel or when a drag is too short.
     */
    private final RectF priorSelection = new RectF();
    private final float minimumDrag;

    private float startX;
    private float startY;

    CaseCropView(Context context, Bitmap image) {
        super(context);
        this.image = image;
        // 8dp in pixels, e.g. density 3 gives 24 px.
        minimumDrag = 8 * getResources().getDisplayMetrics().density;
        setContentDescription("原图。拖出矩形选择要生成的区域，也可以使用全图。");
        setClickable(true);
    }

    Rect selectionPixels() {
        // Clamping keeps the Rect at least one pixel wide; e.g. width 200, left 0.999, right 1
        // gives left min(199, 200) = 199 and right max(200, 200) = 200.
        int left = Math.min(image.getWidth() - 1, Math.round(selection.left * image.getWidth()));
        int top = Math.min(image.getHeight() - 1, Math.round(selection.top * image.getHeight()));
        int right = Math.max(left + 1, Math.round(selection.right * image.getWidth()));
        int bottom = Math.max(top + 1, Math.round(selection.bottom * image.getHeight()));
        return new Rect(left, top, right, bottom);
    }

    void reset() {
        selection.set(0, 0, 1, 1);
        invalidate();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The smaller ratio keeps the whole image visible; e.g. a 400x300 view and an 800x400
        // image give scale 0.5, a 400x200 frame and a top offset of 50.
        float scale = Math.min(width / (float) image.getWidth(), height / (float) image.getHeight());
        float shownWidth = image.getWidth() * scale;
        float shownHeight = image.getHeight() * scale;
        float left = (width - shownWidth) / 2f;
        float top = (height - shownHeight) / 2f;
        imageFrame.set(left, top, left + shownWidth, top + shownHeight);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Brand.LAVENDER);
        canvas.drawBitmap(image, null, imageFrame, paint);

        displaySelection.set(
                imageFrame.left + selection.left * imageFrame.width(),
                imageFrame.top + selection.top * imageFrame.height(),
                imageFrame.left + selection.right * imageFrame.width(),
                imageFrame.top + selection.bottom * imageFrame.height());

        // Dim everything outside the selection
        int mark = canvas.save();
        // Clipping out the selection keeps it at full brightness while the translucent fill
        // darkens the rest of the frame.
        canvas.clipOutRect(displaySelection);
        paint.setColor(0x88261e35);
        canvas.drawRect(imageFrame, paint);
        canvas.restoreToCount(mark);

        // A 2dp white stroke, then a 1dp accent stroke on top; the style goes back to FILL so the
        // dimming fill in the next frame still fills.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Brand.WHITE);
        canvas.drawRect(displaySelection, paint);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        paint.setColor(Brand.ACCENT);
        canvas.drawRect(displaySelection, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches that start outside the shown image are not consumed, so the parent can
                // handle them.
                if (!imageFrame.contains(event.getX(), event.getY())) return false;
                startX = event.getX();
                startY = event.getY();
                priorSelection.set(selection);
                // Keeps a scrolling parent from taking over the drag until it ends or is
                // cancelled.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateSelection(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                updateSelection(event.getX(), event.getY());
                getParent().requestDisallowInterceptTouchEvent(false);
                // The gesture is reported as a click for accessibility; the override below only
                // calls super.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                selection.set(priorSelection);
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override public boolean performClick() {
        return super.performClick();
    }

    private void updateSelection(float x, float y) {
        // The point is clamped to the image frame, so the fractions stay between 0 and 1.
        x = Math.max(imageFrame.left, Math.min(imageFrame.right, x));
        y = Math.max(imageFrame.top, Math.min(imageFrame.bottom, y));
        // Drags shorter than the minimum on either axis keep the previous selection
        if (Math.abs(x - startX) < minimumDrag || Math.abs(y - startY) < minimumDrag) {
            selection.set(priorSelection);
        } else {
            // Taking the min and max of the start and current points gives a proper rectangle
            // whichever way the drag goes.
            selection.set(
                    (Math.min(x, startX) - imageFrame.left) / imageFrame.width(),
                    (Math.min(y, startY) - imageFrame.top) / imageFrame.height(),
                    (Math.max(x, startX) - imageFrame.left) / imageFrame.width(),
                    (Math.max(y, startY) - imageFrame.top) / imageFrame.height());
        }
        invalidate();
    }
}
