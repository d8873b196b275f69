/*
 * Tracks the connection, the previewed pattern and a 1-based selected color. Preview requires a
 * connection and resets the color to 1.
 */
package com.brasavel.app;

/** State of the simulated light board. */
public final class SimulatedBoard {
    private boolean connected;
    private CreationPattern active;
    private int activeColor;

    public void connect() { connected = true; }
    public void disconnect() { connected = false; }
    public boolean isConnected() { return connected; }

    public void preview(CreationPattern pattern) {
        if (!connected) throw new IllegalArgumentException("请先连接模拟灯板");
        active = pattern;
        activeColor = 1;
    }

    public Pattern activePattern() { return active == null ? null : active.preview(); }

    public int activeColor() { return activeColor; }

    public void stepColor(int delta) {
        if (active == null) return;
        // Clamps the color to between 1 and colorCount, computing in long to avoid overflow. With
        // 5 colors, 4 plus 3 gives 5.
        activeColor = (int) Math.max(1L, Math.min(active.colorCount, (long) activeColor + delta));
    }
}
