/*
 * Android Parcelable creator that rebuilds a Mockup through its Parcel constructor and allocates
 * Mockup arrays; the Parcelable.Creator methods just delegate to the two public helpers.
 */
package com.ralrenex.data.entities;

import android.os.Parcel;
import android.os.Parcelable;

final class MockupCreator implements Parcelable.Creator {

    @Override
    public Mockup createFromParcel(Parcel source) {

        return createMockup(source);
    }

    @Override
    public Mockup[] newArray(int size) {

        return newMockupArray(size);
    }

    public Mockup createMockup(Parcel source) {

        return new Mockup(source);
    }

    public Mockup[] newMockupArray(int size) {

        return new Mockup[size];
    }

}
