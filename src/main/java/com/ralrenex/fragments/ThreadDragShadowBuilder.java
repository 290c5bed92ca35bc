/*
 * Drag shadow that draws the pressed thread button bitmap, decoded once in the constructor,
 * instead of an image of the dragged view, and centres the touch point on it.
 */
package com.ralrenex.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.ralrenex.R;

public class ThreadDragShadowBuilder extends
		View.DragShadowBuilder {
	private Bitmap dragBitmap;
	
    final ThreadEditorFragment fragment;

	public ThreadDragShadowBuilder(ThreadEditorFragment threadEditorFragment) {
		// The no-view constructor is used because both drawing and size come only from the bitmap.
		super();
		fragment = threadEditorFragment;
		dragBitmap = BitmapFactory.decodeResource(fragment.getResources(),
                R.drawable.btn_thread_pressed);
	}

	@Override
	public void onDrawShadow(Canvas canvas) {
        canvas.drawBitmap(dragBitmap, 0, 0, null);
	}

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.x = dragBitmap.getWidth();
        outShadowSize.y = dragBitmap.getHeight();
        // The touch point uses integer halves of the size; a 45 by 31 bitmap gives a touch point
        // of 22, 15.
        outShadowTouchPoint.x = outShadowSize.x/2;
        outShadowTouchPoint.y = outShadowSize.y/2;
    }
}
