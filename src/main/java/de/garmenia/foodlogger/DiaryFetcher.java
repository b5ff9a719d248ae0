/*
 * Fetches a user's diary over an authenticated HTTP GET and turns the XML reply into FoodEntry
 * objects. fetchDiary appends the device time zone to the URL and calls the inherited
 * requestGetWithAuth. On status 200 it hands the inherited responseStream to DiaryParser, which
 * walks the pull-parser events, gathers field values per diaryelement, normalizes each entry and
 * appends it to the caller's list. Timeouts, malformed URLs, I/O and XML errors are recorded in
 * the inherited responseCode and responseMessage fields instead of being thrown. sendRequest makes
 * the same kind of request without reading the body.
 */
package de.garmenia.foodlogger;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DiaryFetcher extends HttpGetClient {
	
/**
 * Issues the authenticated GET only for its effect on the inherited connection fields; the
 * returned string is "" on every path, so the outcome can only be read from responseCode.
 */
public String sendRequest(String url, String username, String password, Context cx)
			throws IOException {
		
		String result = "";
		
		try {
						
			requestGetWithAuth(url, username, password, cx);
			
			if (responseCode==200) {
				result = "";
			} else {
				connection.disconnect();
				if (responseStream != null) responseStream.close();	
			}

		} catch (NullPointerException e) {
			// A NullPointerException during the request is only logged; result stays "" and the
			// response fields are not touched here.
			e.printStackTrace();		
		} finally {
			// Runs after success, a non-200 reply and a caught NullPointerException alike, so the
			// connection is released once the call ends; an IOException from close reaches the
			// caller, which is why the method declares it.
			connection.disconnect();
			if (responseStream != null) responseStream.close();	
		}
		return result;
	}
	
	/**
	 * Rebuilt as a new list at the start of every fetchDiary call; DiaryParser appends straight
	 * into it, so if parsing fails part-way the entries completed before the failure are still
	 * returned.
	 */
	private List<FoodEntry> diaryEntries;
	
	public List<FoodEntry> fetchDiary(String url, String username, String password, Context cx) throws IOException {
		
		diaryEntries = new ArrayList<FoodEntry>();
		
		try {
			
			// The device's default time-zone ID, for example Europe/Berlin, is sent as an extra
			// query parameter; because it is joined with '&', url must already contain a query
			// string.
			TimeZone tz = Calendar.getInstance().getTimeZone();
			url += "&timezone=" + tz.getID();
			requestGetWithAuth(url, username, password, cx);
			
			// parseStream fills and returns the very list it was given, so the assignment keeps
			// diaryEntries pointing at the list the parser wrote into.
			if (responseCode == 200) {
				DiaryParser dp = new DiaryParser();
				diaryEntries = dp.parseStream(responseStream, diaryEntries);
				} else {
				// A non-200 reply yields the empty list; the finally block still runs after this
				// return.
				connection.disconnect();
				if (responseStream != null) responseStream.close();
				return diaryEntries;
				}
			
		} catch (SocketTimeoutException e) {
			// Each failure maps to a code and message in the inherited fields: 1 timeout, 3
			// malformed URL, 4 other I/O, 5 XML. SocketTimeoutException and MalformedURLException
			// are subclasses of IOException, so they must be caught before it to get their own
			// codes.
			e.printStackTrace();
			responseCode = 1;
			responseMessage =  "SocketTimeoutException";
		} catch (MalformedURLException e) {
			e.printStackTrace();
			responseCode = 3;
			responseMessage =  "MalformedURLException";
		} catch (IOException e) {
			e.printStackTrace();
			responseCode = 4;
			responseMessage =  "IOException";
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			responseCode = 5;
			responseMessage =  "XMLPullParserException";
		} catch (NullPointerException e) {
			// Only logged; responseCode and responseMessage keep the values they had before the
			// exception.
			e.printStackTrace();
		} finally {
			connection.disconnect();
			if (responseStream != null) responseStream.close();
		}
		return diaryEntries;
	}
	
	/**
	 * Holds no state besides the null namespace and creates a fresh pull parser per parseStream
	 * call, so one instance can parse several streams in turn.
	 */
	public class DiaryParser {
		
		/**
		 * A null namespace makes require skip the namespace check, which fits input read with
		 * namespace processing turned off.
		 */
		private final String namespace = null;
		
		/**
		 * Reads the text of a simple element whose start tag is the current event and leaves the
		 * parser on that element's end tag, so the caller's next() moves past it. An empty element
		 * such as <kcal/> gives "" because next() returns END_TAG at once. The text is
		 * entity-decoded before return, and a child element after the text makes the final require
		 * throw XmlPullParserException.
		 */
		private String readText(XmlPullParser p, String tag) throws IOException, XmlPullParserException {
			String result = "";
			p.require(XmlPullParser.START_TAG, namespace, tag);
			if (p.next() == XmlPullParser.TEXT) {
				result = NutritionPrefs.decodeHtmlEntities(p.getText());
				p.nextTag();
			}
			p.require(XmlPullParser.END_TAG, namespace, tag);
			return result;
		}
	
		/**
		 * Single pass over the whole document: known field tags set pending values, other start
		 * tags are passed over so their children are still seen, and each closing diaryelement
		 * turns the pending values into one FoodEntry. Numeric defaults are "0" (portion "0.00")
		 * and text defaults "", so fields absent from an element reach FoodEntry with those
		 * values. Values read after the last closing diaryelement are dropped when the document
		 * ends.
		 */
		private List<FoodEntry> parseEntries(XmlPullParser xpp, List<FoodEntry> entries) throws IOException, XmlPullParserException {
			String diary_uid = "";
			String diary_date = "";
			String diary_type = "";
			String itemid = "";
			String name = "";
			String option = "";
			String amount = "0";
			String unit = "";
			String portion = "0.00";
			String aggregate_state = "";
			String kj = "0";
			String kcal = "0";
			String kh = "0";
			String sugar = "0";
			String protein = "0";
			String fat = "0";
			String df = "0";
			String water = "0";
			String alcohol = "0";
			String cholesterol = "0";
			String exerciseid = "";
			String exercisename = "";
			String exerciseduration = "0";
			String exercisekj = "0";
			String va = "0";
			String vb1 = "0";
			String vb2 = "0";
			String vb6 = "0";
			String vb12 = "0";
			String vc = "0";
			String vd = "0";
			String ve = "0";
			String eisen_mg = "0";
			String calcium_mg = "0";
			String magnesium_mg = "0";
			String natrium_mg = "0";
			String zink_mg = "0";
			String kupfer_mg = "0";
			String schwefel_mg = "0";
			String mangan_mg = "0";
			String chlor_mg = "0";
			String fluor_mg = "0";
			String kalium_mg = "0";
			String phosphor_mg = "0";
			String iod_mg = "0";
			String salt = "0";
	    
		    // Starts at the current event, which is START_DOCUMENT when called from parseStream;
		    // the switch ignores it.
		    int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName();
						// Tag names are matched exactly and case-sensitively; if a tag occurs
						// twice inside one diaryelement the later value wins, and both m_salt_gram
						// and m_salt_g end up in salt.
						if (tagName.equals("diary_uid")) {
							diary_uid = readText(xpp, tagName);
						} else if (tagName.equals("diary_date")) {
							diary_date = readText(xpp, tagName);
						} else if (tagName.equals("diary_type")) {
							diary_type = readText(xpp, tagName);
						} else if (tagName.equals("itemid")) {
							itemid = readText(xpp, tagName);
						} else if (tagName.equals("amount")) {
							amount = readText(xpp, tagName);
						} else if (tagName.equals("diary_serving_amount")) {
							// diary_serving_amount feeds portion (baseAmount).
							portion = readText(xpp, tagName);
						} else if (tagName.equals("amount_measuring_system")) {
							unit = readText(xpp, tagName);
						} else if (tagName.equals("aggregate_state")) {
							aggregate_state = readText(xpp, tagName);
						} else if (tagName.equals("kj")) {
							kj = readText(xpp, tagName);
						} else if (tagName.equals("kcal")){
							kcal = readText(xpp, tagName);
						} else if (tagName.equals("fat_gram")) {
							fat = readText(xpp, tagName);
						} else if (tagName.equals("kh_gram")) {
							kh = readText(xpp, tagName);
						} else if (tagName.equals("m_salt_gram")) {
							salt = readText(xpp, tagName);
						} else if (tagName.equals("cholesterol_mg")) {
							cholesterol = readText(xpp, tagName);
						} else if (tagName.equals("sugar_gram")) {
							sugar = readText(xpp, tagName);
						} else if (tagName.equals("protein_gram")) {
							protein = readText(xpp, tagName);
						} else if (tagName.equals("df_gram")) {
							df = readText(xpp, tagName);
						} else if (tagName.equals("water_gram")) {
							water = readText(xpp, tagName);
						} else if (tagName.equals("alcohol_gram")) {
							alcohol = readText(xpp, tagName);
						} else if (tagName.equals("cholesterol_mg")) {
							cholesterol = readText(xpp, tagName);
						} else if (tagName.equals("m_salt_g")) {
							salt = readText(xpp, tagName);
						} else if (tagName.equals("v_a_mg")) {
							va = readText(xpp, tagName);
						} else if (tagName.equals("v_b1_mg")) {
							vb1 = readText(xpp, tagName);
						} else if (tagName.equals("v_b2_mg")) {
							vb2 = readText(xpp, tagName);
						} else if (tagName.equals("v_b6_mg")) {
							vb6 = readText(xpp, tagName);
						} else if (tagName.equals("v_b12_mg")) {
							vb12 = readText(xpp, tagName);
						} else if (tagName.equals("v_c_mg")) {
							vc = readText(xpp, tagName);
						} else if (tagName.equals("v_d_mg")) {
							vd = readText(xpp, tagName);
						} else if (tagName.equals("v_e_mg")) {
							ve = readText(xpp, tagName);
						} else if (tagName.equals("m_eisen_mg")) {
							eisen_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_calcium_mg")) {
							calcium_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_magnesium_mg")) {
							magnesium_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_natrium_mg")) {
							natrium_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_zink_mg")) {
							zink_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_kupfer_mg")) {
							kupfer_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_schwefel_mg")) {
							schwefel_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_mangan_mg")) {
							mangan_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_chlor_mg")) {
							chlor_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_fluor_mg")) {
							fluor_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_kalium_mg")) {
							kalium_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_phosphor_mg")) {
							phosphor_mg = readText(xpp, tagName);
						} else if (tagName.equals("m_iod_mg")) {
							iod_mg = readText(xpp, tagName);
						} else if (tagName.equals("name")) {
							name = readText(xpp, tagName);
						} else if (tagName.equals("option")) {
							option = readText(xpp, tagName);
						} else if (tagName.equals("activityid")) {
							exerciseid = readText(xpp, tagName);
						} else if (tagName.equals("activityduration")) {
							exerciseduration = readText(xpp, tagName);
						} else if(tagName.equals("activityname")) {
							exercisename = readText(xpp, tagName);
						} else if (tagName.equals("activitykj")) {
							exercisekj = readText(xpp, tagName);
						}
						break;
					case XmlPullParser.END_TAG:
						String endTagName = xpp.getName();
						if (endTagName.equals("diaryelement")) {
							// Values are passed in the constructor's positional order; the two
							// trailing "0" arguments are the same for every entry.
							FoodEntry entry = new FoodEntry(diary_uid, diary_date, diary_type, itemid,
									name, option, amount, unit, portion, aggregate_state, kj,
									kcal, kh, sugar, protein, fat, df, water, alcohol, cholesterol,
									va, vb1, vb2, vb6, vb12, vc, vd, ve, eisen_mg, calcium_mg,
									magnesium_mg, natrium_mg, zink_mg, kupfer_mg, schwefel_mg,
									mangan_mg, chlor_mg, fluor_mg, kalium_mg, phosphor_mg, iod_mg,
									salt, exercisename, exerciseid, exerciseduration, exercisekj,"0","0");
							// Normalizing before adding means every entry in the list has had its
							// numeric strings rewritten by normalizeEntry.
							normalizeEntry(entry);
							entries.add(entry);
							// Reset to the same defaults as the declarations so that values from
							// one diaryelement never carry into the next.
							diary_uid = "";
							diary_date = "";
							diary_type = "";
							itemid = "";
							name = "";
							option = "";
							amount = "0";
							unit = "";
							portion = "0.00";
							aggregate_state = "";
							kj = "0";
							kcal = "0";
							kh = "0";
							sugar = "0";
							protein = "0";
							fat = "0";
							df = "0";
							water = "0";
							alcohol = "0";
							cholesterol = "0";
							va = "0";
							vb1 = "0";
							vb2 = "0";
							vb6 = "0";
							vb12 = "0";
							vc = "0";
							vd = "0";
							ve = "0";
							eisen_mg = "0";
							calcium_mg = "0";
							magnesium_mg = "0";
							natrium_mg = "0";
							zink_mg = "0";
							kupfer_mg = "0";
							schwefel_mg = "0";
							mangan_mg = "0";
							chlor_mg = "0";
							fluor_mg = "0";
							kalium_mg = "0";
							phosphor_mg = "0";
							iod_mg = "0";
							salt = "0";
							exerciseid = "";
							exercisename = "";
							exerciseduration = "0";
							exercisekj = "0";
						}
					// The END_TAG case falls through to here, and this case only breaks, so it
					// ends the same as an explicit break would.
					default:
						break;
					}
				// Advances one event; after a readText call this moves past the field's end tag.
				eventType = xpp.next();
				}
			return entries;
		}
		
		/**
		 * Namespace processing is off so tag names compare exactly as written, and a null encoding
		 * lets the parser work the encoding out from the stream. The given list is filled in place
		 * and returned.
		 */
		public List<FoodEntry> parseStream(BufferedInputStream s, List<FoodEntry> entries)
				throws IOException, XmlPullParserException {
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,	false);
			parser.setInput(s, null);
			return parseEntries(parser, entries);
		}
		/**
		 * Rewrites each numeric string field of the entry in place. Most fields become "0" when
		 * empty or not above zero, so "-3" and "0" both give "0", while "12" becomes "12.0".
		 * amount, sugar and vitaminB6 are reset only on negative values. After that, kcalPerUnit
		 * and totalGrams are derived from the cleaned values.
		 */
		public void normalizeEntry(FoodEntry e) {
			if (e.energyKj.equals("") || NutritionPrefs.parseFloatOrZero(e.energyKj)<=0) {
				e.energyKj = "0";
			} else {
				// Re-printing through Float.toString gives each value one spelling, for example
				// "250" and "250.00" both become "250.0".
				e.energyKj = Float.toString(NutritionPrefs.parseFloatOrZero(e.energyKj));
			}
			if (e.kcal.equals("") || NutritionPrefs.parseFloatOrZero(e.kcal)<=0) {
				e.kcal = "0";
			} else {
				e.kcal = Float.toString(NutritionPrefs.parseFloatOrZero(e.kcal));
			}
			// Only negatives reset here, so an amount of "0" takes the else branch and becomes
			// "0.0"; the kcalPerUnit step below still treats it as not positive.
			if (e.amount.equals("") || NutritionPrefs.parseFloatOrZero(e.amount)<0) {
				e.amount = "0";
			} else {
				e.amount = Float.toString(NutritionPrefs.parseFloatOrZero(e.amount));
			}
			if (e.carbs.equals("") || NutritionPrefs.parseFloatOrZero(e.carbs)<=0) {
				e.carbs = "0";
			} else {
				e.carbs = Float.toString(NutritionPrefs.parseFloatOrZero(e.carbs));
			}
			if (e.sugar.equals("") || NutritionPrefs.parseFloatOrZero(e.sugar)<0) {
				e.sugar = "0";
			} else {
				e.sugar = Float.toString(NutritionPrefs.parseFloatOrZero(e.sugar));
			}
			if (e.protein.equals("") || NutritionPrefs.parseFloatOrZero(e.protein)<=0) {
				e.protein = "0";
			} else {
				e.protein = Float.toString(NutritionPrefs.parseFloatOrZero(e.protein));
			}
			if (e.fat.equals("") || NutritionPrefs.parseFloatOrZero(e.fat)<=0) {
				e.fat = "0";
			} else {
				e.fat = Float.toString(NutritionPrefs.parseFloatOrZero(e.fat));
			}
			if (e.fiber.equals("") || NutritionPrefs.parseFloatOrZero(e.fiber)<=0) {
				e.fiber = "0";
			} else {
				e.fiber = Float.toString(NutritionPrefs.parseFloatOrZero(e.fiber));
			}
			if (e.water.equals("") || NutritionPrefs.parseFloatOrZero(e.water)<=0) {
				e.water = "0";
			} else {
				e.water = Float.toString(NutritionPrefs.parseFloatOrZero(e.water));
			}
			if (e.alcohol.equals("") || NutritionPrefs.parseFloatOrZero(e.alcohol)<=0) {
				e.alcohol = "0";
			} else {
				e.alcohol = Float.toString(NutritionPrefs.parseFloatOrZero(e.alcohol));
			}
			if (e.cholesterol.equals("") || NutritionPrefs.parseFloatOrZero(e.cholesterol)<=0) {
				e.cholesterol = "0";
			} else {
				e.cholesterol = Float.toString(NutritionPrefs.parseFloatOrZero(e.cholesterol));
			}
			if (e.vitaminA.equals("") || NutritionPrefs.parseFloatOrZero(e.vitaminA)<=0) {
				e.vitaminA = "0";
			} else {
				e.vitaminA = Float.toString(NutritionPrefs.parseFloatOrZero(e.vitaminA));
			}
			if (e.vitaminB1.equals("") || NutritionPrefs.parseFloatOrZero(e.vitaminB1)<=0) {
				e.vitaminB1 = "0";
			} else {
				e.vitaminB1 = Float.toString(NutritionPrefs.parseFloatOrZero(e.vitaminB1));
			}
			if (e.vitaminB2.equals("") || NutritionPrefs.parseFloatOrZero(e.vitaminB2)<=0) {
				e.vitaminB2 = "0";
			} else {
				e.vitaminB2 = Float.toString(NutritionPrefs.parseFloatOrZero(e.vitaminB2));
			}
			if (e.vitaminB6.equals("") || NutritionPrefs.parseFloatOrZero(e.vitaminB6)<0) {
				e.vitaminB6 = "0";
			} else {
				e.vitaminB6 = Float.toString(NutritionPrefs.parseFloatOrZero(e.vitaminB6));
			}
			if (e.vitaminB12.equals("") || NutritionPrefs.parseFloatOrZero(e.vitaminB12)<=0) {
				e.vitaminB12 = "0";
			} else {
				e.vitaminB12 = Float.toString(NutritionPrefs.parseFloatOrZero(e.vitaminB12));
			}
			if (e.vitaminC.equals("") || NutritionPrefs.parseFloatOrZero(e.vitaminC)<=0) {
				e.vitaminC = "0";
			} else {
				e.vitaminC = Float.toString(NutritionPrefs.parseFloatOrZero(e.vitaminC));
			}
			if (e.vitaminD.equals("") || NutritionPrefs.parseFloatOrZero(e.vitaminD)<=0) {
				e.vitaminD = "0";
			} else {
				e.vitaminD = Float.toString(NutritionPrefs.parseFloatOrZero(e.vitaminD));
			}
			if (e.vitaminE.equals("") || NutritionPrefs.parseFloatOrZero(e.vitaminE)<=0) {
				e.vitaminE = "0";
			} else {
				e.vitaminE = Float.toString(NutritionPrefs.parseFloatOrZero(e.vitaminE));
			}
			if (e.iron.equals("") || NutritionPrefs.parseFloatOrZero(e.iron)<=0) {
				e.iron = "0";
			} else {
				e.iron = Float.toString(NutritionPrefs.parseFloatOrZero(e.iron));
			}
			if (e.calcium.equals("") || NutritionPrefs.parseFloatOrZero(e.calcium)<=0) {
				e.calcium = "0";
			} else {
				e.calcium = Float.toString(NutritionPrefs.parseFloatOrZero(e.calcium));
			}
			if (e.magnesium.equals("") || NutritionPrefs.parseFloatOrZero(e.magnesium)<=0) {
				e.magnesium = "0";
			} else {
				e.magnesium = Float.toString(NutritionPrefs.parseFloatOrZero(e.magnesium));
			}
			if (e.sodium.equals("") || NutritionPrefs.parseFloatOrZero(e.sodium)<=0) {
				e.sodium = "0";
			} else {
				e.sodium = Float.toString(NutritionPrefs.parseFloatOrZero(e.sodium));
			}
			if (e.zinc.equals("") || NutritionPrefs.parseFloatOrZero(e.zinc)<=0) {
				e.zinc = "0";
			} else {
				e.zinc = Float.toString(NutritionPrefs.parseFloatOrZero(e.zinc));
			}
			if (e.copper.equals("") || NutritionPrefs.parseFloatOrZero(e.copper)<=0) {
				e.copper = "0";
			} else {
				e.copper = Float.toString(NutritionPrefs.parseFloatOrZero(e.copper));
			}
			if (e.sulfur.equals("") || NutritionPrefs.parseFloatOrZero(e.sulfur)<=0) {
				e.sulfur = "0";
			} else {
				e.sulfur = Float.toString(NutritionPrefs.parseFloatOrZero(e.sulfur));
			}
			if (e.manganese.equals("") || NutritionPrefs.parseFloatOrZero(e.manganese)<=0) {
				e.manganese = "0";
			} else {
				e.manganese = Float.toString(NutritionPrefs.parseFloatOrZero(e.manganese));
			}
			if (e.chlorine.equals("") || NutritionPrefs.parseFloatOrZero(e.chlorine)<=0) {
				e.chlorine = "0";
			} else {
				e.chlorine = Float.toString(NutritionPrefs.parseFloatOrZero(e.chlorine));
			}
			if (e.fluorine.equals("") || NutritionPrefs.parseFloatOrZero(e.fluorine)<=0) {
				e.fluorine = "0";
			} else {
				e.fluorine = Float.toString(NutritionPrefs.parseFloatOrZero(e.fluorine));
			}
			if (e.potassium.equals("") || NutritionPrefs.parseFloatOrZero(e.potassium)<=0) {
				e.potassium = "0";
			} else {
				e.potassium = Float.toString(NutritionPrefs.parseFloatOrZero(e.potassium));
			}
			if (e.phosphorus.equals("") || NutritionPrefs.parseFloatOrZero(e.phosphorus)<=0) {
				e.phosphorus = "0";
			} else {
				e.phosphorus = Float.toString(NutritionPrefs.parseFloatOrZero(e.phosphorus));
			}
			if (e.iodine.equals("") || NutritionPrefs.parseFloatOrZero(e.iodine)<=0) {
				e.iodine = "0";
			} else {
				e.iodine = Float.toString(NutritionPrefs.parseFloatOrZero(e.iodine));
			}
			if (e.salt.equals("") || NutritionPrefs.parseFloatOrZero(e.salt)<=0) {
				e.salt = "0";
			} else {
				e.salt = Float.toString(NutritionPrefs.parseFloatOrZero(e.salt));
			}
			// kcal per unit, based on the amount or else on the serving amount
			if (NutritionPrefs.parseFloatOrZero(e.amount)>0) {
				// Example: kcal "250.0" with amount "100.0" gives "2.5". Both guards keep the
				// divisor above zero. If neither amount nor baseAmount is positive,
				// kcalPerUnit keeps its earlier value. baseAmount is not normalized, so its
				// raw text is parsed here.
				e.kcalPerUnit = "" + NutritionPrefs.parseFloatOrZero(e.kcal)/NutritionPrefs.parseFloatOrZero(e.amount);
			} else if (NutritionPrefs.parseFloatOrZero(e.baseAmount)>0){
				e.kcalPerUnit = "" + NutritionPrefs.parseFloatOrZero(e.kcal)/NutritionPrefs.parseFloatOrZero(e.baseAmount);
			}
			// totalGrams takes baseAmount's raw text as it stands, for example "150" stays "150";
			// if baseAmount is not positive, totalGrams keeps its earlier value.
			if (NutritionPrefs.parseFloatOrZero(e.baseAmount)>0){
				e.totalGrams = e.baseAmount; 
			}
			
			
		} 
	}
}
