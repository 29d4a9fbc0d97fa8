package com.garvaro;

/**
 * Largest bitmap size the GPU can draw; 0 until a hardware-accelerated canvas has reported it.
 */
final class GraphicsUtils {

    /**
     * Zero means unknown, so zero must not be used as a limit.
     */
    static int maxBitmapWidth;
    static int maxBitmapHeight;

    private GraphicsUtils() {
    }
}
