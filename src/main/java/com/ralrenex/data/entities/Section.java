/*
 * Plain data holder for a text entry with its author's name, avatar URL and an isMyself flag; the
 * constructor copies all five values.
 */
package com.ralrenex.data.entities;

public class Section {
    public int id;
    public String text;
    public String authorName;
    public String avatarUrl;
    public boolean isMyself;

    public Section(int id, String text, String authorName, String avatarUrl, boolean isMyself) {
        this.id = id;
        this.text = text;
        this.authorName = authorName;
        this.avatarUrl = avatarUrl;
        this.isMyself = isMyself;
    }

}
