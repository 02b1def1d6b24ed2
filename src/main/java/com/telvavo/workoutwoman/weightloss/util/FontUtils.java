/*
 * Builds Typefaces from font family names stored in string resources, chosen through the FontFace
 * enum. createTypeface reads the enum's string resource from the application context and passes
 * that family name and the style to Typeface.create.
 */
package com.telvavo.workoutwoman.weightloss.util;

import android.content.Context;
import android.graphics.Typeface;

import com.telvavo.workoutwoman.weightloss.R;

import net.vallara.land.context.AppContextHolder;

public class FontUtils {
    public enum FontFace{
        ROBOTO_LIGHT(0,     R.string.roboto_light),
        ROBOTO_REGULAR(1,   R.string.roboto_regular),
        ROBOTO_MEDIUM(2,    R.string.roboto_medium),
        ROBOTO_THIN(3,      R.string.roboto_thin),
        ROBOTO_CONDENSED(4, R.string.roboto_condensed);

        private int value;
        private int resId;

        FontFace(int value, int resId) {
            this.value = value;
            this.resId = resId;
        }

        int getResId() {
            return resId;
        }

        static public FontFace fromValue(int value){
            for(FontFace ret : FontFace.values()){
                if(ret.getResId() == value){
                    return ret;
                }
            }
            return null;
        }
    }

    public static Typeface createTypeface(FontFace fontName, int fontStyle) {
        // A null face returns null, so callers must handle a missing Typeface.
        if(fontName == null) return null;
        int fontId = fontName.getResId();
        AppContextHolder holder = AppContextHolder.getInstance();
        Context context = holder.getContext();
        String fontFamily = context.getString(fontId);
        // fontStyle takes Typeface style constants such as Typeface.BOLD.
        return Typeface.create(fontFamily, fontStyle);
    }

}
