/*
 * Reports whether a non-consumable product name is stored in preferences: any stored name counts
 * as purchased, while the "none" default means no purchase.
 */
package com.telvavo.workoutwoman.weightloss.purchase;

import android.text.TextUtils;

import net.vallara.land.preference.PreferenceHelper;

public class AdPolicy {
    public static boolean hasPurchasedProduct() {

        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        return !TextUtils.equals("none", preferenceHelper.getString("non_consumable_product_name", "none"));
    }
}
