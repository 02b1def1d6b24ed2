package com.telvavo.workoutwoman.weightloss.tips;

/**
 * One row of the tips table: the slot index in the tip queue, its texts and image in one language,
 * and whether the user liked it (0 not liked, any other value liked).
 */
public class TipBean {
    private int index;
    private String title;
    private String content;
    private String imageUrl;
    private String lang;
    private int liked;

    public TipBean(int index, String title, String content, String imageUrl, String lang, int liked) {
        this.index = index;
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
        this.lang = lang;
        this.liked = liked;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLang() {
        return lang;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }
}
