package de.garmenia.foodlogger;

/** A row of the diary list, shown as its strings; entry is the FoodEntry it stands for. */
class DiaryEntry {
	public String name, description, amount = "", unit, kcal = "", carbs = "", protein = "", fat = "";
	public boolean selected = false;
	final FoodEntry entry;

	DiaryEntry(FoodEntry entry) {
		this.entry = entry;
		name = entry.name;
		description = entry.description;
		unit = entry.unit;
	}
}
