package com.ralrenex.data.entities;

/**
 * Identity is the id alone. Two points with the same id are equal even if x, y or label differ.
 */
public class Point2 {
    public int id;
    public float x;
    public float y;
    public String label;

    public Point2(int id, float x, float y, String label) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.label = label;
    }

    /**
     * Matches equals. For example, id 4 gives 35.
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
        Point2 other = (Point2) obj;
        return id == other.id;
    }
}
