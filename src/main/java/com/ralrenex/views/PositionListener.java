package com.ralrenex.views;

/**
 * Callback that reports a changed position as an x and y pair.
 */
public interface PositionListener {
    public void onPositionChange(float x, float y);
}
