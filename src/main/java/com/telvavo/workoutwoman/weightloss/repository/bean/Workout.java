/*
 * Gson-mapped full workout: identity, images, total duration, difficulty, briefing text, total
 * calorie, a premium flag and its list of Movement steps. TrainingRepository caches it and hands
 * it to callers by id. As a Parcelable it writes ten plain fields followed by the movement list,
 * each Movement parcelled by its own writeToParcel, and the Parcel constructor reads everything
 * back in that same order.
 */
package com.telvavo.workoutwoman.weightloss.repository.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 每日训练 workouts
 */
public class Workout implements Parcelable {

    @SerializedName("workout_id")
    private String id;
    private String title;
    @SerializedName("sub_title")
    private String subTitle;
    // section list
    @SerializedName("cover_image")
    private String coverImage;
    // workout details
    @SerializedName("home_image")
    private String homeImage;
    // 总时长
    private int duration;
    // 难度
    @SerializedName("difficulty")
    private int difficulty;
    /**
     * No annotation, so Gson reads it from a JSON key of the same name.
     */
    private String briefing;
    // 总的卡路里
    private float calorie;
    // 计划类型
    @SerializedName("is_premium")
    private int isPremium;
    // 动作列表
    @SerializedName("movements")
    private List<Movement> movementList;

    protected Workout(Parcel in) {
        id = in.readString();
        title = in.readString();
        subTitle = in.readString();
        coverImage = in.readString();
        homeImage = in.readString();
        duration = in.readInt();
        difficulty = in.readInt();
        briefing = in.readString();
        calorie = in.readFloat();
        isPremium = in.readInt();
        // Pairs with writeTypedList in writeToParcel; Movement.CREATOR rebuilds each step,
        // including its nested AudioUrl.
        movementList = in.createTypedArrayList(Movement.CREATOR);
    }

    public static final Creator<Workout> CREATOR = new Creator<Workout>() {
        @Override
        public Workout createFromParcel(Parcel in) {
            return new Workout(in);
        }

        @Override
        public Workout[] newArray(int size) {
            return new Workout[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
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

    public String getBriefing() {
        return briefing;
    }

    public float getCalorie() {
        return calorie;
    }

    public int getIsPremium() {
        return isPremium;
    }

    /**
     * Returns the live list, so callers that add, remove or reorder steps change this Workout.
     */
    public List<Movement> getMovementList() {
        return movementList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(coverImage);
        dest.writeString(homeImage);
        dest.writeInt(duration);
        dest.writeInt(difficulty);
        dest.writeString(briefing);
        dest.writeFloat(calorie);
        dest.writeInt(isPremium);
        dest.writeTypedList(movementList);
    }

    @Override
    public String toString() {
        return "Workout{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", coverImage='" + coverImage + '\'' +
                ", homeImage='" + homeImage + '\'' +
                ", duration=" + duration +
                ", difficulty=" + difficulty +
                ", briefing='" + briefing + '\'' +
                ", calorie=" + calorie +
                ", isPremium=" + isPremium +
                ", movementList=" + movementList +
                '}';
    }
}
