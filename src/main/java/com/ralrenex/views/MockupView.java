/*
 * Frame that shows a mockup image at full width and at the mockup's own aspect ratio, with
 * comment-thread and hotspot views stacked over it. Thread views are placed on each layout from
 * their thread's fractional position. Hotspot views are found by hotspot id among the children,
 * and activateHotspot turns off every other one before turning on the match and reporting it to an
 * optional listener.
 */
package com.ralrenex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MockupView extends FrameLayout implements HotspotController{

    private ImageView imageView;
    /**
     * Zero until setMockupSize is called; while either is zero, onMeasure passes the height spec
     * through unchanged.
     */
    private int mockupHeight = 0;
    private int mockupWidth = 0;

    private OnHotspotActivatedListener hotspotListener;

    public MockupView(Context context) {
        super(context);
        initImageView();
    }

    public MockupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initImageView();
    }

    public MockupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initImageView();
    }

    private void initImageView() {
        imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(imageView);
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (mockupWidth > 0 && mockupHeight > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows the width at the mockup's ratio, rounded up: width 301 with a 400x500
            // mockup gives ceil(376.25) = 377.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    (int) Math.ceil(width * (mockupHeight / (float) mockupWidth)),
                    MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Thread x and y are fractions of this view's size: x 0.25 on a 300 px wide view puts the
        // thread view's left edge at 75.
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view instanceof ThreadView) {
                // Position thread views proportionally to this view's size
                view.setX(((ThreadView)view).getThread().x * this.getWidth());
                view.setY(((ThreadView)view).getThread().y  * this.getHeight());
            }
        }
    }

    /**
     * Adds the view above earlier children and passes this view to it through setGroup.
     */
    public void addHotspotView(HotspotView hotspotView, int hotspotId) {
        this.addView(hotspotView);
        hotspotView.setGroup(this);
    }

    @Override
    public void activateHotspot(int id) {
        // Two passes: first every hotspot view with another id is deactivated, then the first one
        // with this id is activated and reported. An unknown id leaves all hotspots deactivated
        // and the listener uncalled.
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view instanceof HotspotView) {
                if (((HotspotView) view).getHotspot().id != id) {
                    ((HotspotView) view).deactivate();
                }
            }
        }

        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view instanceof HotspotView) {
                if (((HotspotView) view).getHotspot().id == id) {
                    ((HotspotView) view).activate();
                    if (hotspotListener != null) {
                        hotspotListener.onHotspotActivated(((HotspotView) view).getHotspot());
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void deactivateHotspot(int id) {
        // An unknown id is ignored, and the listener hears only about a view that was found.
        HotspotView view = findHotspotView(id);
        if (view != null) {
            view.deactivate();
            if (hotspotListener != null) {
                hotspotListener.onHotspotDeactivated(view.getHotspot());
            }
        }
    }

    public void removeHotspot(int id) {
        // Removes only the first view with this id.
        HotspotView hotspotView = findHotspotView(id);
        if (hotspotView != null) {
            this.removeView(hotspotView);
        }
    }

    public boolean hasHotspot(int id) {
        return findHotspotView(id) != null;
    }

    public HotspotView findHotspotView(int id) {
        // Returns the first child hotspot view whose hotspot id matches, or null, by a linear scan
        // over all children.
        HotspotView found = null;

        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view instanceof HotspotView) {
                if (((HotspotView) view).getHotspot().id == id) {
                    found = (HotspotView) view;
                    break;
                }
            }
        }

        return found;
    }

    public void setOnHotspotActivatedListener(OnHotspotActivatedListener listener) {
        this.hotspotListener = listener;
    }

    public void setOnMockupLongClickListener(LongPressListener longPressListener) {
        attachTouchListeners(longPressListener);
    }

    int offsetX;
    int offsetY;

    /**
     * Both listeners are given this view; calling again replaces both.
     */
    private void attachTouchListeners(LongPressListener longPressListener) {
        setOnTouchListener(new MockupTouchListener(this));
        setOnLongClickListener(new MockupLongClickListener(this, longPressListener));
    }

    public void setMockupSize(int width, int height) {
        mockupWidth = width;
        mockupHeight = height;
        // requestLayout makes onMeasure apply the new ratio.
        requestLayout();
        invalidate();
    }
}
