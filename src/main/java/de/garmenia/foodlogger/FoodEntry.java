package de.garmenia.foodlogger;

/**
 * A food item whose values are all strings. Nutrient fields default to "0" and text fields default
 * to "".
 */
public class FoodEntry
{
	/**
	 * Leaves every field at its declared default.
	 */
	public FoodEntry(){}
 
	/**
	 * Every parameter is a String and is assigned by position, so swapped arguments still compile.
	 * The parameter order also differs from the field order near the end: note, servingLabel,
	 * iron, vitaminC, energyKj, servingSize.
	 */
	public FoodEntry(String id2, String source2, String category2,
			String unit2, String description2, String imageUrl2,
			String kcal2, String portion2, String carbs2,
			String carbsUnit2, String protein2, String fat2,
			String fiber2, String sugar2, String salt2,
			String sodium2, String saturatedFat2, String cholesterol2,
			String potassium2, String calcium2,
			String vitaminA2, String vitaminB1_2, String vitaminB2_2,
			String vitaminB6_2, String vitaminB12_2, String vitaminD_2, String vitaminE_2,
			String niacin2, String folate2, String magnesium2, String phosphorus2,
			String zinc2, String copper2, String manganese2, String selenium2,
			String iodine2, String chromium2, String molybdenum2, String caffeine2,
			String alcohol2, String water2, String ash2, String note2,
			String servingLabel2, String iron2, String vitaminC2,
			String energyKj2, String servingSize2)
	{		
		// name, brand and barcode are not parameters and are reset to "" here. Both flags start
		// false.
		isCustom = false;
		isLocked = false;
		name = "";
		brand = "";
		barcode = "";
		id = id2;
		source = source2;
		category = category2;
		unit = unit2;
		description = description2;
		imageUrl = imageUrl2;
		kcal = kcal2;
		portion = portion2;
		carbs = carbs2;
		carbsUnit = carbsUnit2;
		protein = protein2;
		fat = fat2;
		fiber = fiber2;
		sugar = sugar2;
		salt = salt2;
		sodium = sodium2;
		saturatedFat = saturatedFat2;
		cholesterol = cholesterol2;
		potassium = potassium2;
		calcium = calcium2;
		vitaminA = vitaminA2;
		vitaminB1 = vitaminB1_2;
		vitaminB2 = vitaminB2_2;
		vitaminB6 = vitaminB6_2;
		vitaminB12 = vitaminB12_2;
		vitaminD = vitaminD_2;
		vitaminE = vitaminE_2;
		niacin = niacin2;
		folate = folate2;
		magnesium = magnesium2;
		phosphorus = phosphorus2;
		zinc = zinc2;
		copper = copper2;
		manganese = manganese2;
		selenium = selenium2;
		iodine = iodine2;
		chromium = chromium2;
		molybdenum = molybdenum2;
		caffeine = caffeine2;
		alcohol = alcohol2;
		water = water2;
		ash = ash2;
		note = note2;
		iron = iron2;
		servingLabel = servingLabel2;
		vitaminC = vitaminC2;
		energyKj = energyKj2;
		servingSize = servingSize2;
	}
 
	public boolean isCustom = false;
	public boolean isLocked = false;
	public String name = "";
	public String brand = "";
	public String barcode = "";
	public String id = "";
	public String source = "";
	public String category = "";
	public String unit = "";
	public String description = "";
	public String imageUrl = "";
	public String kcal = "0";
	public String portion = "";
	public String carbs = "0";
	public String carbsUnit = "";
	public String protein = "0";
	public String fat = "0";
	public String fiber = "0";
	public String sugar = "0";
	public String salt = "0";
	public String sodium = "0";
	public String saturatedFat = "0";
	public String cholesterol = "0";
	public String potassium = "0";
	public String calcium = "0";
	public String servingLabel = "";
	public String note = "";
	public String iron = "0";
	public String vitaminC = "0";
	public String vitaminA = "0";
	public String vitaminB1 = "0";
	public String vitaminB2 = "0";
	public String vitaminB6 = "0";
	public String vitaminB12 = "0";
	public String vitaminD = "0";
	public String vitaminE = "0";
	public String niacin = "0";
	public String folate = "0";
	public String magnesium = "0";
	public String phosphorus = "0";
	public String zinc = "0";
	public String copper = "0";
	public String manganese = "0";
	public String selenium = "0";
	public String iodine = "0";
	public String chromium = "0";
	public String molybdenum = "0";
	public String caffeine = "0";
	public String alcohol = "0";
	public String water = "0";
	public String ash = "0";
	public String energyKj = "0";
	public String servingSize = "0";
}
