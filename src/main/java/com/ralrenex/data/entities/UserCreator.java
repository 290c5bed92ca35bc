/*
 * Android Parcelable creator that rebuilds a User through its Parcel constructor and allocates
 * User arrays; the interface methods delegate to the two public helpers.
 */
package com.ralrenex.data.entities;

import android.os.Parcel;
import android.os.Parcelable;

final class UserCreator implements Parcelable.Creator {

    @Override
    public User createFromParcel(Parcel source) {

        return createUser(source);
    }

    @Override
    public User[] newArray(int size) {

        return newUserArray(size);
    }

    public User createUser(Parcel source) {

        return new User(source);
    }

    public User[] newUserArray(int size) {

        return new User[size];
    }

}
