/*
 * Holds one meal parsed from recipe JSON and lets it be passed between Android components as a
 * Parcelable. The Parcel constructor reads title, sub title, cover image, ingredients and detail
 * in exactly the order writeToParcel writes them, so the two must always change together. CREATOR
 * hands each incoming parcel to that constructor.
 */
package com.telvavo.workoutwoman.weightloss.food.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Meal implements Parcelable {

    @SerializedName("title")
    private String       title;
    @SerializedName("sub_title")
    private String       subTitle;
    @SerializedName("cover_image")
    private String       coverImage;
    @SerializedName("ingredients")
    private List<String> ingredientList;
    @SerializedName("detail")
    private List<String> detailList;

    protected Meal(Parcel in) {
        title = in.readString();
        subTitle = in.readString();
        coverImage = in.readString();
        // createStringArrayList returns null when a null list was written, so null ingredient or
        // detail lists survive the round trip as null.
        ingredientList = in.createStringArrayList();
        detailList = in.createStringArrayList();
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

    public List<String> getIngredientList() {
        return ingredientList;
    }

    public List<String> getDetailList() {
        return detailList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(coverImage);
        dest.writeStringList(ingredientList);
        dest.writeStringList(detailList);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public static final Creator<Meal> CREATOR = new Creator<Meal>() {
        @Override
        public Meal createFromParcel(Parcel in) {
            return new Meal(in);
        }

        @Override
        public Meal[] newArray(int size) {
            return new Meal[size];
        }
    };
}
