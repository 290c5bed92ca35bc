/*
 * Feeds a grid with the mockups read from a cursor, always preceded by a synthetic back entry at
 * position 0. loadMockups rebuilds the list and remembers the first row's version_id. getView
 * binds each row through a recycled MockupGridViewHolder. It loads thumbnails with AQuery, shows
 * the back icon for id 0 and tints the row whose id equals the one given to setSelectedId. A
 * cursor with two rows gives a count of three, with its first row at position 1.
 */
package com.ralrenex.data.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ralrenex.R;
import com.ralrenex.data.entities.Mockup;
import com.ralrenex.util.AppUtils;

import java.util.ArrayList;

public class MockupGridAdapter extends BaseAdapter {

    protected ArrayList<Mockup> mockups = new ArrayList<>();
    /**
     * Stays -1 until loadMockups sees a first row, and keeps its last value if a later cursor is
     * empty.
     */
    protected int versionId = -1;
    protected LayoutInflater inflater;
    protected AQuery imageLoader;
    protected Context context;

    String backLabel;

    /**
     * Null means no row is tinted; it is set only through setSelectedId.
     */
    private Integer selectedId;

    public MockupGridAdapter(Context context) {
        this.inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new AQuery(context);
        this.context = context;
        backLabel = context.getString(R.string.back);
    }


    public void loadMockups(Cursor c) {
        // The back entry has id 0 and null image URLs, so getView skips the thumbnail load for it
        // and shows the back icon instead.
        Mockup m = new Mockup(0,backLabel,null,null,0, 0);
        mockups.clear();
        mockups.add(0,m);
        // On an empty cursor the loop is skipped and the list holds only the back entry.
        c.moveToFirst();
        while(!c.isAfterLast()) {
            if(c.isFirst()) {
                versionId = c.getInt(c.getColumnIndex("version_id"));
            }
            // The id comes from column 0, while the other fields are looked up by column name.
            m = new Mockup(
                    c.getInt(0),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("img_url")),
                    c.getString(c.getColumnIndex("thumb_url")),
                    c.getInt(c.getColumnIndex("version_id")),
                    0);
            mockups.add(m);
            c.moveToNext();
        }
    }

    public void setSelectedId(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    public Mockup getMockup(int position) {
        return mockups.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getMockup(position);
    }

    @Override
    public long getItemId(int position) {
        return getMockup(position).id;
    }

    @Override
    public int getCount() {
        return mockups.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        MockupGridViewHolder holder;
        if (row == null) {
            row = inflater.inflate(R.layout.row_grid_mockup, parent, false);

            holder = new MockupGridViewHolder();
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.thumb = (ImageView)row.findViewById(R.id.thumb);
            row.setTag(holder);
        } else {
            holder = (MockupGridViewHolder) row.getTag();
        }

        holder.name.setText(getMockup(position).name);

        if(getMockup(position).thumbUrl != null) {
            // Loads the absolute thumbnail URL with memory and file caching at a target width of
            // 200.
            imageLoader.id(holder.thumb).image(AppUtils.
                    toAbsoluteUrl(getMockup(position).thumbUrl), true, true, 200, 0);
        }

        // id 0 is the "back" entry
        if(getMockup(position).id == 0 ) {
            holder.thumb.setImageResource(R.drawable.ic_navigation_back);
        }

        if(selectedId != null && getMockup(position).id == selectedId) {
            row.setBackgroundResource(R.color.launch_turquoise_50);
        }else {
            row.setBackgroundResource(android.R.color.transparent);
        }

        return row;
    }
}
