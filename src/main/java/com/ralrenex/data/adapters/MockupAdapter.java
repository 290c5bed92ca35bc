/*
 * Shows a version's mockups in a RecyclerView grid, lets the user drag them into a new order, and
 * tracks one selected row plus a set of checked rows. loadMockups replaces the list from a cursor.
 * move rearranges the list during a drag, and onDrop starts UpdateOrderService with the full id
 * order. The selection is kept as a position, while checks are kept as mockup ids, so checks
 * survive reloads and reordering. A selection requested before its mockup is loaded is held in
 * pendingMockupId until the next load.
 */
package com.ralrenex.data.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.makeramen.dragsortadapter.DragSortAdapter;
import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.data.UpdateOrderService;
import com.ralrenex.data.entities.Mockup;
import com.ralrenex.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MockupAdapter extends DragSortAdapter<MockupViewHolder> {

    AdapterView.OnItemClickListener itemClickListener;
    AdapterView.OnItemLongClickListener itemLongClickListener;
    /**
     * Mockup id whose selection could not be resolved yet; the next loadMockups turns it into a
     * position and clears it.
     */
    private Integer pendingMockupId;

	protected LayoutInflater inflater;
    protected Context context;
	protected ArrayList<Mockup> mockups = new ArrayList<Mockup>();
    protected com.androidquery.AQuery imageLoader;
    /**
     * Taken from the first loaded row. It stays -1 until a non-empty cursor arrives, and an empty
     * cursor leaves it unchanged. onDrop() sends it along with the order.
     */
    protected int versionId = -1;
    private int selectedPosition = -1;
    private HashSet<Long> checkedIds = new HashSet<Long>();

    public MockupAdapter(Context context, RecyclerView recyclerView){
        super(recyclerView);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new com.androidquery.AQuery(context);
        this.context = context;
	}

	/**
	 * Row ids come from column 0 by index, while the other fields are read by name, so the cursor
	 * needs name, img_url, thumb_url, version_id and threads_count columns. A pending selection is
	 * resolved only once: if the id is still absent, selectedPosition becomes -1 and the pending
	 * id is dropped.
	 */
	public void loadMockups(Cursor cursor){
		mockups = new ArrayList<Mockup>();
        cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
            if(cursor.isFirst())
                this.versionId = cursor.getInt(cursor.getColumnIndex("version_id"));
            Mockup mockup = new Mockup(
                cursor.getInt(0),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("img_url")),
                cursor.getString(cursor.getColumnIndex("thumb_url")),
                cursor.getInt(cursor.getColumnIndex("version_id")),
                cursor.getInt(cursor.getColumnIndex("threads_count"))
            );
            mockups.add(mockup);
        	cursor.moveToNext();
        }
        if(pendingMockupId != null) {
            selectedPosition = getPositionForId(pendingMockupId);
            pendingMockupId = null;
        }
        notifyDataSetChanged();
	}

    @Override
    public MockupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_grid_mockup, parent, false);
        MockupViewHolder vh = new MockupViewHolder(this, v);
        v.setOnClickListener(vh);
        v.setOnLongClickListener(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(MockupViewHolder holder, int position) {
        holder.nameView.setText(mockups.get(position).name);
        // Counts of 0 or less hide the badge, so a recycled row never keeps an old number.
        if(mockups.get(position).threadsCount > 0) {
            holder.threadsCountView.setVisibility(View.VISIBLE);
            holder.threadsCountView.setText(String.valueOf(mockups.get(position).threadsCount));
        } else {
            holder.threadsCountView.setVisibility(View.GONE);
        }
        // The checked-state block below runs last: a checked row is highlighted, and any other
        // keeps the background set here for the selection.
        if (position == selectedPosition)
            holder.root.setBackgroundResource(R.color.selected_list_item);
        else
            holder.root.setBackgroundResource(0);

        if (checkedIds.contains((long) mockups.get(position).id)){
            holder.root.setBackgroundResource(R.color.selected_list_item);
            holder.selectedMark.setVisibility(View.VISIBLE);
        }
        else{
            holder.selectedMark.setVisibility(View.GONE);
        }

        // Thumbnail URLs are made absolute before loading, with img_placeholder passed as the
        // fallback image.
        imageLoader.id(holder.thumbView).image(AppUtils.toAbsoluteUrl(mockups.get(position).thumbUrl),true,true,200,R.drawable.img_placeholder);
        // The row whose id equals getDraggingId() keeps its space but is not drawn (INVISIBLE, not GONE).
        holder.root.setVisibility(getDraggingId() == mockups.get(position).id ? View.INVISIBLE : View.VISIBLE);
        holder.root.postInvalidate();
    }

    @Override
    public int getItemCount() {
        return this.mockups.size();
    }

    @Override
    public long getItemId(int position) {
        return mockups.get(position).id;
    }

    @Override
    public int getPositionForId(long mockupId) {
        for(int i=0; i<mockups.size(); i++) {
            if(mockups.get(i).id == mockupId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves one item. For example, [A,B,C] with from 0 and to 2 becomes [B,C], then [B,C,A]. Only
     * the in-memory list changes; onDrop() sends the order.
     */
    @Override
    public boolean move(int from, int to) {
        mockups.add(to, mockups.remove(from));
        return true;
    }

    @Override
    public void onDrop(){
        // Collects every id in current list order. For example, after A, B, C with ids 1, 2, 3 are
        // dragged to B, C, A, the list sent is [2, 3, 1].
        ArrayList<Integer> order = new ArrayList<Integer>();
        for (Mockup m : mockups){
            order.add(m.id);
        }
        Intent i = new Intent(context, UpdateOrderService.class);
        i.putExtra(IntentExtras.extraVersionIdKey, this.versionId);
        i.putIntegerArrayListExtra("extra_mockups_order", order);
        context.startService(i);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener){
        this.itemLongClickListener = listener;
    }

    /**
     * Returns the new position, or -1 when the mockup is not loaded yet, in which case the id is
     * kept for loadMockups. Both the old and new rows are refreshed so the highlight moves.
     */
    public int selectMockup(int id) {
        int oldPosition = selectedPosition;
        selectedPosition = getPositionForId(id);
        if (selectedPosition == -1)
            pendingMockupId = id;
        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
        return selectedPosition;
    }

    /**
     * Adds the id if absent and removes it if present, then redraws every row, since each row's
     * highlight and mark depend on the set.
     */
    public void toggleChecked(long id) {
        if(checkedIds.contains(id)) {
            checkedIds.remove(id);
        } else {
            checkedIds.add(id);
        }
        notifyDataSetChanged();
    }

    public void clearChecked() {
        checkedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns checked mockups in current list order; checked ids that are not in the list are left
     * out.
     */
    public List<Mockup> getCheckedMockups() {
        List<Mockup> checked = new ArrayList<Mockup>();
        for(Mockup m : this.mockups) {
            // The int id is widened to long because the set holds Long, and an Integer key would
            // never equal a stored Long.
            if(checkedIds.contains((long) m.id)) {
                checked.add(m);
            }
        }
        return checked;
    }

}
