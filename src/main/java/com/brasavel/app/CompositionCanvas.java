/*
 * A square Android view that draws a PatternComposition's pieces on a bead grid. A tap selects a
 * piece, a drag moves it, and a long press selects it and opens its menu. Pixel coordinates become
 * bead coordinates through scale = view width / composition side. onTouchEvent hit-tests the down
 * event and sets touched, which the GestureDetector callbacks act on until the gesture ends.
 */
package com.brasavel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

final class CompositionCanvas extends View {
    private final PatternComposition composition;
    private final Consumer<PatternComposition.Piece> onSelect;
    private final GestureDetector gestures;
    /**
     * Holds one bitmap per piece, keyed by identity rather than equals and built from the
     * unrotated raster on first draw. Rotation is applied on the canvas instead.
     */
    private final Map<PatternComposition.Piece, Bitmap> previews = new IdentityHashMap<>();
    private final Paint paint = new Paint();
    private final Rect bitmapBounds = new Rect();
    /**
     * active is the outlined piece set through select(); touched lasts only for one gesture.
     */
    private PatternComposition.Piece active;
    private PatternComposition.Piece touched;
    /**
     * These hold the piece position at the down event. A drag adds the total finger displacement
     * to them, so rounding doesn't accumulate across scroll events.
     */
    private int originX;
    private int originY;
    private boolean dragging;
    private boolean tap;

    CompositionCanvas(Context context, PatternComposition composition,
            Consumer<PatternComposition.Piece> onSelect, Consumer<PatternComposition.Piece> onMenu) {
        super(context);
        this.composition = composition;
        this.onSelect = onSelect;
        setContentDescription("合并画布。也可在下方素材列表选择和调整图纸。");
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                tap = true;
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                if (touched != null) {
                    onSelect.accept(touched);
                    onMenu.accept(touched);
                }
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                if (touched == null || down == null) return false;
                // Only the first scroll of a gesture raises the piece and selects it.
                if (!dragging) {
                    dragging = true;
                    composition.bringToFront(touched);
                    onSelect.accept(touched);
                }
                // On a 520-pixel-wide view of a 104-bead composition, scale is 5, so a 23-pixel
                // drag rounds to 5 beads.
                float scale = (float) getWidth() / composition.side();
                int beadDeltaX = Math.round((move.getX() - down.getX()) / scale);
                int beadDeltaY = Math.round((move.getY() - down.getY()) / scale);
                composition.move(touched, originX + beadDeltaX, originY + beadDeltaY);
                invalidate();
                return true;
            }
        });
    }

    void select(PatternComposition.Piece piece) {
        active = piece;
        invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (touched != null) onSelect.accept(touched);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            float scale = (float) getWidth() / composition.side();
            touched = composition.at((int) (event.getX() / scale), (int) (event.getY() / scale));
            // Returning false on empty space leaves the gesture unconsumed, so its later events
            // don't reach this view.
            if (touched == null) return false;
            originX = touched.x;
            originY = touched.y;
            dragging = false;
            tap = false;
            // Stops a scrolling parent from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestures.onTouchEvent(event);
        // tap is set by onSingleTapUp during the call above, so the click runs on that same up
        // event.
        if (tap && action == MotionEvent.ACTION_UP) performClick();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touched = null;
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // The height follows the width spec, so the view is always square.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Brand.WHITE);
        int side = composition.side();
        float scale = (float) getWidth() / side;
        paint.setColor(Brand.BORDER);
        paint.setStrokeWidth(1f);
        // Draws grid lines every two beads, including both outer edges.
        for (int line = 0; line <= side; line += 2) {
            float position = line * scale;
            canvas.drawLine(position, 0, position, getHeight(), paint);
            canvas.drawLine(0, position, getWidth(), position, paint);
        }
        for (PatternComposition.Piece piece : composition.layers()) drawPiece(canvas, piece, scale);
        // The outline is drawn only for a placed piece, around its rotated bounds.
        if (active != null && active.placed) {
            paint.setColor(Brand.ACCENT);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            canvas.drawRect(active.x * scale, active.y * scale,
                    (active.x + active.width()) * scale, (active.y + active.height()) * scale, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    private void drawPiece(Canvas canvas, PatternComposition.Piece piece, float scale) {
        Bitmap bitmap = previews.computeIfAbsent(piece, key -> Bitmap.createBitmap(key.raster(),
                key.unrotatedWidth(), key.unrotatedHeight(), Bitmap.Config.ARGB_8888));
        canvas.save();
        // canvas.rotate turns clockwise, so the bitmap's top-left corner lands on a different
        // corner of the rotated bounds. A rotation-1 piece at (10, 5) with rotated width 8 starts
        // drawing at bead (18, 5) and extends down and to the left.
        float rotationX = piece.x + (piece.rotation == 1 || piece.rotation == 2 ? piece.width() : 0);
        float rotationY = piece.y + (piece.rotation == 2 || piece.rotation == 3 ? piece.height() : 0);
        canvas.translate(rotationX * scale, rotationY * scale);
        canvas.rotate(piece.rotation * 90);
        // After scaling, one bitmap pixel covers one bead.
        canvas.scale(scale, scale);
        bitmapBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, bitmapBounds, paint);
        canvas.restore();
    }
}
