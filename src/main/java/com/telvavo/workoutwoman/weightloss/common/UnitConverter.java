/*
 * Converts body measurements between the stored metric form and the units the user sees, and
 * drives the pickers that edit them. Save methods take a value plus an imperial flag and turn it
 * into millimetres or grams before writing to AppPrefs or the daily weight table. Load methods
 * read the stored value and the AppPrefs imperial flag and return a Height or Weight in display
 * units. Picker methods seed a two-part dialog from such a value and hand the listener a new
 * Height or Weight in those same units, ready for the save methods.
 */
package com.telvavo.workoutwoman.weightloss.common;

import android.content.Context;

import com.telvavo.workoutwoman.weightloss.MyApplication;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.view.HeightPickerDialog;
import com.telvavo.workoutwoman.weightloss.view.NumberPickerDialog;

import java.util.Date;

// Heights are stored in millimetres and weights in grams; imperial values are converted on the way in and out.
public class UnitConverter {
	
	/**
	 * Rounds to the nearest millimetre, so 70 in gives 1778 mm; mmToInch reverses it, and 1778 /
	 * 25.4 rounds back to 70.
	 */
	public static int inchToMm(int inches) {
		return Math.round(inches * 25.4f);
	}
	
	public static int mmToInch(int mms) {
		return Math.round(mms * 1f / 25.4f);
	}
	
	/**
	 * Rounds to whole grams, so 150 lb gives 68039 g; gramToLb returns the unrounded float, and
	 * 68039 g gives about 150.0 lb.
	 */
	public static int lbToGram(float lbs) {
		return Math.round(lbs * 453.59238f);
	}
	
	public static float gramToLb(int grams) {
		return grams / 453.59238f;
	}
	
	private static String formatString(int resId, Object... args) {
		return MyApplication.getAppContext().getString(resId, args);
	}
	
	private static String getString(int resId) {
		return MyApplication.getAppContext().getString(resId);
	}
	
	/**
	 * A metric value is taken as millimetres and stored unchanged; an imperial value is total
	 * inches.
	 */
	public static void saveHeight(int value, boolean isImperial) {
		AppPrefs.setHeight(isImperial ? inchToMm(value) : value);
	}
	
	/**
	 * The unit follows the current AppPrefs flag, not the flag in force when the height was saved,
	 * so a stored 1778 mm reads back as 70 in or as 1778 mm.
	 */
	public static Height loadHeight() {
		int mm = AppPrefs.getHeight();
		boolean isImperial = AppPrefs.isImperial();
		return new Height(isImperial ? mmToInch(mm) : mm, isImperial);
	}
	
	public static void saveHeight(Height height) {
		saveHeight(height.getValue(), height.isImperial());
	}
	
	public interface HeightPickListener {
		void onHeightPicked(Height height);
	}
	
	/**
	 * Imperial heights are split from total inches into feet and inches, and metric heights are
	 * shown as whole centimetres; each callback rebuilds the value in the same units that Height
	 * holds.
	 */
	public static void showHeightPicker(Context context, Height height, String title, final HeightPickListener listener) {
		if (height.isImperial()) {
			HeightPickerDialog dialog = new HeightPickerDialog(context, new HeightPickerDialog.OnFeetInchPickedListener() {
				@Override
				public void onFeetInchPicked(int feet, int inches) {
					// Feet and inches become total inches: 5 ft 6 in gives 66.
					listener.onHeightPicked(new Height(feet * 12 + inches, true));
				}
			}, 3, 8, 0, 11);
			dialog.show();
			dialog.setFirstValue(height.getValue() / 12);
			dialog.setSecondValue(height.getValue() % 12);
			dialog.setFirstUnit(getString(R.string.ft_unit));
			dialog.setSecondUnit(getString(R.string.inch_unit));
			dialog.setTitle(title);
		} else {
			NumberPickerDialog dialog = new NumberPickerDialog(context, new NumberPickerDialog.OnNumberSelectedListener() {
				@Override
				public void onValueSelected(int heightCm) {
					// Centimetres go back to millimetres, so 165 cm gives 1650 mm; a seed of 1655
					// mm shows as 165, losing the last millimetres.
					listener.onHeightPicked(new Height(heightCm * 10, false));
				}
			}, 100, 250);
			dialog.show();
			dialog.setValue(height.getValue() / 10);
			dialog.setUnit(getString(R.string.cm_unit));
			dialog.setTitle(title);
		}
	}
	
	/**
	 * A metric weight is taken as grams; the cast drops any fraction, and the entry for today's
	 * date is replaced rather than added.
	 */
	public static void saveWeight(float weight, boolean isImperial) {
		float grams = isImperial ? lbToGram(weight) : weight;
		TrainingDbManager.getInstance().replaceDailyWeight(new Date(), (int) grams);
	}
	
	public static void saveTargetWeight(float weight, boolean isImperial) {
		float grams = isImperial ? lbToGram(weight) : weight;
		AppPrefs.setIdealWeight((int) grams);
	}
	
	/**
	 * The unit follows the current AppPrefs flag, so a stored 68039 g reads back as about 150.0 lb
	 * or as 68039 g.
	 */
	public static Weight loadWeight() {
		float grams = TrainingDbManager.getInstance().getLatestDailyWeight();
		boolean isImperial = AppPrefs.isImperial();
		float value = isImperial ? gramToLb((int) grams) : grams;
		return new Weight(value, isImperial);
	}
	
	public static void saveWeight(Weight weight) {
		saveWeight(weight.getValue(), weight.isImperial());
	}
	
	public static Weight loadTargetWeight() {
		float grams = AppPrefs.getIdealWeight();
		boolean isImperial = AppPrefs.isImperial();
		float value = isImperial ? gramToLb((int) grams) : grams;
		return new Weight(value, isImperial);
	}
	
	public static void saveTargetWeight(Weight weight) {
		saveTargetWeight(weight.getValue(), weight.isImperial());
	}
	
	public interface WeightPickListener {
		void onWeightPicked(Weight weight);
	}
	
	public static void showWeightPicker(Context context, Weight weight, final WeightPickListener listener) {
		showWeightPicker(context, weight, getString(R.string.weight_dialog_title), listener);
	}
	
	public static void showWeightPicker(Context context, Weight weight, String title, final WeightPickListener listener) {
		if (weight.isImperial()) {
			HeightPickerDialog dialog = new HeightPickerDialog(context, new HeightPickerDialog.OnFeetInchPickedListener() {
				@Override
				public void onFeetInchPicked(int lbs, int point) {
					// Whole pounds plus tenths, so 150 and 5 give 150.5 lb.
					listener.onWeightPicked(new Weight(lbs + point / 10f, true));
				}
			}, 44, 661, 0, 9);
			dialog.show();
			// Splits the pounds passed in into whole pounds and tenths, e.g. 150.5 lb gives 150 and 5.
			dialog.setFirstValue(Math.round(weight.getValue() * 10) / 10);
			dialog.setSecondValue(Math.round(weight.getValue() * 10) % 10);
			dialog.setFirstUnit(getString(R.string.point_unit));
			dialog.setSecondUnit(getString(R.string.lbs_unit));
			dialog.setTitle(title);
		} else {
			HeightPickerDialog dialog = new HeightPickerDialog(context, new HeightPickerDialog.OnFeetInchPickedListener() {
				@Override
				public void onFeetInchPicked(int kg, int hg) {
					// Kilograms plus hundreds of grams give grams, so 62 and 3 give 62300 g.
					listener.onWeightPicked(new Weight(kg * 1000 + hg * 100, false));
				}
			}, 20, 300, 0, 9);
			dialog.show();
			// Seeded from grams: 62350 g shows as 62 and 3, and the remaining 50 g are dropped.
			dialog.setFirstValue((int) (weight.getValue() / 1000));
			dialog.setSecondValue((int) ((weight.getValue() % 1000) / 100));
			dialog.setFirstUnit(getString(R.string.point_unit));
			dialog.setSecondUnit(getString(R.string.kg_unit));
			dialog.setTitle(title);
		}
	}
	
	public static class Height {
		private int value;
		private boolean isImperial;
		
		public Height(int value, boolean isImperial) {
			this.value = value;
			this.isImperial = isImperial;
		}
		
		public static String unitName(boolean isImperial) {
			return getString(isImperial ? R.string.unit_ft : R.string.cm_unit);
		}
		
		public boolean isImperial() {
			return isImperial;
		}
		
		public int getValue() {
			return value;
		}
		
		public String format() {
			// Imperial splits total inches into feet and inches, 66 giving 5 and 6; metric passes
			// whole centimetres, 1655 mm giving 165.
			return isImperial ?
					formatString(R.string.ft_height_unit, value / 12, value % 12) :
					formatString(R.string.cm_height_unit, value / 10);
		}
	}
	
	public static class Weight {
		
		private float value;
		private boolean isImperial;
		
		public Weight(float value, boolean isImperial) {
			this.value = value;
			this.isImperial = isImperial;
		}
		
		public static String unitName(boolean isImperial) {
			return getString(isImperial ? R.string.lbs_unit : R.string.kg_unit);
		}
		
		public boolean isImperial() {
			return isImperial;
		}
		
		public float getValue() {
			return value;
		}
		
		public String format() {
			// Metric divides the grams as a float, so 62300 g is formatted as 62.3 kg; imperial
			// passes the pounds unchanged.
			return isImperial ?
					formatString(R.string.lbs_weight, value) :
					formatString(R.string.kg_weight, value / 1000);
		}
		
		public String getUnitText() {
			return getString(isImperial ? R.string.lbs_unit : R.string.kg_unit);
		}
		
		public String formatWithUnit() {
			return isImperial ?
					formatString(R.string.lbs_weight_unit, value) :
					formatString(R.string.kg_weight_unit, value / 1000);
		}
	}
}
