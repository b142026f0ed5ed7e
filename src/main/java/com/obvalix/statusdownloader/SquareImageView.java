package com.obvalix.statusdownloader;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view kept square: the width spec is passed for height too, and the given height spec is
 * ignored.
 */
public class SquareImageView extends AppCompatImageView
{
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Make the ImageView square using the same value for width and height
        // (so height = width)
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
