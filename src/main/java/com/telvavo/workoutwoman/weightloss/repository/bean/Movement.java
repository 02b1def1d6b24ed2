/*
 * Gson-mapped description of one exercise step: names, images, a list of specification strings, a
 * category, repetition count or duration, calorie value, recovery time, media link, nested
 * AudioUrl and an order value. Workout carries a list of these, and each one crosses Android
 * components as a Parcelable. The Parcel constructor reads thirteen fields in the same fixed order
 * writeToParcel writes them, so a new field must go into both at the same position.
 */
package com.telvavo.workoutwoman.weightloss.repository.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 动作
 */
public class Movement implements Parcelable {

    /**
     * String values that getCategory() can be compared against to tell a repetition-counted
     * movement from a timed one.
     */
    public static final String CATEGORY_REPEAT = "repetition";
    public static final String CATEGORY_DURATION = "duration";


    /**
     * The SerializedName annotation maps the JSON key to the field. Fields without it use their own name as the
     * key.
     */
    @SerializedName("movement_id")
    private String id;
    private String name;
    // movement
    @SerializedName("cover_image")
    private String coverImage;
    // movement details
    @SerializedName("home_image")
    private String homeImage;
    // 可能出现的错误列表
    @SerializedName("specification")
    private List<String> specification;

    private String category;
    // 重复次数
    private int repeat;
    // 运动时长
    private int duration;
    // 卡路里
    private float calorie;
    // 休息时长
    @SerializedName("recover_time")
    private int recoverTime;
    // 视频地址
    @SerializedName("media_url")
    private String mediaUrl;

    @SerializedName("audio")
    private AudioUrl audioUrl;

    private int order;

    /**
     * Each read mirrors a write below: specification pairs createStringArrayList with
     * writeStringList, and audioUrl pairs readParcelable with writeParcelable.
     */
    protected Movement(Parcel in) {
        id = in.readString();
        name = in.readString();
        coverImage = in.readString();
        homeImage = in.readString();
        specification = in.createStringArrayList();
        category = in.readString();
        repeat = in.readInt();
        duration = in.readInt();
        calorie = in.readFloat();
        recoverTime = in.readInt();
        mediaUrl = in.readString();
        // readParcelable needs a class loader to locate AudioUrl's CREATOR; the current thread's
        // context loader is used for that lookup.
        audioUrl = in.readParcelable(Thread.currentThread().getContextClassLoader());
        order = in.readInt();
    }

    public static final Creator<Movement> CREATOR = new Creator<Movement>() {
        @Override
        public Movement createFromParcel(Parcel in) {
            return new Movement(in);
        }

        @Override
        public Movement[] newArray(int size) {
            return new Movement[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getHomeImage() {
        return homeImage;
    }

    /**
     * Returns the list itself, not a copy, so changes made by a caller show up in this Movement.
     */
    public List<String> getSpecification() {
        return specification;
    }

    public String getCategory() {
        return category;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getDuration() {
        return duration;
    }

    public float getCalorie() {
        return calorie;
    }

    public int getRecoverTime() {
        return recoverTime;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public AudioUrl getAudioUrl() {
        return audioUrl;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return "Movement{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", coverImage='" + coverImage + '\'' +
                ", homeImage='" + homeImage + '\'' +
                ", specification=" + specification +
                ", category='" + category + '\'' +
                ", repeat=" + repeat +
                ", duration=" + duration +
                ", calorie=" + calorie +
                ", recoverTime=" + recoverTime +
                ", mediaUrl='" + mediaUrl + '\'' +
                ", audioUrl='" + audioUrl + '\'' +
                ", order=" + order +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(coverImage);
        dest.writeString(homeImage);
        dest.writeStringList(specification);
        dest.writeString(category);
        dest.writeInt(repeat);
        dest.writeInt(duration);
        dest.writeFloat(calorie);
        dest.writeInt(recoverTime);
        dest.writeString(mediaUrl);
        // Writes AudioUrl through its own writeToParcel, so it lands in the same three-string
        // order that readParcelable expects back.
        dest.writeParcelable(audioUrl, 0);
        dest.writeInt(order);
    }
}
