/*
 * Serves one editor fragment per mockup in a view pager, with the fragment class chosen by the
 * current mode. loadMockups replaces the list from a cursor and setMode switches the mode. Both
 * call notifyDataSetChanged, which makes the pager ask getItemPosition about each live fragment.
 * That method keeps a fragment only when its mockup id is still in the list and its class matches
 * the mode, handing it the fresh Mockup if it is added. Otherwise it returns POSITION_NONE, so the
 * pager discards the fragment and calls getItem for a new one.
 */
package com.ralrenex.data.adapters;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralrenex.data.entities.Mockup;
import com.ralrenex.fragments.HotspotEditFragment;
import com.ralrenex.fragments.MockupEditorFragment;
import com.ralrenex.fragments.MockupHolder;
import com.ralrenex.fragments.ThreadEditorFragment;

import java.util.ArrayList;

public class MockupPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Mockup> mockups;
    // 331: hotspots, 332: feedback, 333: parts
    private int mode;


    public MockupPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        mockups = new ArrayList<>();
        // Starts in hotspots mode, so getItem builds HotspotEditFragment pages until setMode is
        // called.
        mode = 331;
    }

    @Override
    public int getCount() {
        return mockups.size();
    }

    @Override
    public Fragment getItem(int position) {
        if (mode == 331) {
            return HotspotEditFragment.newInstance(mockups.get(position));
        } else if (mode == 332) {
            return ThreadEditorFragment.newInstance(mockups.get(position));
        } else if (mode == 333) {
            return MockupEditorFragment.newInstance(mockups.get(position));
        } else {
            // Any mode besides the three codes has no fragment type and fails here.
            throw new IllegalArgumentException("Unknown mode: " + mode);
        }
    }

    public void loadMockups(Cursor c) {
        // A new list replaces the old one rather than clearing it.
        mockups = new ArrayList<>();

        c.moveToFirst();
        while (!c.isAfterLast()) {
            int width;
            int height;
            // Rows whose device_safe_name is __custom__ take their size from the custom_device
            // columns; all other rows use width and height.
            if (c.getString(c.getColumnIndex("device_safe_name")).equals("__custom__")) {
                width = c.getInt(c.getColumnIndex("custom_device_width"));
                height = c.getInt(c.getColumnIndex("custom_device_height"));
            } else {
                width = c.getInt(c.getColumnIndex("width"));
                height = c.getInt(c.getColumnIndex("height"));
            }
            Mockup mockup = new Mockup(
                    c.getInt(c.getColumnIndex("_id")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("img_url")),
                    c.getString(c.getColumnIndex("thumb_url")),
                    c.getInt(c.getColumnIndex("version_id")),
                    width,
                    height,
                    c.getInt(c.getColumnIndex("orientation")),
                    c.getFloat(c.getColumnIndex("header_height")),
                    c.getFloat(c.getColumnIndex("footer_height")));
            // serverId is not a constructor argument, so it is set after the Mockup is built.
            mockup.serverId = c.getInt(c.getColumnIndex("server_id"));
            mockups.add(mockup);
            c.moveToNext();
        }
        // Makes the pager re-run getItemPosition on its live fragments against the new list.
        notifyDataSetChanged();
    }


    // Returns -100 when the id is null or not found
    public int indexOfMockupId(Integer mockupId) {
        if (mockupId != null) {
            for (int x = 0; x < mockups.size(); x++) {
                if (mockups.get(x).id == mockupId) {
                    return x;
                }
            }
        }
        return -100;
    }

    public void setMode(int targetMode) {
        mode = targetMode;
        notifyDataSetChanged();
    }

    public String getMockupName(int position) {
        return mockups.get(position).name;
    }


    public Mockup getMockup(int position) {
        return mockups.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // The cast throws ClassCastException for any page fragment that does not implement
        // MockupHolder.
        MockupHolder fragment = (MockupHolder) object;
        int index = indexOfMockupId(fragment.getMockup().id);
        if (getCount() > 0) {
            if (index != -100 && (mockups.get(index).id == fragment.getMockup().id)) {
                // Example: after setMode(332) a HotspotEditFragment fails matchesMode and gets
                // POSITION_NONE, and the pager asks getItem for a ThreadEditorFragment at that
                // position.
                if (matchesMode((Fragment) fragment)) {
                    // Only an attached fragment is given the reloaded Mockup; the same instance
                    // stays in place either way.
                    if (((Fragment)fragment).isAdded()) {
                        fragment.setMockup(mockups.get(index));
                    }
                    return POSITION_UNCHANGED;
                }else {
                    return POSITION_NONE;
                }
            }else {
                return POSITION_NONE;
            }
        } else {
            return POSITION_NONE;
        }
    }


    /**
     * True only when the fragment's class is the one getItem builds for the current mode.
     */
    private boolean matchesMode(Fragment object) {
        return (object instanceof HotspotEditFragment && mode == 331)
                || (object instanceof ThreadEditorFragment && mode == 332)
                || (object instanceof MockupEditorFragment && mode == 333);
    }


}
