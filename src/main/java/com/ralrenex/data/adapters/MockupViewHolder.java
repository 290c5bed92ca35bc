/*
 * Binds one mockup grid cell's views and turns taps on the cell into calls on MockupAdapter's
 * listeners. A short tap goes to the item-click listener, and a long press may start a drag
 * through DragSortAdapter.
 */
package com.ralrenex.data.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.dragsortadapter.DragSortAdapter;
import com.ralrenex.R;

public class MockupViewHolder extends DragSortAdapter.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

    final MockupAdapter adapter;

    public View root;
    public TextView nameView;
    public TextView threadsCountView;
	public ImageView thumbView;
    public View selectedMark;

    public MockupViewHolder(MockupAdapter adapter, View itemView) {
        super(adapter, itemView);
        this.adapter = adapter;
        this.root = itemView;
        nameView = (TextView) itemView.findViewById(R.id.name);
        selectedMark = itemView.findViewById(R.id.selected);
        thumbView = (ImageView) itemView.findViewById(R.id.thumb);
        threadsCountView = (TextView) itemView.findViewById(R.id.threads_count);
    }

    @Override
    public void onClick(View v) {
        if(adapter.itemClickListener != null) {
            // Reports the row's current adapter position and the mockup id read from the adapter's
            // list. A RecyclerView has no AdapterView parent, so null is passed in its place.
            adapter.itemClickListener.onItemClick(null, v, getAdapterPosition(), adapter.mockups.get(getAdapterPosition()).id);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // startDrag() runs only when a long-click listener exists and returns false. Returning true always
        // consumes the press, so onClick does not also fire.
        if(adapter.itemLongClickListener != null && !adapter.itemLongClickListener.onItemLongClick(null, v, getAdapterPosition(), adapter.mockups.get(getAdapterPosition()).id)) {
            startDrag();
        }
        return true;
    }

}
