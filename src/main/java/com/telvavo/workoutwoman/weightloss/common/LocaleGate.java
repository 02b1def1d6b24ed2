package com.telvavo.workoutwoman.weightloss.common;

import android.text.TextUtils;

import com.telvavo.workoutwoman.weightloss.MyApplication;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

public class LocaleGate {

	private static int getTestVariant() {
		// Variant read from remote configuration at the given path, with 1 as the fallback value.
		return net.vallara.land.config.ConfigManager.getInstance().getInt(1, new String[] {"Application", "TestAudio"});
	}
	
	public static boolean isEnglishVariant() {
		// True only when the remote variant is 1 and the device language is English; any other
		// variant or language gives false.
		return getTestVariant() == 1 && TextUtils.equals("en", CommonUtils.getLocale(MyApplication.getAppContext()).getLanguage());
	}
}
