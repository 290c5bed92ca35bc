package com.ralrenex.data.entities;

/**
 * Identity is the id alone. Items with the same id are equal even if name, deviceSafeName,
 * orientation, projectId or projectName differ.
 */
public class Item {
    public int id;
    public String name;
    public String deviceSafeName;
    public int orientation;
    public int projectId;
    public String projectName;

    public Item(int id, String name, String deviceSafeName, int orientation, int projectId, String projectName) {
        this.id = id;
        this.name = name;
        this.deviceSafeName = deviceSafeName;
        this.orientation = orientation;
        this.projectId = projectId;
        this.projectName = projectName;
    }

    /**
     * Consistent with equals because it depends only on id. For example, id 10 hashes to 41.
     */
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
        Item other = (Item) obj;
        return id == other.id;
    }
}
