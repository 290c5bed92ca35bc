/*
 * Turns touch gestures on a HotspotView into edits of its box. A tap on an inactive view activates
 * it through the view's group, and a tap outside an active box's slop area deactivates it. onDown
 * picks the edges near the touch, and each following onScroll passes those same edges to
 * moveEdges. Flings are swallowed while active.
 */
package com.ralrenex.views;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

class HotspotGestureListener extends GestureDetector.SimpleOnGestureListener {

    final HotspotView view;

    HotspotGestureListener(HotspotView view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        if (view.active) {
            // The chosen edges are stored on the view and reused by every scroll of this gesture,
            // so the sides being dragged stay fixed until the next down.
            view.touchedEdges = view.findTouchedEdges((int) motionEvent.getX(), (int) motionEvent.getY());
        }
        return true; // Must return true, otherwise the gesture stops at onDown
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        Rect outerBounds = new Rect(
                view.topLeft.x,
                view.topLeft.y,
                view.bottomRight.x,
                view.bottomRight.y
        );
        // A negative inset grows the box by touchSlop on each side, so taps on a handle still
        // count as inside; a box from 100 to 200 with slop 50 accepts x from 50 up to 250.
        outerBounds.inset(-view.touchSlop, -view.touchSlop);
        if (!view.active) {
            view.getGroup().activateHotspot(view.hotspot.id);
        } else if (!outerBounds.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
            view.getGroup().deactivateHotspot(view.hotspot.id);
        } else {
            // A tap inside an active box changes nothing and is reported as unhandled.
            return false;
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        if (view.active) {
            view.moveEdges(view.touchedEdges,(int) moveEvent.getX(), (int) moveEvent.getY(), distanceX, distanceY);
            view.invalidate();
            return true;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        // Consume fling events while active
        return view.active;
    }

}
