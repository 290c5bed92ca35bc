/*
 * Holds the comment thread whose x and y fractions MockupView uses to place this view.
 */
package com.ralrenex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrenex.data.entities.CommentThread;

/**
 * Text view placed on a mockup at the proportional position given by its thread.
 */
public class ThreadView extends TextView {

    private CommentThread thread;

    public ThreadView(Context context) {
        super(context);
    }

    public ThreadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThreadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setThread(CommentThread thread) {
        this.thread = thread;

        // A new thread can carry a new position, so the parent is asked to lay out again and
        // MockupView's onLayout moves this view; without a parent, placement waits until it is
        // added.
        if (getParent() != null) {
            getParent().requestLayout();
        }
    }

    public CommentThread getThread() {
        return thread;
    }
}
