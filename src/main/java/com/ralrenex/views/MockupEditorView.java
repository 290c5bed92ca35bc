/*
 * Editor that lays two draggable horizontal lines over an image and reports their positions as
 * fractions of the image height. A press within the touch slop of a line grabs it: the dark
 * overlay and the magnifier fade in at that line, and the parent ScrollView starts auto-scrolling.
 * Each move recomputes and clamps the fraction, then repositions the handle and the magnifier.
 * Release or cancel hides the overlay and magnifier and reports both fractions to the listener.
 */
package com.ralrenex.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.ralrenex.R;
import com.ralrenex.util.AppUtils;
import com.ralrenex.util.AutoScroller;

/**
 * Shows a mockup image with two draggable lines. topFraction is measured from the image's top and
 * bottomFraction from its bottom, and the two are kept so that top < 1 - bottom.
 */
public class MockupEditorView extends FrameLayout {

    private ImageView imageView;
    private View startHandle;
    private View endHandle;
    private boolean topHandlePressed;
    private boolean bottomHandlePressed;
    /**
     * Vertical distance, 25 dp, within which a press grabs a line.
     */
    private int touchSlop;
    private PositionListener mockupPartsListener;

    private MagnifierView zoomView;
    private View dimView;

    private float topFraction;
    private float bottomFraction;
    private AutoScroller autoScroller;

    public MockupEditorView(Context context) {
        super(context);
        initViews();
    }

    public MockupEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MockupEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Children are added in drawing order: image, dim overlay, magnifier, then both handles, so
     * the handles stay visible above the overlay and the magnifier.
     */
    private void initViews() {
        int horizontalMargin = getContext().getResources().
                getDimensionPixelSize(R.dimen.editor_fragment_horizontal_margin);
        int verticalMargin = (int) AppUtils.dpToPx(40, getContext());
        // Leave some space for the edges of the delimiters
        int edgeMargin = horizontalMargin - (int) AppUtils.dpToPx(10, getContext());
        int zoomSize = (int) AppUtils.dpToPx(170, getContext());
        int handleHeight = (int) AppUtils.dpToPx(18, getContext());
        touchSlop = (int) AppUtils.dpToPx(25, getContext());
        // Mockup image
        imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(imageView);
        // The cast works because FrameLayout gives each added child a FrameLayout.LayoutParams,
        // which is a MarginLayoutParams subclass.
        ViewGroup.MarginLayoutParams imageLp =
                (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        imageLp.width = LayoutParams.MATCH_PARENT;
        imageLp.height = LayoutParams.WRAP_CONTENT;
        imageLp.leftMargin = horizontalMargin;
        imageLp.rightMargin = horizontalMargin;
        imageLp.topMargin = verticalMargin;
        imageLp.bottomMargin = verticalMargin;

        // Overlay to dim when dragging the handles
        dimView = new View(this.getContext());
        this.addView(dimView);
        // A zero-length animation hides the overlay at once; later drags fade it between 0 and
        // 0.7.
        dimView.animate().alpha(0f).setDuration(0).start();
        dimView.setBackgroundResource(R.color.dark);
        ViewGroup.LayoutParams dimLp = dimView.getLayoutParams();
        dimLp.width = LayoutParams.MATCH_PARENT;
        dimLp.height = LayoutParams.MATCH_PARENT;

        // Magnifier showing the zoomed image
        zoomView = new MagnifierView(this.getContext());
        this.addView(zoomView);
        // Starts hidden at 80% size so that a press can grow it to full size with an overshoot.
        zoomView.animate().alpha(0).scaleX(0.8f).scaleY(0.8f).setDuration(0).start();
        LayoutParams zoomLp = (LayoutParams) zoomView.getLayoutParams();
        zoomLp.width = zoomSize;
        zoomLp.height = zoomSize;
        zoomLp.gravity = Gravity.CENTER_HORIZONTAL;

        // Top and bottom drag handles
        startHandle = new View(getContext());
        this.addView(startHandle);
        startHandle.setBackgroundResource(R.drawable.selector_delimiter);
        ViewGroup.MarginLayoutParams startHandleLp =
                (ViewGroup.MarginLayoutParams) startHandle.getLayoutParams();
        // edgeMargin is 10 dp less than the image margin, so each handle sticks out 10 dp past
        // both sides of the image.
        startHandleLp.leftMargin = edgeMargin;
        startHandleLp.rightMargin = edgeMargin;
        startHandleLp.width = LayoutParams.MATCH_PARENT;
        startHandleLp.height = handleHeight;

        endHandle = new View(getContext());
        this.addView(endHandle);
        endHandle.setBackgroundResource(R.drawable.selector_delimiter);
        ViewGroup.MarginLayoutParams endHandleLp =
                (ViewGroup.MarginLayoutParams) endHandle.getLayoutParams();
        endHandleLp.leftMargin = edgeMargin;
        endHandleLp.rightMargin = edgeMargin;
        endHandleLp.width = LayoutParams.MATCH_PARENT;
        endHandleLp.height = handleHeight;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Values are stored as given; the rule that the top line stays above the bottom one is
     * enforced only while dragging.
     */
    public void setFractions(float topFraction, float bottomFraction) {
        this.topFraction = topFraction;
        this.bottomFraction = bottomFraction;
        updateHandles();
        this.invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Created once; the parent must be a ScrollView or the cast throws.
        if (autoScroller == null) {
            autoScroller = new AutoScroller((ScrollView)getParent());
        }

        // The image can be set after construction, so the magnifier is given the bitmap on every
        // layout; the drawable must be a BitmapDrawable.
        if (imageView.getDrawable() != null) {
            zoomView.setZoomedBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap());
        }

        updateHandles();
    }

    private void updateHandles() {
        // Until the image has been laid out its height is 0 and every line would map to the top
        // margin, so the handles stay hidden.
        if (imageView.getHeight() > 0) {
            startHandle.setVisibility(View.VISIBLE);
            endHandle.setVisibility(View.VISIBLE);

            // Subtracting half the handle height centres each handle on its line.
            startHandle.setY(getYForFraction(topFraction) - (startHandle.getHeight() / 2));
            endHandle.setY(getYForFraction(1 - bottomFraction) - (startHandle.getHeight() / 2));
        } else {
            startHandle.setVisibility(View.GONE);
            endHandle.setVisibility(View.GONE);
        }
    }

    private float getYForFraction(float fraction) {
        // Example: an image 1000 px tall with a 100 px top margin and fraction 0.25 gives 350 in
        // this view's coordinates.
        float result =  imageView.getHeight() * fraction;
        result += ((MarginLayoutParams) imageView.getLayoutParams()).topMargin;
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap nothing can be edited and the fraction limits need its height, so the
        // gesture is declined and passes on to other views.
        if (imageView.getDrawable() == null ||
                ((BitmapDrawable)imageView.getDrawable()).getBitmap() == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The top line is checked first, so when both lines lie within the slop of a
                // press, the top one wins.
                topHandlePressed = (Math.abs(getYForFraction(topFraction) - event.getY())) < touchSlop;

                if (!topHandlePressed) {
                    bottomHandlePressed =
                            (Math.abs(getYForFraction(1 - bottomFraction) - event.getY()))
                                    < touchSlop;
                }

                if (topHandlePressed) {
                    positionZoomView(topFraction);
                }

                if (bottomHandlePressed) {
                    positionZoomView(1 - bottomFraction);
                }

                startHandle.setSelected(topHandlePressed);
                endHandle.setSelected(bottomHandlePressed);
                if (topHandlePressed || bottomHandlePressed) {
                    zoomView.animate().alpha(1).scaleX(1).scaleY(1).setDuration(150).
                            setInterpolator(new OvershootInterpolator(2)).start();
                    dimView.animate().alpha(0.7f).setDuration(150).
                            setInterpolator(new DecelerateInterpolator(2)).start();
                    // Raw Y is in screen coordinates, which don't shift as the parent scrolls this
                    // view.
                    autoScroller.startAutoScroll((int) event.getRawY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (topHandlePressed ||bottomHandlePressed) {
                    // Keeps the parent ScrollView from taking over the drag while a line is held.
                    this.requestDisallowInterceptTouchEvent(true);
                }

                if (topHandlePressed) {
                    updateTopFraction(event);
                    updateHandles();
                    positionZoomView(topFraction);
                }

                if (bottomHandlePressed) {
                    updateBottomFraction(event);
                    updateHandles();
                    positionZoomView(1 - bottomFraction);
                }
                autoScroller.updateAutoScroll((int) event.getRawY());
                break;
            // A parent that takes over the gesture sends a cancel in place of the release.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                topHandlePressed = false;
                bottomHandlePressed = false;
                startHandle.setSelected(false);
                endHandle.setSelected(false);
                zoomView.animate().alpha(0).scaleX(0.8f).scaleY(0.8f).setDuration(150).
                        setInterpolator(new AnticipateInterpolator(2)).start();
                dimView.animate().alpha(0f).setDuration(150).
                        setInterpolator(new AccelerateInterpolator(2)).start();
                // Fires on every release or cancel with the current fractions, even when no line
                // was grabbed.
                if (mockupPartsListener != null) {
                    mockupPartsListener.onPositionChange(topFraction, bottomFraction);
                }

                autoScroller.stopAutoScroll();
                break;
        }
        // Consuming every event, including a press that grabbed nothing, keeps the rest of the
        // gesture coming to this view.
        return true;
    }

    public void setMockupPartsListener(PositionListener listener) {
        this.mockupPartsListener = listener;
    }

    private void positionZoomView(float fraction) {
        // The magnifier takes a point in bitmap pixels: the horizontal centre and the line's row.
        // A 400x1000 bitmap at fraction 0.25 gives (200, 250).
        int selectedY = (int) (((BitmapDrawable) imageView.getDrawable()).getBitmap().getHeight()
                * fraction);
        int selectedX = (int) (((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth()
                * 0.5f);
        zoomView.setTouchPoint(selectedX, selectedY);
        // Which Y coordinate to show the zoom view near
        float zoomViewY = getYForFraction(fraction);
        // Centres the magnifier vertically on the line.
        zoomViewY -= (zoomView.getHeight() / 2);
        zoomView.setY(zoomViewY);
    }

    /**
     * Clamped to [0, 1 - bottomFraction - minGap()], so the top line never reaches the bottom one.
     * With bottomFraction 0.3 and a 200 px bitmap the top stops at 0.69.
     */
    private void updateTopFraction(MotionEvent event) {
        // Touch Y is relative to this view, so the image's top margin is removed before dividing
        // by the image height. A touch above the image goes negative and is clamped to 0.
        float verticalPixelOffset = event.getY() - ((MarginLayoutParams) (imageView.getLayoutParams())).topMargin;
        topFraction = verticalPixelOffset / imageView.getHeight();
        if (topFraction < 0) {
            topFraction = 0;
        }
        if (topFraction > (1 - bottomFraction - minGap())) {
            topFraction = 1 - bottomFraction - minGap();
        }
    }

    private void updateBottomFraction(MotionEvent event) {
        // A touch below the image makes the fraction negative, and it is clamped to 0.
        float verticalPixelOffset = event.getY() - ((MarginLayoutParams) (imageView.getLayoutParams())).topMargin;
        // The fraction is measured from the bottom edge of the image
        bottomFraction = 1 - (verticalPixelOffset / imageView.getHeight());
        // Clamped to [0, 1 - topFraction - minGap()]. A touch 80% down the image gives 0.2.
        if (bottomFraction < 0) {
            bottomFraction = 0;
        }
        if (bottomFraction > (1 - topFraction - minGap())) {
            bottomFraction = 1 - topFraction - minGap();
        }
    }

    /**
     * Two pixels of the bitmap: the slider between the lines is cropped to whole pixels
     * (MockupSectionProcessor) and must keep at least one.
     */
    private float minGap() {
        // A 1000 px bitmap gives 0.002; the gap shrinks as the bitmap grows.
        return 2f / ((BitmapDrawable) imageView.getDrawable()).getBitmap().getHeight();
    }
}
