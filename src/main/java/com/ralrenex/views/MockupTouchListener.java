/*
 * Stores each touch-down position on a MockupView in its offsetX and offsetY fields, which
 * MockupLongClickListener reads.
 */
package com.ralrenex.views;

import android.view.MotionEvent;
import android.view.View;

class MockupTouchListener implements View.OnTouchListener {

    final MockupView mockupView;

    MockupTouchListener(MockupView mockupView){
        this.mockupView = mockupView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mockupView.offsetX = (int) motionEvent.getX();
                mockupView.offsetY = (int) motionEvent.getY();
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click and long-click
        // handling still runs.
        return false;
    }

}
