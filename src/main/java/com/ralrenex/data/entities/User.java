/*
 * Holds a user's id, name, email, active flag, last sync time, status, icon URL, auth token and an
 * error code. It can pass through an Android Parcel as a seven-string array.
 */
package com.ralrenex.data.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {
    public int id;
    public String name;
    public String email;
    public int errorCode;
    public boolean active;
    public long lastSyncTime;
    /**
     * Stays -1 after User() or User(int), which set no status.
     */
    public int status = -1;
    public String iconUrl;
    public String authToken;

    public User() {

    }

    public User(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Reads the seven strings at indices 0 to 6 in the order writeToParcel writes them. errorCode and
     * authToken are not carried, so they come back as 0 and null.
     */
    public User(Parcel in) {
        String[] data = new String[7];
        in.readStringArray(data);
        this.id = Integer.valueOf(data[0]);
        this.name = data[1];
        this.email = data[2];
        this.active = Boolean.valueOf(data[3]);
        this.lastSyncTime = Long.valueOf(data[4]);
        this.iconUrl = data[5];
        this.status = Integer.valueOf(data[6]);
    }

    public static final Creator CREATOR = new UserCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each number and the boolean become strings. For example, id 42 goes out as "42" and
        // comes back through Integer.valueOf as 42. A null name, email or iconUrl stays null.
        dest.writeStringArray(new String[]{String.valueOf(this.id),
                this.name,
                this.email,
                String.valueOf(this.active),
                String.valueOf(this.lastSyncTime),
                this.iconUrl,
                String.valueOf(this.status)
        });
    }
}
