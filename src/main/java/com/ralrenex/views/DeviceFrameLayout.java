/*
 * LinearLayout that, once given a content size, measures itself exactly to the largest box with
 * that aspect ratio that fits the space it is offered. Until then it measures like a plain
 * LinearLayout.
 */
package com.ralrenex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DeviceFrameLayout extends LinearLayout {

    private float contentWidth;
    private float contentHeight;

    public DeviceFrameLayout(Context context) {
        super(context);
    }

    public DeviceFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (contentWidth > 0 && contentHeight > 0) {
            float availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            float availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // Example: content 1080x1920 in 540x800 gives scale max(2, 2.4) = 2.4 and an exact
            // 450x800. Content smaller than the space scales up the same way.
            float scale = Math.max(contentWidth / availableWidth, contentHeight / availableHeight);

            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (contentWidth / scale), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (contentHeight / scale), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setContentSize(int width, int height) {
        contentHeight = height;
        contentWidth =  width;
        // requestLayout re-runs onMeasure with the new ratio, and invalidate redraws.
        requestLayout();
        invalidate();
    }
}
