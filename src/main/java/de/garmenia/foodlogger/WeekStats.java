package de.garmenia.foodlogger;

/**
 * One day of the weekly report: the sums of its diary entries (units as in FoodEntry), the activity
 * kcal, the daily need (kcalTarget) and the energy density (kcalPerGram); timestamp in seconds.
 */
public class WeekStats {
	boolean hasActivity;
	long timestamp;
	float kcal, carbs, sugar, protein, fat, fiber, saturatedFat, sodium, potassium, calcium, iron, magnesium, zinc,
			copper, manganese, phosphorus, iodine, selenium, sulfur, chlorine, fluorine, salt, water, cholesterol,
			alcohol, vitaminA, vitaminB1, vitaminB2, vitaminB6, vitaminB12, vitaminC, vitaminD, vitaminE, niacin,
			folate, pantothenicAcid, biotin, activityKcal, totalGrams, kcalPerGram, kcalTarget;
}
