/*
 * Carries one screenshot entry between Android components as a Parcelable. The public no-argument
 * constructor and setters fill it in, and the Parcel constructor and writeToParcel copy its three
 * fields in a fixed order.
 */
package com.ralrodor.screen.shot.capture.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved screenshot: its media row id, file name and content URI string.
 */
public class Media implements Parcelable {

    private long id;
    private String name;
    private String uri;

    public Media() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: long id, then name, then
     * uri. Changing one order without the other scrambles the fields.
     */
    protected Media(Parcel in) {
        id = in.readLong();
        name = in.readString();
        uri = in.readString();
    }

    /**
     * Used by the Android framework to rebuild Media objects, and arrays of them, from a Parcel.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(uri);
    }
}
