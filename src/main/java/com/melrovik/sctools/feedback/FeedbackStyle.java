/*
 * Holds the look and text of the feedback screen as resource IDs, strings and flags, read through
 * getters by SCFeedbackActivity. The constructor sets default colors, drawables, padding and a
 * visible divider; animations, tint, appearances and title background stay 0, which the activity
 * treats as unset. It is Serializable so it can be passed as an Intent extra.
 */
package com.melrovik.sctools.feedback;

import com.melrovik.sctools.R;

import java.io.Serializable;

public class FeedbackStyle implements Serializable {

    // 入场/出场动画
    private int enterAnimation;
    /**
     * Transition resource IDs used when the screen opens and when it finishes; the constructor
     * leaves them at 0, meaning no animation.
     */
    private int exitAnimation;
    private int finishEnterAnimation;
    private int finishExitAnimation;

    // 背景色（根布局）
    private int rootBackground;

    // 分割线
    private int dividerColor;
    private boolean dividerVisible;

    // 返回图片
    private int backIcon;
    /**
     * Color resource ID passed to ContextCompat.getColor, not a raw color; 0 leaves the icon
     * untinted.
     */
    private int backIconTint;
    /**
     * Dimension resource IDs, not pixels; the activity resolves each with getDimensionPixelSize.
     */
    private int toolbarPaddingLeft;
    private int toolbarPaddingTop;
    private int toolbarPaddingRight;
    private int toolbarPaddingBottom;

    // 标题
    private int titleAppearance;
    private int titleColor;
    private int titleBackground;
    /**
     * Strings start null and go directly to setText, setHint and the toast, so set them before
     * launching.
     */
    private String titleText;

    // 输入框
    private int editAppearance;
    /**
     * Set with setBackgroundResource on the edit box, replacing its layout background.
     */
    private int editBackground;
    private String editHint;

    // 提交按钮
    private int sendAppearance;
    private int sendColor;
    private int sendBackground;
    private String sendText;

    // Toast
    private String toastText;

    /**
     * Final value handed to the activity's AnalyticsFacade.logEvent calls under the key "type", on show and on send.
     */
    private final String type;

    /**
     * Fills defaults from this library's resources; type may be any string and is not checked.
     */
    public FeedbackStyle(String type) {
        this.rootBackground = R.color.feedback_background;
        this.dividerVisible = true;
        this.dividerColor = R.color.divider_line_gray;
        this.backIcon = R.drawable.icon_back_gray;
        this.toolbarPaddingLeft = R.dimen.toolbar_padding;
        this.toolbarPaddingTop = R.dimen.toolbar_padding;
        this.toolbarPaddingRight = R.dimen.toolbar_padding;
        this.toolbarPaddingBottom = R.dimen.toolbar_padding;
        this.titleColor = R.color.feedback_title_color;
        this.editBackground = R.drawable.feedback_edit_bg;
        this.sendColor = R.color.feedback_send_color;
        this.sendBackground = R.drawable.feed_back_btn_bg;
        this.type = type;
    }

    // Setters
    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setEditHint(String editHint) {
        this.editHint = editHint;
    }

    public void setSendText(String sendText) {
        this.sendText = sendText;
    }

    public void setToastText(String toastText) {
        this.toastText = toastText;
    }

    // Getters
    public int getDividerColor() {
        // Used with setBackgroundResource, so any color or drawable resource works.
        return dividerColor;
    }

    public boolean isDividerVisible() {
        return dividerVisible;
    }

    public int getEnterAnimation() {
        return enterAnimation;
    }

    public int getExitAnimation() {
        return exitAnimation;
    }

    public int getFinishEnterAnimation() {
        return finishEnterAnimation;
    }

    public int getFinishExitAnimation() {
        return finishExitAnimation;
    }

    public int getRootBackground() {
        return rootBackground;
    }

    public int getBackIcon() {
        return backIcon;
    }

    public int getBackIconTint() {
        return backIconTint;
    }

    public int getToolbarPaddingLeft() {
        return toolbarPaddingLeft;
    }

    public int getToolbarPaddingTop() {
        return toolbarPaddingTop;
    }

    public int getToolbarPaddingRight() {
        return toolbarPaddingRight;
    }

    public int getToolbarPaddingBottom() {
        return toolbarPaddingBottom;
    }

    public int getTitleAppearance() {
        return titleAppearance;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getTitleBackground() {
        return titleBackground;
    }

    public String getTitleText() {
        return titleText;
    }

    public int getEditAppearance() {
        return editAppearance;
    }

    public int getEditBackground() {
        return editBackground;
    }

    public String getEditHint() {
        return editHint;
    }

    public int getSendAppearance() {
        return sendAppearance;
    }

    public int getSendColor() {
        return sendColor;
    }

    public int getSendBackground() {
        return sendBackground;
    }

    public String getSendText() {
        return sendText;
    }

    public String getToastText() {
        return toastText;
    }

    public String getType() {
        return type;
    }
}
