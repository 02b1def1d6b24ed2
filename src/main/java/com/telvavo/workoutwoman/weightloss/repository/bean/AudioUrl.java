/*
 * Parcelable holder for a movement's three audio strings, tip, name and guide, carried inside
 * Movement. The Parcel constructor reads the strings in exactly the order writeToParcel writes
 * them; if the two orders drift apart, values land in the wrong fields after unparceling.
 */
package com.telvavo.workoutwoman.weightloss.repository.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *  movement 声音资源表
 */


public class AudioUrl implements Parcelable {

    // Get ready
    private String tip;
    // For name string
    private String name;
    // For start string
    private String guide;


    protected AudioUrl(Parcel in) {
        tip = in.readString();
        name = in.readString();
        guide = in.readString();
    }

    /**
     * Lets Android rebuild an AudioUrl from a Parcel; Movement reads it back through
     * readParcelable, which finds this field by name.
     */
    public static final Creator<AudioUrl> CREATOR = new Creator<AudioUrl>() {
        @Override
        public AudioUrl createFromParcel(Parcel in) {
            return new AudioUrl(in);
        }

        @Override
        public AudioUrl[] newArray(int size) {
            return new AudioUrl[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public String getGuide() {
        return guide;
    }

    @Override
    public String toString() {
        return "AudioUrl{" +
                "tip='" + tip + '\'' +
                ", name='" + name + '\'' +
                ", guide='" + guide + '\'' +
                '}';
    }

    public String getTip() {
        return tip;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ignores flags, so the 0 that Movement passes here has no effect.
        dest.writeString(tip);
        dest.writeString(name);
        dest.writeString(guide);
    }
}
