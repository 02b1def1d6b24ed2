/*
 * Builds a static lookup from sound keys to raw audio resource ids for the English voice variant.
 * The table is filled once, when the class is first initialized, and only if
 * LocaleGate.isEnglishVariant() is true at that moment; otherwise it stays empty. A later change
 * of locale or config neither refills nor clears it.
 */
package com.telvavo.workoutwoman.weightloss.common;

import com.telvavo.workoutwoman.weightloss.R;

import java.util.HashMap;
import java.util.Map;

public class SoundResources {
	
	/**
	 * Callers look sounds up by key; a missing key, which is every key when the gate was false,
	 * gives null from get, so the caller has to handle that null.
	 */
	public static final Map<String, Integer> soundResources = new HashMap<>();
	
	static {
		// Runs during static initialization, so the config manager and the app context are both
		// read the first time any code touches this class.
		if (LocaleGate.isEnglishVariant()) {
			soundResources.put("sound_first_exe",R.raw.sound_the_first_exercise_female);
			soundResources.put("sound_last_exe",R.raw.sound_the_last_exercise_female);
			soundResources.put("sound_3", R.raw.sound_female_3);
			soundResources.put("sound_2", R.raw.sound_female_2);
			soundResources.put("sound_1", R.raw.sound_female_1);
			soundResources.put("sound_go", R.raw.sound_female_go);
			soundResources.put("sound_8r", R.raw.sound_female_8r);
			soundResources.put("sound_10r", R.raw.sound_female_10r);
			soundResources.put("sound_12r", R.raw.sound_female_12r);
			soundResources.put("sound_14r", R.raw.sound_female_14r);
			soundResources.put("sound_16r", R.raw.sound_female_16r);
			soundResources.put("sound_20r", R.raw.sound_female_20r);
			soundResources.put("sound_20s", R.raw.sound_female_20s);
			soundResources.put("sound_24r", R.raw.sound_female_24r);
			soundResources.put("sound_25r", R.raw.sound_female_25r);
			soundResources.put("sound_25s", R.raw.sound_female_25s);
			soundResources.put("sound_30s", R.raw.sound_female_30s);
			soundResources.put("sound_35s", R.raw.sound_female_35s);
			soundResources.put("sound_36s", R.raw.sound_female_36s);
			soundResources.put("sound_40r", R.raw.sound_female_40r);
			soundResources.put("sound_40s", R.raw.sound_female_40s);
			soundResources.put("sound_45r", R.raw.sound_female_45r);
			soundResources.put("sound_45s", R.raw.sound_female_45s);
			soundResources.put("sound_46s", R.raw.sound_female_46s);
			soundResources.put("sound_50s", R.raw.sound_female_50s);
			soundResources.put("sound_keep_go", R.raw.sound_keep_going_female);
			soundResources.put("sound_do_more", R.raw.sound_do_more_female);
			soundResources.put("sound_success", R.raw.sound_successful_female);
			soundResources.put("sound_five_more_s", R.raw.sound_five_more_s_female);
			soundResources.put("sound_three_left", R.raw.sound_three_left_female);
			soundResources.put("sound_rest", R.raw.sound_break_female);
			soundResources.put("sound_bravo", R.raw.sound_bravo_female);
		}
	}
}
