package com.ralrenex.data.entities;

import com.ralrenex.util.AppUtils;

import java.util.ArrayList;

/**
 * Equality and hash use only id. Two screens with different names or items are equal if their ids
 * match.
 */
public class Screen {
    public int id;
    public String name;
    public String description;
    public int sortOrder;
    public boolean hidden;

    private boolean locked = false;
    public ArrayList<Item> items = new ArrayList<>();

    /**
     * A null description stays null. Only a non-null one goes through AppUtils.toAbsoluteUrl.
     */
    public Screen(int id, String name, String description, int order) {
        this.hidden = false;
        this.id = id;
        this.name = name;
        if (description != null) {
            this.description = AppUtils.toAbsoluteUrl(description);
        }
        this.sortOrder = order;
    }

    /**
     * Leaves id at 0, so all screens built this way are equal to each other.
     */
    public Screen(boolean locked) {
        this.locked = locked;
    }

    public void addItem(Item item) {
        this.items.add(item);
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getItemCount()-1.
     */
    public Item getItem(int position) {
        return this.items.get(position);
    }

    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int hashCode() {
        int hash = id;
        return 31 + hash;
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

    public boolean isLocked() {
        return this.locked;
    }
}
