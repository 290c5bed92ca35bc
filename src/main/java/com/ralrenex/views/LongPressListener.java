/*
 * Callback for a long press on a MockupView at a position.
 */
package com.ralrenex.views;

public interface LongPressListener {
    void onLongPressAt(MockupView mockupView, float x, float y);
}
