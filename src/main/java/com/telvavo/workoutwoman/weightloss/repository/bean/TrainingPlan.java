/*
 * Gson-mapped training plan: title, images, difficulty, a premium flag, a sort index and the
 * plan's workouts by id. As a Parcelable it writes eight plain fields and then the WorkoutId list,
 * and the Parcel constructor reads them back in the same order. A raw Comparable sorts plans by
 * ascending index. The nested WorkoutId type is one entry of that list, giving a workout id, its
 * position and whether it is marked as rest.
 */
package com.telvavo.workoutwoman.weightloss.repository.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrainingPlan implements Parcelable, Comparable {

    @SerializedName("plan_id")
    private String id;
    private String title;
    @SerializedName("sub_title")
    private String subTitle;
    @SerializedName("cover_image")
    private String coverImage;
    @SerializedName("home_image")
    private String homeImage;
    // 难度
    @SerializedName("difficulty")
    private int difficulty;
    // 计划类型
    @SerializedName("is_premium")
    private int isPremium;

    /**
     * Sort key for compareTo, filled from the JSON key "index" because it carries no annotation.
     */
    private int index;
    // 训练列表
    @SerializedName("workouts")
    private List<WorkoutId> workoutIdList;

    protected TrainingPlan(Parcel in) {
        id = in.readString();
        title = in.readString();
        subTitle = in.readString();
        coverImage = in.readString();
        homeImage = in.readString();
        difficulty = in.readInt();
        isPremium = in.readInt();
        index = in.readInt();
        // Counterpart of writeTypedList in writeToParcel; WorkoutId.CREATOR rebuilds each entry
        // through WorkoutId's own Parcel constructor.
        workoutIdList = in.createTypedArrayList(WorkoutId.CREATOR);
    }

    public static final Creator<TrainingPlan> CREATOR = new Creator<TrainingPlan>() {
        @Override
        public TrainingPlan createFromParcel(Parcel in) {
            return new TrainingPlan(in);
        }

        @Override
        public TrainingPlan[] newArray(int size) {
            return new TrainingPlan[size];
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

    public int getDifficulty() {
        return difficulty;
    }

    public int getIsPremium() {
        return isPremium;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the list itself, so callers that modify it change this plan.
     */
    public List<WorkoutId> getWorkoutIdList() {
        return workoutIdList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(coverImage);
        dest.writeString(homeImage);
        dest.writeInt(difficulty);
        dest.writeInt(isPremium);
        dest.writeInt(index);
        dest.writeTypedList(workoutIdList);
    }

    @Override
    public String toString() {
        return "TrainingPlan{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", coverImage='" + coverImage + '\'' +
                ", homeImage='" + homeImage + '\'' +
                ", difficulty=" + difficulty +
                ", isPremium=" + isPremium +
                ", index=" + index +
                ", workoutIdList=" + workoutIdList +
                '}';
    }

    /**
     * Ascending by index. Example: index 3 against index 1 gives 3 - 1 = 2, so this plan sorts
     * after the other. Objects of any other type are compared by the difference of their hash
     * codes.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof TrainingPlan) {
            return this.getIndex() - ((TrainingPlan) o).getIndex();
        } else {
            return this.hashCode() - o.hashCode();
        }
    }

    /**
     * One entry of a plan's workout list, pointing at a Workout by id; its Parcel form is a string
     * followed by two ints, read back in that same order.
     */
    public static class WorkoutId implements Parcelable {
        @SerializedName("workout_id")
        private String workoutId;
        private int order;
        @SerializedName("is_rest")
        private int isRest;

        protected WorkoutId(Parcel in) {
            workoutId = in.readString();
            order = in.readInt();
            isRest = in.readInt();
        }

        public static final Creator<WorkoutId> CREATOR = new Creator<WorkoutId>() {
            @Override
            public WorkoutId createFromParcel(Parcel in) {
                return new WorkoutId(in);
            }

            @Override
            public WorkoutId[] newArray(int size) {
                return new WorkoutId[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        public String getWorkoutId() {
            return workoutId;
        }

        public int getOrder() {
            return order;
        }

        /**
         * Only the value 1 counts as rest; 0, 2 or any other int gives false.
         */
        public boolean isRest() {
            return isRest == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(workoutId);
            dest.writeInt(order);
            dest.writeInt(isRest);
        }

        /**
         * Prints the boolean from isRest() rather than the raw int.
         */
        @Override
        public String toString() {
            return "WorkoutId{" +
                    "workoutId='" + workoutId + '\'' +
                    ", order=" + order +
                    ", isRest=" + isRest() +
                    '}';
        }
    }
}
