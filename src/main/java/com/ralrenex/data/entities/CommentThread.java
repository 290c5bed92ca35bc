/*
 * Stores a comment thread's id, its x and y position and the part it belongs to. Both equals and
 * hashCode use only the id, so sets and maps treat threads that share an id as one.
 */
package com.ralrenex.data.entities;

/**
 * Identity is the id alone. Two threads with the same id are equal even if x, y or partOf differ.
 */
public class CommentThread {
    public int id;
    public float x;
    public float y;
    public String partOf;

    public CommentThread(int id, float x, float y, String partOf) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.partOf = partOf;
    }

    /**
     * Matches equals. For example, id 4 gives 35.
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
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // CommentThread with the same id.
        if (getClass() != obj.getClass())
            return false;
        CommentThread other = (CommentThread) obj;
        return id == other.id;
    }
}
