/*
 * Backs a grid of versions, with each cell showing the version's name and a device picture chosen
 * from its device key and orientation. loadVersions refills the list from a cursor and notifies
 * the grid. setSelectedVersion converts a version id into a list position through indexOfVersionId
 * and tints that cell. The selection is stored as a position, so a later reload keeps tinting the
 * same index until setSelectedVersion runs again.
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
import com.ralrenex.data.entities.Item;

import java.util.ArrayList;

public class VersionGridAdapter extends BaseAdapter {

    private ArrayList<Item> versions = new ArrayList<>();
    /**
     * -1 matches no position, so no cell is tinted; an unknown id passed to setSelectedVersion
     * also lands here as -1.
     */
    private int selectedPosition = -1;
    private LayoutInflater inflater;
    private AQuery imageLoader;


    public VersionGridAdapter(Context context) {
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new AQuery(context);
    }


    /**
     * Replaces the list held with the cursor's rows, in the cursor's order. Rows equal to an
     * earlier Item, as Item's equals judges them, are skipped.
     */
    public void loadVersions(Cursor c) {
        versions.clear();
        c.moveToFirst();
        while(!c.isAfterLast()) {

            // Columns are read by index, so the query must return them in the order the Item
            // constructor takes its arguments.
            Item v = new Item(
                    c.getInt(0),
                    c.getString(1),
                    c.getString(2),
                    c.getInt(3),
                    c.getInt(4),
                    c.getString(5)
            );
            // contains scans the list with equals, so loading n rows costs up to n squared
            // comparisons.
            if(!versions.contains(v)) {
                versions.add(v);
            }
            c.moveToNext();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return versions.size();
    }

    public Item getVersion(int position) {
        return versions.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getVersion(position);
    }

    @Override
    public long getItemId(int position) {
        return getVersion(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        VersionGridViewHolder holder;
        if (row == null) {
            row = inflater.inflate(R.layout.row_grid_version, parent, false);

            holder = new VersionGridViewHolder();
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.device = (ImageView)row.findViewById(R.id.device);
            row.setTag(holder);
        } else {
            holder = (VersionGridViewHolder) row.getTag();
        }

        holder.name.setText(getVersion(position).name);

        // The version's deviceSafeName is the device key for picking the drawable.
        imageLoader.id(holder.device).image(getDeviceDrawable(
                getVersion(position).deviceSafeName, getVersion(position).orientation));

        // Recycled rows need the reset, since setBackgroundResource(0) clears a tint left from
        // another position.
        if(position == selectedPosition) {
            row.setBackgroundResource(R.color.selected_list_item);
        }else {
            row.setBackgroundResource(0);
        }

        return row;
    }


    /**
     * Linear search by id; returns -1 when no version matches.
     */
    public int indexOfVersionId(long targetVersionId) {
        for(int x = 0; x < versions.size(); x++) {
            if(versions.get(x).id  == targetVersionId) {
                return x;
            }
        }
        return -1;
    }

    public void setSelectedVersion(Integer targetVersionId) {
        // A null id leaves the current selection in place and skips the refresh.
        if(targetVersionId != null) {
            selectedPosition = indexOfVersionId(targetVersionId);
            notifyDataSetChanged();
        }

    }

    // Orientation 1 is landscape, anything else portrait; unknown devices give 0
    private int getDeviceDrawable(String key, int orientation) {
        // Example: key nexus5 with orientation 1 gives nexus5_landscape, while ipad4 with
        // orientation 2 gives ipad_portrait. The key iphone4 maps to the iphone4s drawables.
        if(key.equals("iphone5")) {
            return orientation == 1 ?  R.drawable.iphone5_landscape :  R.drawable.iphone5_portrait;
        }else if(key.equals("iphone4")) {
            return orientation == 1 ?  R.drawable.iphone4s_landscape :  R.drawable.iphone4s_portrait;
        }else if(key.equals("ipad4")) {
            return orientation == 1 ?  R.drawable.ipad_landscape :  R.drawable.ipad_portrait;
        }else if(key.equals("nexus4")) {
            return orientation == 1 ?  R.drawable.nexus4_landscape :  R.drawable.nexus4_portrait;
        }else if(key.equals("nexus7")) {
            return orientation == 1 ?  R.drawable.nexus7_landscape :  R.drawable.nexus7_portrait;
        }else if(key.equals("nexus10")) {
            return orientation == 1 ?  R.drawable.nexus10_landscape :  R.drawable.nexus10_portrait;
        }else if(key.equals("__custom__")) {
            return orientation == 1 ? R.drawable.custom_landscape : R.drawable.custom_portrait;
        }else if(key.equals("nexus5")) {
            return orientation == 1 ? R.drawable.nexus5_landscape : R.drawable.nexus5_portrait;
        }else if(key.equals("nexus6")) {
            return orientation == 1 ? R.drawable.nexus6_landscape : R.drawable.nexus6_portrait;
        }else if(key.equals("nexus9")) {
            return orientation == 1 ? R.drawable.nexus9_landscape : R.drawable.nexus9_portrait;
        }else if(key.equals("iphone6")) {
            return orientation == 1 ? R.drawable.iphone6_landscape : R.drawable.iphone6_portrait;
        }else if(key.equals("iphone6p")) {
            return orientation == 1 ? R.drawable.iphone6plus_landscape : R.drawable.iphone6plus_portrait;
        }
        // This 0 reaches AQuery's image call in getView as the resource id.
        return 0;
    }

}
