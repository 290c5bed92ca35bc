/*
 * Plain data holder for a rectangle given by top, left, bottom and right, tied to a mockupId and
 * an alternateMockupId, with a transition name and a partOf string.
 */
package com.ralrenex.data.entities;

public class Hotspot {
    public String partOf;
    public Integer id;
    public Integer mockupId;
    public Float top;
    public Float left;
    public Float bottom;
    public Float right;
    public Integer alternateMockupId;
    public String transition;

    /**
     * The fields are boxed types, so any of them may be null.
     */
    public Hotspot(Integer id, Integer mockupId, Float top, Float left, Float bottom, Float right, Integer alternateMockupId, String transition, String partOf) {

        this.id = id;
        this.mockupId = mockupId;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.alternateMockupId = alternateMockupId;
        this.transition = transition;
        this.partOf = partOf;
    }

}
