package com.ralrenex.views;

/**
 * Hears where MockupEditorView's two lines were left when a drag ends: topFraction from the
 * image's top and bottomFraction from its bottom, each as a fraction of the image height.
 */
public interface PositionListener {
    public void onPositionChange(float topFraction, float bottomFraction);
}
