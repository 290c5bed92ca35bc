package com.ralrenex.data.entities;

/**
 * Identity is the id alone. Items with the same id are equal even if label, url, position or tag
 * differ.
 */
public class Item {
    public int id;
    public String label;
    public String url;
    public int x;
    public int y;
    public String tag;

    public Item(int id, String label, String url, int x, int y, String tag) {
        this.id = id;
        this.label = label;
        this.url = url;
        this.x = x;
        this.y = y;
        this.tag = tag;
    }

    /**
     * Consistent with equals because it depends only on id. For example, id 10 hashes to 41.
     */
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
        Item other = (Item) obj;
        return id == other.id;
    }
}
