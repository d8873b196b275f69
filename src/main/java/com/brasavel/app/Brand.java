/*
 * Fixed, fully opaque ARGB colors shared by custom views; CaseCropView, for example, fills its
 * background with LAVENDER and outlines its selection in WHITE and ACCENT.
 */
package com.brasavel.app;

import android.graphics.Color;

final class Brand {
    static final int PINK = 0xffffe7f1;
    static final int BACKGROUND = 0xfffaf9ff;
    static final int MINT = 0xffe0f5eb;
    static final int LAVENDER = 0xffede9fe;
    static final int ACCENT = 0xff7c3aed;
    static final int INK = 0xff281b46;
    static final int MUTED = 0xff655c76;
    static final int BORDER = 0xffe7e3f1;
    static final int WHITE = Color.WHITE;

    private Brand() {}
}
