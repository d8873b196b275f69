/*
 * Draws a pattern as a board of square cells that can be zoomed between 1× and 8× and panned. When
 * an EditListener is set, the user picks cells by tapping or with a d-pad cursor. onDraw derives
 * cellSize and the board rectangle from zoom and offsets, clamping the offsets as it goes, and tap
 * handling reads both from the last draw. Touches feed the pinch detector, then the gesture
 * detector, whose tap callback sets the cursor so onTouchEvent can route it through performClick,
 * the only path that reports a cell.
 */
package com.brasavel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class PatternGridView extends View {
    interface EditListener { void onCell(int x, int y, int index); }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;
    private final RectF board = new RectF();
    private final RectF clip = new RectF();
    private final Path roundedClip = new Path();
    private final float density = getResources().getDisplayMetrics().density;
    private Pattern pattern;
    private EditListener editListener;
    /**
     * 0 shows every colour; any other value shows only cells with that palette index and draws the
     * rest as empty.
     */
    private int colorFilter;
    private float zoom = 1f, offsetX, offsetY, cellSize;
    private boolean tapDetected, chartStyle;
    private int cursorX, cursorY;

    PatternGridView(Context context) {
        super(context);
        setFocusable(true);
        setClickable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Claiming onDown lets the detector report later taps and scrolls of the same gesture.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent event) {
                if (editListener != null && board.contains(event.getX(), event.getY())) {
                    // Uses the board rectangle and cell size from the last draw.
                    cursorX = (int) ((event.getX() - board.left) / cellSize);
                    cursorY = (int) ((event.getY() - board.top) / cellSize);
                    tapDetected = true;
                }
                return true;
            }
            @Override public boolean onScroll(MotionEvent first, MotionEvent current, float dx, float dy) {
                // Pans only while zoomed in and not pinching; the distances are the previous
                // position minus the current one, hence the subtraction.
                if (zoom > 1f && !pinch.isInProgress()) { offsetX -= dx; offsetY -= dy; invalidate(); }
                return true;
            }
        });
        gestures.setOnDoubleTapListener(null);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                scaleTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Disables double-tap-and-drag zooming, so only two-finger pinches change zoom.
        pinch.setQuickScaleEnabled(false);
    }

    void setPattern(Pattern value, int filter, EditListener listener) {
        // Resets view state only when the id changes, so an edited copy of the same pattern keeps
        // zoom, pan and cursor.
        if (pattern == null || value == null || !pattern.id.equals(value.id)) {
            zoom = 1f; offsetX = 0; offsetY = 0; cursorX = 0; cursorY = 0;
        }
        pattern = value;
        colorFilter = filter;
        editListener = listener;
        setClickable(listener != null);
        setFocusable(listener != null);
        setContentDescription(value == null ? "空灯板" : value.name + "，" + value.width + " × " +
                value.height + (listener == null ? "" : "。可点击格子，或用方向键移动、回车落色"));
        invalidate();
    }

    void changeZoom(float factor) { scaleTo(zoom * factor, getWidth() / 2f, getHeight() / 2f); }

    void useChartStyle() {
        chartStyle = true;
        invalidate();
    }

    private void scaleTo(float next, float focusX, float focusY) {
        // Keeps the focus point fixed: new offset = (offset + centre − focus)·ratio − centre +
        // focus; going from zoom 1 to 2 with the focus 100 px right of centre and offset 0 gives
        // −100.
        float clamped = Math.max(1f, Math.min(8f, next));
        float ratio = clamped / zoom;
        offsetX = (offsetX + getWidth() / 2f - focusX) * ratio - getWidth() / 2f + focusX;
        offsetY = (offsetY + getHeight() / 2f - focusY) * ratio - getHeight() / 2f + focusY;
        zoom = clamped; invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        clip.set(0, 0, getWidth(), getHeight());
        paint.setColor(chartStyle ? 0xffeae3f3 : 0xff261e35);
        canvas.drawRoundRect(clip, 17 * density, 17 * density, paint);
        if (pattern == null) return;
        // At zoom 1 the longer pattern side fills the smaller view side minus a 24 dp margin.
        float base = Math.max(1f, Math.min(getWidth(), getHeight()) - 24 * density);
        cellSize = base / Math.max(pattern.width, pattern.height) * zoom;
        float boardWidth = cellSize * pattern.width, boardHeight = cellSize * pattern.height;
        // Panning is limited to half the overflow each way, so a board edge never goes past the
        // margin; at zoom 1 both limits are 0 and the board stays centred.
        float maxX = Math.max(0, (boardWidth - base) / 2f), maxY = Math.max(0, (boardHeight - base) / 2f);
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
        float left = (getWidth() - boardWidth) / 2f + offsetX, top = (getHeight() - boardHeight) / 2f + offsetY;
        board.set(left, top, left + boardWidth, top + boardHeight);
        int save = canvas.save();
        roundedClip.rewind();
        roundedClip.addRoundRect(clip, 17 * density, 17 * density, Path.Direction.CW);
        canvas.clipPath(roundedClip);
        // The gap between cells is up to 1 dp in chart style or 1.4 dp otherwise, never more than
        // an eighth of a cell, and a fixed 0.15 px once cells drop under 5 dp.
        float padding = cellSize >= 5 * density ? Math.min((chartStyle ? 1f : 1.4f) * density, cellSize / 8f) : .15f;
        boolean markers = chartStyle && cellSize >= 14 * density;
        if (markers) { paint.setTextSize(Math.min(9 * density, cellSize * .46f)); paint.setTextAlign(Paint.Align.CENTER); }
        paint.setAntiAlias(false);
        // Only cells that intersect the view are drawn; with left at −300 and 20 px cells, drawing
        // starts at column 15.
        int firstX = Math.max(0, (int) Math.floor(-left / cellSize));
        int lastX = Math.min(pattern.width, (int) Math.ceil((clip.right - left) / cellSize));
        int firstY = Math.max(0, (int) Math.floor(-top / cellSize));
        int lastY = Math.min(pattern.height, (int) Math.ceil((clip.bottom - top) / cellSize));
        for (int y = firstY; y < lastY; y++) for (int x = firstX; x < lastX; x++) {
            int index = pattern.cells[y * pattern.width + x] & 0xff;
            boolean active = index > 0 && (colorFilter == 0 || colorFilter == index);
            int color = active ? pattern.palette[index - 1] : (chartStyle ? 0xfffaf7fd : 0xff382e48);
            paint.setColor(color);
            float cellLeft = left + x * cellSize, cellTop = top + y * cellSize;
            canvas.drawRect(cellLeft, cellTop, cellLeft + cellSize - padding, cellTop + cellSize - padding, paint);
            if (markers && active) {
                // Weighted brightness from 0 to 255: pure red gives 76 and gets white text, while
                // white gives 255 and gets dark text.
                int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                paint.setColor(brightness >= 145 ? 0xff261e35 : Brand.WHITE);
                paint.setAntiAlias(true);
                // Ascent is negative, so subtracting ascent and descent centres the glyphs
                // vertically in the cell.
                canvas.drawText(Integer.toString(index), cellLeft + cellSize / 2f,
                        cellTop + (cellSize - paint.ascent() - paint.descent()) / 2f, paint);
                paint.setAntiAlias(false);
            }
        }
        if (chartStyle && cellSize >= 4 * density) {
            paint.setColor(0x786342a2);
            paint.setStrokeWidth(density);
            for (int x = 0; x <= pattern.width; x += 5) {
                float line = left + x * cellSize;
                canvas.drawLine(line, board.top, line, board.bottom, paint);
            }
            for (int y = 0; y <= pattern.height; y += 5) {
                float line = top + y * cellSize;
                canvas.drawLine(board.left, line, board.right, line, paint);
            }
        }
        if (editListener != null && isFocused()) {
            float cellLeft = left + cursorX * cellSize, cellTop = top + cursorY * cellSize;
            paint.setColor(chartStyle ? Brand.ACCENT : Color.WHITE);
            // The shared paint switches to stroke for the cursor and back to fill, because every
            // other draw expects fill.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.min(1.5f * density, cellSize / 3f));
            canvas.drawRect(cellLeft, cellTop, cellLeft + cellSize - padding, cellTop + cellSize - padding, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setAntiAlias(true);
        canvas.restoreToCount(save);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (editListener == null || pattern == null) return super.onTouchEvent(event);
        // A second finger, or any touch while zoomed, stops the parent from intercepting, so
        // pinches and pans stay in this view until up or cancel.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ||
                (zoom > 1f && event.getActionMasked() == MotionEvent.ACTION_DOWN)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        pinch.onTouchEvent(event);
        // Cleared before each event so performClick runs only for a tap completed in this event.
        tapDetected = false;
        gestures.onTouchEvent(event);
        if (tapDetected) performClick();
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        // Keys and accessibility clicks also reach this method, so the cursor is bounds-checked
        // before the cell's unsigned palette index is reported.
        if (editListener == null || pattern == null || cursorX < 0 || cursorY < 0 ||
                cursorX >= pattern.width || cursorY >= pattern.height) return false;
        editListener.onCell(cursorX, cursorY, pattern.cells[cursorY * pattern.width + cursorX] & 0xff);
        invalidate();
        return true;
    }

    @Override public boolean onKeyDown(int key, KeyEvent event) {
        if (editListener == null || pattern == null) return super.onKeyDown(key, event);
        switch (key) {
            // Arrow keys move the cursor one cell and stop at the board edges; Enter, centre and
            // Space report the cell as a tap would.
            case KeyEvent.KEYCODE_DPAD_UP: cursorY = Math.max(0, cursorY - 1); break;
            case KeyEvent.KEYCODE_DPAD_DOWN: cursorY = Math.min(pattern.height - 1, cursorY + 1); break;
            case KeyEvent.KEYCODE_DPAD_LEFT: cursorX = Math.max(0, cursorX - 1); break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: cursorX = Math.min(pattern.width - 1, cursorX + 1); break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE: return performClick();
            default: return super.onKeyDown(key, event);
        }
        invalidate();
        return true;
    }
}
