/*
 * Records the canvas's maximum bitmap width and height into the static fields of GraphicsUtils on
 * the first draw, then turns drawing off again. It needs the two-argument or three-argument
 * constructor, each of which enables onDraw.
 */
package com.garvaro;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that gets the maximum texture size the system can handle
 */

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts normally skip onDraw, so drawing is enabled here to get one pass in which the
        // canvas limits can be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only a hardware-accelerated canvas is read; otherwise the GraphicsUtils values are
            // left unchanged.
            if (canvas.isHardwareAccelerated()) {
                GraphicsUtils.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                GraphicsUtils.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Drawing is turned off after the first pass whether or not the limits were read, so they
        // are captured at most once.
        setWillNotDraw(true);
    }
}
