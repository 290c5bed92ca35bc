/*
 * Stand-in for DragSortAdapter (com.makeramen:dragsortadapter), which no registry here serves:
 * a RecyclerView adapter whose items can be dragged to a new place. Only the members the app
 * calls are here.
 */
package com.makeramen.dragsortadapter;

import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;

public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    private long draggingId = RecyclerView.NO_ID;

    public DragSortAdapter(RecyclerView recyclerView) {
        // A drag carries the item id, so ids must be stable.
        setHasStableIds(true);
        recyclerView.setOnDragListener(new DragListener());
    }

    /** The current position of the item with this id, or -1. */
    public abstract int getPositionForId(long id);

    /** Moves the item at from to to; true if it moved. */
    public abstract boolean move(int from, int to);

    /** Called once when a drag this adapter started ends. */
    public void onDrop() {
    }

    /** The id of the item being dragged, or RecyclerView.NO_ID when none. */
    public long getDraggingId() {
        return draggingId;
    }

    private class DragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Only drags started by this adapter's holders (local state = the dragged id).
            Object state = event.getLocalState();
            if (draggingId == RecyclerView.NO_ID || !(state instanceof Long) || (Long) state != draggingId) {
                return false;
            }
            RecyclerView recyclerView = (RecyclerView) v;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_LOCATION:
                    View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    int from = getPositionForId(draggingId);
                    int to = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
                    // Wait for the last move's animation, or the item under the finger flips back and forth.
                    if (from >= 0 && to >= 0 && from != to && !recyclerView.isAnimating() && move(from, to)) {
                        notifyItemMoved(from, to);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    long id = draggingId;
                    draggingId = RecyclerView.NO_ID;
                    int position = getPositionForId(id);
                    if (position >= 0) {
                        notifyItemChanged(position);
                    }
                    onDrop();
                    break;
            }
            return true;
        }
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        final DragSortAdapter<?> adapter;

        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        /** Starts dragging this item; its row is rebound while getDraggingId() returns its id. */
        @SuppressWarnings("deprecation")
        public final void startDrag() {
            long id = getItemId();
            adapter.draggingId = id;
            if (itemView.startDrag(null, new View.DragShadowBuilder(itemView), id, 0)) {
                adapter.notifyItemChanged(getAdapterPosition());
            } else {
                adapter.draggingId = RecyclerView.NO_ID;
            }
        }
    }
}
