package de.garmenia.foodlogger;

import java.util.ArrayList;

/** A time slot of the diary day: its entries and its totals as shown (kcal, KH, EW, Fett). */
class DiaryGroup {
	private String name;
	private ArrayList<DiaryEntry> children = new ArrayList<DiaryEntry>();
	public String kcal = "0", carbs = "0", protein = "0", fat = "0";
	public boolean hasActivity = false;

	DiaryGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ArrayList<DiaryEntry> getChildren() {
		return children;
	}

	/** Takes kcal, carbs, protein and fat from the slot's sums (indexes 0, 2, 3, 4). */
	void setTotals(float[] sums) {
		kcal = NutritionPrefs.formatFloat(sums[0], 0);
		carbs = NutritionPrefs.formatFloat(sums[2], 1);
		protein = NutritionPrefs.formatFloat(sums[3], 1);
		fat = NutritionPrefs.formatFloat(sums[4], 1);
	}
}
