package com.ralrenex.data.entities;

public class Section {
    public int id;
    public String name;
    public String url;
    public String colour;
    public boolean enabled;

    /**
     * The final value of enabled always comes from the argument.
     */
    public Section(int id, String name, String url, String colour, boolean enabled) {
        this.enabled = false;
        this.id = id;
        this.name = name;
        this.url = url;
        this.colour = colour;
        this.enabled = enabled;
    }

}
