/*
 * Holds one screen's id, name, thumbnail URL, permissions and dirty flag plus an ordered list of
 * Items, or marks a header when built with the boolean constructor. Equality and hashing use id
 * only.
 */
package com.ralrenex.data.entities;

import com.ralrenex.util.AppUtils;

import java.util.ArrayList;

public class Screen {
    public int id;
    public String name;
    public String thumbUrl;
    public int permissions;
    public boolean dirty;

    private boolean header = false;
    public ArrayList<Item> items = new ArrayList<>();

    /**
     * A null thumbUrl stays null. Only a non-null one goes through AppUtils.toAbsoluteUrl.
     */
    public Screen(int id, String name, String thumbUrl, int permissions) {
        this.dirty = false;
        this.id = id;
        this.name = name;
        if (thumbUrl != null) {
            this.thumbUrl = AppUtils.toAbsoluteUrl(thumbUrl);
        }
        this.permissions = permissions;
    }

    /**
     * Sets only the header flag, so id stays 0, name and thumbUrl stay null and items stays empty;
     * two such screens therefore compare equal.
     */
    public Screen(boolean header) {
        this.header = header;
    }

    public void addItem(Item item) {
        this.items.add(item);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
     */
    public Item getItem(int position) {
        return this.items.get(position);
    }

    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int hashCode() {
        return 31 + id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Screen other = (Screen) obj;
        return id == other.id;
    }

    public boolean isHeader() {
        return this.header;
    }
}
