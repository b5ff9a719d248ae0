/*
 * Carries one food or diary item as public String fields: numeric values are kept as text and
 * default to "0", and text values default to "". Callers read and write the fields directly. The
 * no-argument constructor leaves every default in place, while the long constructor copies its
 * parameters into the diary subset of fields. Fields with no matching parameter, such as source,
 * note, servingSize or biotin, keep their defaults in either case.
 */
package de.garmenia.foodlogger;

public class FoodEntry
{
	/**
	 * Leaves every field at its declared initializer, so both flags are false and numeric fields
	 * read "0".
	 */
	public FoodEntry(){}
 
	/**
	 * Every parameter is a String and is assigned by position, in the order DiaryFetcher parses a
	 * diaryelement, so swapped arguments still compile.
	 */
	public FoodEntry(String id2, String date2, String type2,
			String itemId2, String name2, String description2,
			String amount2, String unit2, String baseAmount2,
			String aggregateState2, String energyKj2, String kcal2,
			String carbs2, String sugar2, String protein2,
			String fat2, String fiber2, String water2,
			String alcohol2, String cholesterol2,
			String vitaminA2, String vitaminB1_2, String vitaminB2_2,
			String vitaminB6_2, String vitaminB12_2, String vitaminC2, String vitaminD_2,
			String vitaminE_2, String iron2, String calcium2, String magnesium2,
			String sodium2, String zinc2, String copper2, String sulfur2,
			String manganese2, String chlorine2, String fluorine2, String potassium2,
			String phosphorus2, String iodine2, String salt2, String activityName2,
			String activityId2, String activityDuration2, String activityKj2,
			String kcalPerUnit2, String totalGrams2)
	{		
		// brand and barcode are not parameters and are reset to "" here. Both flags start false.
		isCustom = false;
		isLocked = false;
		// Field initializers run before this body, so each assignment below replaces a default,
		// and a null argument would overwrite it with null.
		name = name2;
		brand = "";
		barcode = "";
		id = id2;
		date = date2;
		type = type2;
		itemId = itemId2;
		unit = unit2;
		description = description2;
		amount = amount2;
		baseAmount = baseAmount2;
		aggregateState = aggregateState2;
		kcal = kcal2;
		carbs = carbs2;
		protein = protein2;
		fat = fat2;
		fiber = fiber2;
		sugar = sugar2;
		salt = salt2;
		sodium = sodium2;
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
		magnesium = magnesium2;
		phosphorus = phosphorus2;
		zinc = zinc2;
		copper = copper2;
		manganese = manganese2;
		sulfur = sulfur2;
		iodine = iodine2;
		chlorine = chlorine2;
		fluorine = fluorine2;
		alcohol = alcohol2;
		water = water2;
		activityName = activityName2;
		iron = iron2;
		activityId = activityId2;
		vitaminC = vitaminC2;
		energyKj = energyKj2;
		activityDuration = activityDuration2;
		activityKj = activityKj2;
		kcalPerUnit = kcalPerUnit2;
		// totalGrams comes from the last parameter; nothing in this constructor checks or converts
		// any value.
		totalGrams = totalGrams2;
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
	/**
	 * Numeric fields are Strings, so arithmetic needs parsing first; the "0" default gives a
	 * parseable zero rather than empty text.
	 */
	public String kcal = "0";
	/**
	 * portion, carbsUnit, servingLabel and note have no constructor parameter, so they change only
	 * when a caller assigns them.
	 */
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
	/**
	 * servingSize defaults to "0" and, like niacin, folate, selenium and caffeine, is not touched
	 * by the constructor.
	 */
	public String servingSize = "0";
	// Diary entry: uid in id, epoch seconds, type "10" = activity, nutrients per baseAmount
	public String date = "";
	public String type = "";
	public String itemId = "";
	/**
	 * amount and baseAmount both start at "0", so an entry built with the no-argument constructor
	 * has a zero quantity until assigned.
	 */
	public String amount = "0";
	public String baseAmount = "0";
	public String aggregateState = "";
	public String sulfur = "0";
	public String chlorine = "0";
	public String fluorine = "0";
	public String activityName = "";
	public String activityId = "";
	/**
	 * activityDuration and activityKj stay "0" on any entry built without the long constructor.
	 */
	public String activityDuration = "0";
	public String activityKj = "0";
	// Set by DiaryFetcher.normalizeEntry: kcal per unit of amount, and baseAmount when above 0
	public String kcalPerUnit = "0";
	public String totalGrams = "0";
	/**
	 * pantothenicAcid and biotin have no constructor parameter and keep "0" unless assigned
	 * directly.
	 */
	public String pantothenicAcid = "0";
	public String biotin = "0";
}
