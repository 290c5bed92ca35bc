/*
 * Builds a navigation list of projects, each expanding to its versions, from one cursor whose
 * fields are read at fixed column indices. The constructor makes two passes. The first creates one
 * Screen per distinct project row whose column 10 is not 1, and may insert a single shared header
 * Screen. The second attaches an Item per row to the matching project. getGroupView and
 * getChildView then render projects, the header and versions. When the cursor is empty, the
 * inflater, image loader and context are never set.
 */
package com.ralrenex.data.adapters;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrenex.R;
import com.ralrenex.data.entities.Item;
import com.ralrenex.data.entities.Screen;

import java.util.ArrayList;

public class MenuExpandableAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private ArrayList<Screen> groups = new ArrayList<Screen>();
	private com.androidquery.AQuery imageLoader;
    private Context context;

    private boolean sharedHeaderAdded = false;

    /**
     * Counts projects added as groups whose columns 12 and 14 are both 0.
     */
    public int personalProjectCount = 0;
    /**
     * Counts rows, not projects: a project that appears on three rows with column 13 above 0 adds
     * 3.
     */
    public int serverProjectRowCount = 0;

    public MenuExpandableAdapter(Context context, Cursor c){
        if(c.getCount() != 0) {
            c.moveToFirst();
            Screen screen;
            while (!c.isAfterLast()) {

                // Rows with column 10 equal to 1 get no group here, so the second pass finds
                // nothing to attach their items to.
                if (c.getInt(10) != 1) {
                    screen = new Screen(c.getInt(0), c.getString(1), c.getString(2), c.getInt(12));

                    if (c.getInt(8) == 1)
                        screen.dirty = true;
                    if (c.getInt(13) > 0)
                        serverProjectRowCount++;

                    // Duplicate detection goes through Screen.equals, so a project repeated on
                    // many rows appears once; groups keep the cursor's row order.
                    if (!groups.contains(screen)) {
                        // A project with column 14 not 0 is added with no count and never triggers
                        // the header. The header goes in just before the first project that has
                        // column 12 not 0 and column 14 equal to 0, so every project after it in
                        // the cursor is listed below it.
                        if (c.getInt(12) == 0 && c.getInt(14) == 0)
                            personalProjectCount++;
                        else if (!sharedHeaderAdded && c.getInt(14) == 0) {
                            groups.add(new Screen(true));
                            sharedHeaderAdded = true;
                        }
                        groups.add(screen);
                    }
                }
                c.moveToNext();
            }

            // second pass: attach the versions to their projects
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Each row is checked against every group, so the work grows with rows times
                // groups. A group gets one Item per matching row whose column 11 is not 1, and the
                // header never gets any.
                for (Screen s : groups) {
                    if (s.id == c.getInt(5) && c.getInt(11) != 1 && !s.isHeader())
                        s.addItem(new Item(c.getInt(3),
                                c.getString(4),
                                c.getString(5),
                                c.getInt(6),
                                c.getInt(0),
                                c.getString(1)));
                }
                c.moveToNext();
            }
            // Set only when the cursor has rows. With an empty cursor getGroupCount is 0, so the
            // view methods that use these fields are not reached.
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = new com.androidquery.AQuery(context);
            this.context = context;
        }
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getVersionAt(groupPosition,childPosition);
	}

	public Item getVersionAt(int group, int child){
		return groups.get(group).getItem(child);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItem(childPosition).id;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		VersionViewHolder holder;
		if (convertView == null) {
        	convertView = inflater.inflate(R.layout.row_menu_version, parent, false);
            holder = new VersionViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (VersionViewHolder)convertView.getTag();
        }
        holder.name.setText(getVersionAt(groupPosition, childPosition).name);

        // Uses the same background rule as the parent project row, keyed on its permissions.
        if (getProjectAt(groupPosition).permissions == 0)
            convertView.setBackgroundResource(R.drawable.selector_row_project);
        else
            convertView.setBackgroundResource(R.drawable.selector_row_project_shared);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getItemCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getProjectAt(groupPosition);
	}

	public Screen getProjectAt(int groupPosition){
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return getProjectAt(groupPosition).id;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ProjectViewHolder holder;
        // Header rows are inflated fresh each time and get no tag.
        if (getProjectAt(groupPosition).isHeader()) {
            convertView = inflater.inflate(R.layout.row_menu_project_header, parent, false);
            convertView.setBackgroundResource(R.color.bg_grey);
            convertView.findViewById(R.id.add_project).setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.title)).setText(R.string.drawer_projects_shared);
        }
        else {
            // A recycled view with no tag is a header row, so it is replaced by a newly inflated
            // project row rather than reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.row_menu_project, parent, false);
                holder = new ProjectViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.thumbLoader = new com.d.a.a_2(context, holder.name);
                convertView.setTag(holder);
            } else {
                holder = (ProjectViewHolder) convertView.getTag();
            }

            holder.name.setText(getProjectAt(groupPosition).name);
            // A remote thumbnail is loaded only when the URL is set, non-empty and not one of two
            // fixed base addresses; any other case shows ic_project_default.
            if (getProjectAt(groupPosition).thumbUrl != null && !getProjectAt(groupPosition).thumbUrl.isEmpty()
                    && !getProjectAt(groupPosition).thumbUrl.equals("http://stage.protodeck.studio.example")
                    && !getProjectAt(groupPosition).thumbUrl.equals("http://app.protodeck.example")
                    )
                imageLoader.id(holder.icon).image(getProjectAt(groupPosition).thumbUrl, true, true, 0, R.drawable.ic_project_default);
            else
                imageLoader.id(holder.icon).image(R.drawable.ic_project_default);
            if (getProjectAt(groupPosition).permissions == 0)
                convertView.setBackgroundResource(R.drawable.selector_row_project);
            else
                convertView.setBackgroundResource(R.drawable.selector_row_project_shared);
        }
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

    /**
     * When no header was added, every group is a project, so none is the header.
     */
    public boolean isSharedHeader(int groupPosition){
        if (sharedHeaderAdded)
            return getProjectAt(groupPosition).isHeader();
        else
            return false;   //if we don't add shared header -> it cannot be the shared header
    }

    /**
     * Falls back in three steps: the exact id, then the project stored under default_project_id (0
     * when unset) if it is not the header, then the first project. For example, with groups
     * [header, project 7], a missing id and no matching default, it returns project 7 at index 1;
     * with no groups it returns null.
     */
    public Screen findProjectById(int id){
        for(Screen s : groups) {
            if(id == s.id) {
                return s;
            }
        }
        if(context != null) {
            int defaultId = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("default_project_id", 0);
            for(Screen s : groups) {
                if(defaultId == s.id && !s.isHeader()) {
                    return s;
                }
            }
        }
        return groups.size() > 0 ? groups.get(groups.get(0).isHeader() ? 1 : 0) : null;
    }

    /**
     * Searches every group's items and returns the first one whose id matches, or null.
     */
    public Item findVersionById(int id){
        for(Screen s : groups) {
            for (Item item : s.items) {
               if (id == item.id){
                   return item;
               }
            }
        }
        return null;
    }
}
