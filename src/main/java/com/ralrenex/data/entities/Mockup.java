/*
 * Carries one mockup's ids, name, image and thumbnail URLs, pixel size, orientation and header and
 * footer heights, and can pass through an Android Parcel. Equality and hashing use id only. The
 * ten-argument constructor stores width and height already turned to match orientation.
 * writeToParcel and the Parcel constructor write and read the same seven values in the same order,
 * so the two must change together.
 */
package com.ralrenex.data.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only id, name, the two URLs, width, height and versionId go through a parcel. A copy read from a
 * parcel has headerHeight and footerHeight 0.0f, orientation null and threadsCount 0.
 */
public class Mockup implements Parcelable {
    public int id;
    public String name;
    public String imageUrl;
    public String thumbUrl;
    public Integer width;
    public Integer height;
    public Integer orientation;
    public Float headerHeight = 0.0f;
    public Float footerHeight = 0.0f;
    public Integer versionId;
    public int threadsCount;
    public int serverId;

    /**
     * Leaves width, height and orientation null and the two heights at 0.0f.
     */
    public Mockup(int id, String name, String imgUrl, String thumbUrl, int versionId, int threadsCount) {
        this.id = id;
        this.name = name;
        this.imageUrl = imgUrl;
        this.thumbUrl = thumbUrl;
        this.versionId = versionId;
        this.threadsCount = threadsCount;
    }

    public Mockup(int mockupId, String name, String imageUrl, String thumbUrl, int versionId, int imgWidth, int imgHeight, int orientation, float headerHeight, float footerHeight) {
        this.id = mockupId;
        this.name = name;
        this.imageUrl = imageUrl;
        this.thumbUrl = thumbUrl;
        this.versionId = versionId;
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
        this.orientation = orientation;

        // Any orientation other than 0 swaps the image size: orientation 1 with imgWidth 1080 and
        // imgHeight 1920 gives width 1920 and height 1080.
        if(orientation == 0) {
            this.width = imgWidth;
            this.height = imgHeight;
        }
        else {
            this.width = imgHeight;
            this.height = imgWidth;
        }

    }

    protected Mockup(Parcel in) {
        id = in.readInt();
        name = in.readString();
        imageUrl = in.readString();
        thumbUrl = in.readString();
        width = in.readInt();
        height = in.readInt();
        versionId = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances, which it does
     * through the protected Parcel constructor.
     */
    public static final Creator<Mockup> CREATOR = new MockupCreator();

    /**
     * The hash is 31 + id, which agrees with equals, since equals compares id alone.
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
        Mockup other = (Mockup) obj;
        return id == other.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(thumbUrl);
        // A width or height that is not set (the six-argument constructor) is written as 0.
        dest.writeInt(width == null ? 0 : width);
        dest.writeInt(height == null ? 0 : height);
        dest.writeInt(versionId);
    }
}
