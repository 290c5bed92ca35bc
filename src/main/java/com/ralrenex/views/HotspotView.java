package com.ralrenex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.ralrenex.R;
import com.ralrenex.data.entities.Hotspot;
import com.ralrenex.util.AppUtils;
import com.ralrenex.util.AutoScroller;

/**
 * Draws one hotspot over a canvas. The hotspot stores its corners as fractions of the canvas size.
 * When inactive, the view is only as large as the hotspot. When active, it covers the whole canvas
 * so it can dim the area outside the box and show resize handles.
 */
public class HotspotView extends View {

    // Indices into the touched edges array
    static final int TOP = 0;
    static final int RIGHT = 1;
    static final int BOTTOM = 2;
    static final int LEFT = 3;

    /**
     * These are canvas pixels, recomputed from the hotspot fractions on every measure pass and
     * written back by syncHotspot.
     */
    Point topLeft = new Point(-1, -1); // Top left of hotspot relative to canvas
    Point bottomRight = new Point(-1, -1); // Bottom right of hotspot relative to canvas

    private Paint dimPaint = new Paint();
    private Paint outlinePaint = new Paint();
    private Paint handleFillPaint = new Paint();
    private Paint handleStrokePaint = new Paint();

    boolean active = false;
    /**
     * This is raw pixels, not dp. The tap test in HotspotGestureListener also uses it to enlarge
     * the box.
     */
    int touchSlop = 50; // Touches this close to a corner or side will move them
    private final int edgePadding;
    private final int handleRadius;
    private final int minSize;
    private Rect bounds = new Rect(); // Bounds of the canvas
    private GestureDetector gestureDetector;
    private boolean interactive = false;
    private HotspotController group;
    Hotspot hotspot;
    /**
     * Set on touch down and reused by every scroll event of the same drag. Index it with TOP,
     * RIGHT, BOTTOM and LEFT.
     */
    boolean[] touchedEdges = {false, false, false, false};
    private AutoScroller autoScroller;

    public HotspotView(Context context, Hotspot spot, boolean isInteractive) {
        super(context);
        hotspot = spot;

        int strokeWidth = (int) AppUtils.dpToPx(1.0f, context);
        edgePadding = (int) AppUtils.dpToPx(10.0f, context);
        handleRadius = (int) AppUtils.dpToPx(4.0f, context);
        minSize = (int) AppUtils.dpToPx(40.0f, context);

        interactive = isInteractive;
        gestureDetector = new GestureDetector(context, new HotspotGestureListener(this));

        int turquoise = context.getResources().getColor(R.color.launch_turquoise);
        dimPaint.setColor(context.getResources().getColor(R.color.launch_turquoise_50));
        outlinePaint.setColor(turquoise);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        handleFillPaint.setColor(Color.WHITE);
        handleStrokePaint.setColor(turquoise);
        handleStrokePaint.setStrokeWidth(strokeWidth);
        handleStrokePaint.setStyle(Paint.Style.STROKE);
        handleStrokePaint.setAntiAlias(true);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Auto-scrolling is set up only when the grandparent is a ScrollView, and only once.
        if(autoScroller == null && getParent().getParent() instanceof ScrollView){
            autoScroller = new AutoScroller((ScrollView) getParent().getParent());
        }
        // The origin stays at 0,0, so fractions map directly to pixels. For example, hotspot.left
        // 0.25 on an 800 px width gives topLeft.x 200.
        bounds.set(0, 0, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        // Top left corner of the hotspot
        topLeft.set(
                (int) (hotspot.left * bounds.width() + bounds.left),
                (int) (hotspot.top * bounds.height() + bounds.top)
        );

        // Bottom right corner of the hotspot
        bottomRight.set(
                (int) (hotspot.right * bounds.width() + bounds.left),
                (int) (hotspot.bottom * bounds.height() + bounds.top)
        );

        // When inactive, the view moves to the hotspot and takes its size, so onDraw's canvas is
        // just the box. When active, it sits at 0,0 across the full canvas and the corner points
        // act as view coordinates.
        if (!active) {
            setX(topLeft.x);
            setY(topLeft.y);
            setMeasuredDimension(
                    MeasureSpec.makeMeasureSpec(bottomRight.x - topLeft.x, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottomRight.y - topLeft.y, MeasureSpec.EXACTLY)
            );
        } else {
            setX(0);
            setY(0);
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The four dim strips (above, left, right, below) do not overlap, so the translucent
        // colour never stacks.
        if (active) {

            // Draw dim areas
            canvas.drawRect(0, 0, canvas.getWidth(), topLeft.y, dimPaint);
            canvas.drawRect(0, topLeft.y, topLeft.x, bottomRight.y, dimPaint);
            canvas.drawRect(bottomRight.x, topLeft.y, canvas.getWidth(), bottomRight.y, dimPaint);
            canvas.drawRect(0, bottomRight.y, canvas.getWidth(), canvas.getHeight(), dimPaint);

            // Draw outline
            canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, outlinePaint);

            // Draw handles
            canvas.drawCircle(topLeft.x, topLeft.y, handleRadius, handleFillPaint);
            // The fill is drawn before the stroke so the ring stays visible on top of the white
            // disc.
            canvas.drawCircle(topLeft.x, topLeft.y, handleRadius, handleStrokePaint);
            canvas.drawCircle(bottomRight.x, bottomRight.y, handleRadius, handleFillPaint);
            canvas.drawCircle(bottomRight.x, bottomRight.y, handleRadius, handleStrokePaint);
            canvas.drawCircle(bottomRight.x, topLeft.y, handleRadius, handleFillPaint);
            canvas.drawCircle(bottomRight.x, topLeft.y, handleRadius, handleStrokePaint);
            canvas.drawCircle(topLeft.x, bottomRight.y, handleRadius, handleFillPaint);
            canvas.drawCircle(topLeft.x, bottomRight.y, handleRadius, handleStrokePaint);

        } else {

            // Draw dim and dashed outline
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), dimPaint);
            // The outline is inset so the stroke is not clipped at the view edges.
            canvas.drawRect(1, 1, canvas.getWidth() - 2, canvas.getHeight() - 2, outlinePaint);

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false lets touches fall through to whatever lies underneath.
        if(!interactive){
            return false;
        }
        if(autoScroller != null){
            dispatchTouch(motionEvent);
        }
        if (active) {
            // This propagates up the ancestors, so a scrolling parent cannot take over the drag
            // while the box is being edited.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return gestureDetector.onTouchEvent(motionEvent);
    }

    private void dispatchTouch(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                // Raw Y is in screen coordinates, so it does not shift as the ScrollView moves the
                // content.
                autoScroller.startAutoScroll((int) motionEvent.getRawY());
                break;
            case MotionEvent.ACTION_MOVE:
                autoScroller.updateAutoScroll((int) motionEvent.getRawY());
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                autoScroller.stopAutoScroll();
        }
    }

    /**
     * Determines which side(s) of the view the given coordinates are close to.
     *
     * @param x The x coordinate of the point to test
     * @param y The y coordinate of the point to test
     * @return A four-length boolean array which can be indexed with the constants TOP, RIGHT, BOTTOM, and LEFT.
     */
    final boolean[] findTouchedEdges(int x, int y) {
        boolean[] touchedSides = {false, false, false, false};

        // A touch closer to the centre than to every corner touches no edge, so the drag moves the
        // whole box. In a 100 px box at 0,0, the point (50,10) is 1600 from the centre squared and
        // 2600 from a corner, so it moves the box even though it is 10 px from the top.
        float distFromCenter = distanceSquared(x, y, topLeft.x + ((bottomRight.x - topLeft.x) / 2.0f), topLeft.y + ((bottomRight.y - topLeft.y) / 2.0f));
        if (distFromCenter < distanceSquared(x, y, topLeft.x, topLeft.y) &&
                distFromCenter < distanceSquared(x, y, bottomRight.x, topLeft.y) &&
                distFromCenter < distanceSquared(x, y, bottomRight.x, bottomRight.y) &&
                distFromCenter < distanceSquared(x, y, topLeft.x, bottomRight.y)) {
            return touchedSides; // In the very middle of the square
        }

        if (isNearEdge(x, topLeft.x)) {
            touchedSides[LEFT] = true;
        }
        if (isNearEdge(x, bottomRight.x)) {
            touchedSides[RIGHT] = true;
        }
        if (isNearEdge(y, topLeft.y)) {
            touchedSides[TOP] = true;
        }
        if (isNearEdge(y, bottomRight.y)) {
            touchedSides[BOTTOM] = true;
        }

        // If the touch point is close to two opposing edges, then only enable the closer one.
        if (touchedSides[RIGHT] && touchedSides[LEFT]) {
            if (Math.abs(x - topLeft.x) < Math.abs(x - bottomRight.x)) {
                touchedSides[RIGHT] = false;
            } else {
                touchedSides[LEFT] = false;
            }
        }
        if (touchedSides[TOP] && touchedSides[BOTTOM]) {
            if (Math.abs(y - topLeft.y) < Math.abs(y - bottomRight.y)) {
                touchedSides[BOTTOM] = false;
            } else {
                touchedSides[TOP] = false;
            }
        }

        return touchedSides;
    }

    /**
     * Determines if a coordinate of a point is close to a vertical or horizontal edge of the box.
     *
     * @param relativeTo The coordinate of the point
     * @param edge       The coordinate of the edge
     * @return True if the point is close to the edge, false otherwise
     */
    private boolean isNearEdge(int relativeTo, int edge) {
        return Math.abs(relativeTo - edge) < touchSlop;
    }

    /**
     * Returns the square of the distance between two given points.
     */
    private float distanceSquared(float x1, float y1, float x2, float y2) {
        // Squared distances compare the same way as real ones and avoid a square root.
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * Rescale the box based on which sides were touched, and how much the user scrolled.
     *
     * @param touchedEdges   The sides that need to be moved
     * @param currentX       The current position of where the user is touching
     * @param currentY       The current Y position of where the user is touching
     * @param distanceScrolledX The x distance the user has scrolled
     * @param distanceScrolledY The y distance the user has scrolled
     */
    final void moveEdges(boolean[] touchedEdges, int currentX, int currentY, float distanceScrolledX, float distanceScrolledY) {
        // A touched edge jumps to the finger position only if the box stays larger than minSize.
        // Otherwise that edge stays where it was.
        if (touchedEdges[TOP] || touchedEdges[RIGHT] || touchedEdges[BOTTOM] || touchedEdges[LEFT]) {
            // Resize selected sides
            if (touchedEdges[TOP] && bottomRight.y - currentY > minSize) {
                topLeft.y = currentY;
            }
            if (touchedEdges[RIGHT] && currentX - topLeft.x > minSize) {
                bottomRight.x = currentX;
            }
            if (touchedEdges[BOTTOM] && currentY - topLeft.y > minSize) {
                bottomRight.y = currentY;
            }
            if (touchedEdges[LEFT] && bottomRight.x - currentX > minSize) {
                topLeft.x = currentX;
            }

            // An edge within edgePadding of the canvas border, or beyond it, snaps exactly onto
            // the border.
            if (topLeft.y < bounds.top + edgePadding) {
                topLeft.y = bounds.top;
            }
            if (bottomRight.x > bounds.right - edgePadding) {
                bottomRight.x = bounds.right;
            }
            if (bottomRight.y > bounds.bottom - edgePadding) {
                bottomRight.y = bounds.bottom;
            }
            if (topLeft.x < bounds.left + edgePadding) {
                topLeft.x = bounds.left;
            }
        } else {
            // Move the whole box if no side was selected
            topLeft.x -= distanceScrolledX;
            topLeft.y -= distanceScrolledY;
            bottomRight.x -= distanceScrolledX;
            bottomRight.y -= distanceScrolledY;

            // Make sure box is still in bounds
            int topOver = topLeft.y - bounds.top;
            if (topOver < 0) {
                topLeft.y -= topOver;
                bottomRight.y -= topOver;
            }
            int rightOver = bottomRight.x - bounds.right;
            if (rightOver > 0) {
                topLeft.x -= rightOver;
                bottomRight.x -= rightOver;
            }
            int bottomOver = bottomRight.y - bounds.bottom;
            if (bottomOver > 0) {
                topLeft.y -= bottomOver;
                bottomRight.y -= bottomOver;
            }
            int leftOver = topLeft.x - bounds.left;
            if (leftOver < 0) {
                topLeft.x -= leftOver;
                bottomRight.x -= leftOver;
            }
        }
        // This writes the fractions back so the next measure pass reproduces these pixel
        // positions.
        syncHotspot();
    }

    public void activate() {
        active = true;
        // Moving to the front makes the full-size active view draw over sibling hotspots and
        // receive touches first. requestLayout re-runs onMeasure to switch the sizing.
        getParent().bringChildToFront(this);
        requestLayout();
    }

    public void deactivate() {
        active = false;
        requestLayout();
    }

    public void setGroup(HotspotController group) {
        this.group = group;
    }

    public HotspotController getGroup() {
        return group;
    }

    public Hotspot getHotspot() {
        return hotspot;
    }

    /**
     * Bounds must already be measured. With a zero width or height, the float division yields
     * infinite or NaN fractions.
     */
    private void syncHotspot() {
        hotspot.left = (float) (topLeft.x - bounds.left) / bounds.width();
        hotspot.top = (float) (topLeft.y - bounds.top) / bounds.height();
        hotspot.right = (float) (bottomRight.x - bounds.left) / bounds.width();
        hotspot.bottom = (float) (bottomRight.y - bounds.top) / bounds.height();
    }

}
