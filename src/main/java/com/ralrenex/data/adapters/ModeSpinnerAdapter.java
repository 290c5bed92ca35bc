/*
 * Supplies the mode spinner, mapping three mode codes, 331 to 333, to title string resources in a
 * SparseIntArray. That array keeps its keys in ascending order, so position 0 is 331, 1 is 332 and
 * 2 is 333. getModeId, indexOfMode and getItemId translate between positions and codes. The closed
 * view shows the mockup name as title with the mode as subtitle, while the drop-down rows show
 * only the mode title.
 */
package com.ralrenex.data.adapters;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrenex.R;

public class ModeSpinnerAdapter extends BaseAdapter {


    SparseIntArray modeTitles;
    private Context context;
    private LayoutInflater inflater;
    private String mockupName;
    private int mockupNumber;

    public ModeSpinnerAdapter(Context ctxt) {
        context = ctxt;
        modeTitles = new SparseIntArray(3);
        modeTitles.put(331, R.string.mode_hotspots);
        modeTitles.put(332, R.string.mode_feedback);
        modeTitles.put(333, R.string.mode_parts);
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * position is zero-based and mockupNumber one-based, so position 0 produces a placeholder
     * title formatted with 1.
     */
    public void setMockupName(int position, String targetName) {
        mockupNumber = position + 1;
        mockupName = targetName;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return modeTitles.size();
    }


    /**
     * Returns the string resource id, not the text; the views pass it to setText, which resolves
     * it.
     */
    public Integer getModeTitle(int position) {
        return modeTitles.get(modeTitles.keyAt(position));
    }

    public int indexOfMode(int targetMode) {
        // Gives a negative value for a code that is not one of the three modes.
        return modeTitles.indexOfKey(targetMode);
    }

    public int getModeId(int position) {
        return modeTitles.keyAt(position);
    }

    @Override
    public Object getItem(int position) {
        return getModeTitle(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the mode code rather than the position.
        return modeTitles.keyAt(position);
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {

        View row = convertView;
        DropDownViewHolder holder;
        if (row == null) {
            row = inflater.inflate(R.layout.row_menu_mockups_spinner, parent, false);

            holder = new DropDownViewHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            row.setTag(holder);
        } else {
            holder = (DropDownViewHolder) row.getTag();
        }
        holder.title.setText(getModeTitle(position));

        return row;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        MainMenuViewHolder holder;
        if (row == null) {
            row = inflater.inflate(R.layout.row_main_menu_mockups_spinner, parent, false);

            holder = new MainMenuViewHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.subtitle = (TextView) row.findViewById(R.id.subtitle);
            row.setTag(holder);
        } else {
            holder = (MainMenuViewHolder) row.getTag();
        }

        // A null or empty name falls back to the numbered placeholder in the hint text style.
        if (mockupName != null && !mockupName.isEmpty()) {
            holder.title.setText(mockupName);
            holder.title.setTextAppearance(context, R.style.TextAppearance_Toolbar_Title);
        } else {
            holder.title.setText(context.getString(R.string.no_name_mockup, mockupNumber));
            holder.title.setTextAppearance(context,R.style.TextAppearance_Toolbar_Title_Hint);
        }
        holder.subtitle.setText(getModeTitle(position));



        return row;
    }

}
