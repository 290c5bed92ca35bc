/*
 * Drag listener shared by the thread editor's drop targets while a thread marker is dragged, with
 * the marker view carried as the drag's local state. Entering and leaving the remove button
 * recolours it, and entering, moving over or leaving the thread container starts, updates or stops
 * auto-scroll using window Y positions. A drop on the remove button removes the marker view and
 * deletes its thread, a drop on a mockup view moves the thread, and any other drop shows the
 * marker again. Drag end hides the remove menu item and stops scrolling.
 */
package com.ralrenex.fragments;

import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralrenex.R;
import com.ralrenex.util.AppUtils;
import com.ralrenex.views.MockupView;
import com.ralrenex.views.ThreadView;

class MockupDragListener implements View.OnDragListener {
    final ThreadEditorFragment fragment;

    MockupDragListener(ThreadEditorFragment threadEditorFragment) {
        fragment = threadEditorFragment;
    }

    @Override
    public boolean onDrag(View droptarget, DragEvent event) {
        switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:
            // The remove button may be absent, so each use checks it for null first.
            if (fragment.removeThreadButton != null) {
                fragment.removeThreadButton
                        .setBackgroundResource(R.color.launch_blue);
            }
            break;

        case DragEvent.ACTION_DRAG_ENTERED:
            if (fragment.removeThreadButton != null
                    && droptarget == fragment.removeThreadButton) {
                droptarget.setBackgroundResource(R.color.accent);
            } else if (droptarget == fragment.threadContainer) {
                // Drag Y is relative to the container, so its window Y is added. For example, y 40
                // in a container at window Y 200 starts auto-scroll at window Y 240.
                fragment.autoScroller.startAutoScroll((int) event.getY()
                        + AppUtils.getWindowY(fragment.threadContainer));
            }
            break;
        case DragEvent.ACTION_DRAG_EXITED:
            if (fragment.removeThreadButton != null
                    && droptarget == fragment.removeThreadButton) {
                droptarget.setBackgroundResource(R.color.launch_blue);
            } else if (droptarget == fragment.threadContainer) {
                fragment.autoScroller.stopAutoScroll();
            }
            break;
        case DragEvent.ACTION_DROP:
            if (fragment.removeThreadButton != null) {
                fragment.removeThreadButton
                        .setBackgroundResource(R.drawable.selector_action_menu_item);
            }
            if (droptarget == fragment.removeThreadButton) {
                // The local state must be a ThreadView whose parent is the fragment's root view;
                // it is removed from the view tree before its thread is deleted.
                View selectedThread = (View) event.getLocalState();
                ((ViewGroup) fragment.getView()).removeView(selectedThread);
                fragment.deleteThread(((ThreadView) event.getLocalState())
                        .getThread().id);
            } else if (droptarget instanceof MockupView) {
                // Working out the drop position is left to moveThread, which receives the whole
                // event.
                fragment.moveThread((MockupView) droptarget, event);
            } else {
                ((View) event.getLocalState()).setVisibility(View.VISIBLE);
            }
            break;
        case DragEvent.ACTION_DRAG_ENDED:
            // ACTION_DRAG_ENDED reaches every listener, dropped or not, so the menu item is always
            // hidden and auto-scroll stopped here, and a marker dropped nowhere is shown again.
            if (!event.getResult()) {
                ((View) event.getLocalState()).setVisibility(View.VISIBLE);
            }
            MenuItem removeThreadMenuItem = fragment.getMockupsContainer()
                    .getRemoveThreadMenuItem();
            if (removeThreadMenuItem != null) {
                removeThreadMenuItem.setVisible(false);
            }
            fragment.autoScroller.stopAutoScroll();
            break;
        case DragEvent.ACTION_DRAG_LOCATION:
            if (droptarget == fragment.threadContainer) {
                // Uses the same window-Y sum as on enter, so auto-scroll follows the finger while
                // it stays over the container.
                fragment.autoScroller.updateAutoScroll((int) event.getY()
                        + AppUtils.getWindowY(fragment.threadContainer));
            }
            break;

        default:
            break;
        }
        // Returning true for every event, including the drag start, keeps this listener receiving
        // the rest of the drag.
        return true;
    }
}
