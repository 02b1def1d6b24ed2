/*
 * Gson-mapped summary of one routine: title, images, duration, difficulty and an order used for
 * sorting. As a Parcelable, the Parcel constructor reads eight fields in the order writeToParcel
 * writes them. A raw Comparable makes routine lists sort by ascending order.
 */
package com.telvavo.workoutwoman.weightloss.repository.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Routine implements Parcelable, Comparable {

    /**
     * Holds the workout id, which serves as the routine's identity; getId and getWorkoutId both
     * return it.
     */
    @SerializedName("workout_id")
    private String workoutId;
    private String title;
    @SerializedName("sub_title")
    private String subTitle;
    @SerializedName("cover_image")
    private String coverImage;
    @SerializedName("home_image")
    private String homeImage;
    // 训练时长
    private int duration;
    // 难度
    @SerializedName("difficulty")
    private int difficulty;
    // 训练排序
    private int order;

    protected Routine(Parcel in) {
        workoutId = in.readString();
        title = in.readString();
        subTitle = in.readString();
        coverImage = in.readString();
        homeImage = in.readString();
        duration = in.readInt();
        difficulty = in.readInt();
        order = in.readInt();
    }

    public static final Creator<Routine> CREATOR = new Creator<Routine>() {
        @Override
        public Routine createFromParcel(Parcel in) {
            return new Routine(in);
        }

        @Override
        public Routine[] newArray(int size) {
            return new Routine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return workoutId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getHomeImage() {
        return homeImage;
    }

    public int getDuration() {
        return duration;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public int getOrder() {
        return order;
    }

    public String getWorkoutId() {
        return workoutId;
    }

    @Override
    public String toString() {
        return "Routine{" +
                "id='" + workoutId + '\'' +
                ", title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", coverImage='" + coverImage + '\'' +
                ", homeImage='" + homeImage + '\'' +
                ", duration=" + duration +
                ", difficulty=" + difficulty +
                ", order=" + order +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(workoutId);
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(coverImage);
        dest.writeString(homeImage);
        dest.writeInt(duration);
        dest.writeInt(difficulty);
        dest.writeInt(order);
    }

    /**
     * Ascending by order. Example: order 2 against order 5 gives 2 - 5 = -3, so the first sorts
     * ahead. Objects of any other type fall back to the difference of the two hash codes.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof Routine) {
            return this.getOrder() - ((Routine) o).getOrder();
        } else {
            return this.hashCode() - o.hashCode();
        }
    }
}
