/*
 * TextView that always reports itself as focused and ignores focus losses, so marquee text keeps
 * scrolling while another view or window has focus.
 */
package com.gartefen.Kiyosaki;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override // android.view.View
    public boolean isFocused() {
        // TextView runs marquee scrolling only on a focused view, so returning true keeps the text
        // moving.
        return true;
    }

    @Override // android.view.View
    protected  void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus losses are dropped, so the view never leaves its focused state.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override // android.view.View
    public  void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
