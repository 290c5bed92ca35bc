/*
 * Forwards a long click on a MockupView to a LongPressListener, along with the last touch-down
 * position.
 */
package com.ralrenex.views;

import android.view.View;

class MockupLongClickListener implements View.OnLongClickListener {

    final MockupView view;
    final LongPressListener listener;

    MockupLongClickListener(MockupView view, LongPressListener listener){
        this.view = view;
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        // The offsets are turned into fractions of the view size; offsetX 150 in a width of 300
        // gives 0.5.
        listener.onLongPressAt(
                this.view,
                (float) this.view.offsetX / this.view.getWidth(),
                (float) this.view.offsetY / this.view.getHeight()
        );
        return true;
    }

}
