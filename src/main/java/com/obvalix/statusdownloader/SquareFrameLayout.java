package com.obvalix.statusdownloader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout kept square: both specs passed are the width spec, so height follows width.
 */
public class SquareFrameLayout extends FrameLayout
{
    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Make the layout square using the same value for width and height
        // (so height = width)
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
