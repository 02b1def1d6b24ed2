/*
 * Pairs an integer type tag with an arbitrary data object and four margins.
 */
package com.telvavo.workoutwoman.weightloss.model;

import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

public class TypedItem {
    private int type;
    private Object data;
    private int marginLeft, marginTop, marginRight, marginBottom;

    public TypedItem(int type, Object data){
        this(type, data, 0,0,0,0);
    }

    public TypedItem(int type, Object data, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        this.data = data;
        this.type = type;
        // Margins are passed in dp and stored after conversion through CommonUtils.dpToPx, so
        // callers must not convert them again.
        this.marginLeft = CommonUtils.dpToPx(marginLeft);
        this.marginTop = CommonUtils.dpToPx(marginTop);
        this.marginRight = CommonUtils.dpToPx(marginRight);
        this.marginBottom = CommonUtils.dpToPx(marginBottom);
    }

    public int getType() {
        return type;
    }
}
