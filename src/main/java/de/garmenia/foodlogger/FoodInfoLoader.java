/*
 * Fetches one food record over HTTP and turns its XML reply into a FoodInfo holding nutrient
 * values as strings, a list of servings and an optional thumbnail. load resets the shared info
 * field and calls the inherited requestGet. On a 200 reply it hands the response stream to
 * FoodXmlParser, which fills that same info field tag by tag, collects servings, fetches the
 * thumbnail through ImageDownloader unless noImages is set, and last normalizes the numeric
 * strings. Most failures end up in the inherited responseCode and responseMessage fields instead
 * of being thrown, and a finally block disconnects the connection on every path.
 */
package de.garmenia.foodlogger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// loads a food entry from the server and parses its xml answer into a FoodInfo
public class FoodInfoLoader extends HttpGetClient
 {
	/**
	 * Replaced at the start of each load call, so a loader instance only holds the result of its
	 * latest call; the parser writes into this field directly.
	 */
	public FoodInfo info; 
	
	/**
	 * One serving size as read from the XML; both values stay raw strings and are not passed
	 * through normalizeNumbers.
	 */
	public class Serving
	{
		String name = "";
		String weightGram = "0";
		private Serving(String name, String weightGram) {
			this.name = name;
			this.weightGram = weightGram;
		}
	}
	
	/**
	 * Every value is kept as a string: text fields start empty and numeric fields start at "0", so
	 * a tag missing from the reply leaves its default. carbohydrateGram starts empty, but
	 * normalizeNumbers turns an empty value into "0".
	 */
	public class FoodInfo
	{
		/**
		 * Stays null when noImages is set, thumbSrc is empty or the download or decode fails.
		 */
		Bitmap thumbnail; // the food thumbnail image
		/**
		 * Filled by parseServings in document order, one entry per closing serving tag.
		 */
		final List<Serving> servings = new ArrayList<Serving>();
		
		String id = "";
		String name = "";
		String thumbSrc = "";
		String option = "";
		String group = "";
		String imageDescription = "";
		String producer = "";
		String energyKj = "0";
		String energyKcal = "0";
		String amount = "0";
		String amountMeasuringSystem = "";
		String aggregateState = "";
		String proteinGram = "0";
		String fatGram = "0";
		String fatSaturatedGram = "0";
		String carbohydrateGram = "";
		String sugarGram = "0";
		String fiberGram = "0"; // = DF_gram (Dietary fiber)
		String waterGram = "0";
		String alcoholGram = "0";
		String cholesterolMg = "0";
		String vitaminAMg = "0";
		String vitaminB1Mg = "0";
		String vitaminB2Mg = "0";
		String vitaminB6Mg = "0";
		String vitaminB12Mg = "0";
		String vitaminCMg = "0";
		String vitaminDMg = "0";
		String vitaminEMg = "0";
		String ironMg = "0";
		String calciumMg = "0";
		String magnesiumMg = "0";
		String sodiumMg = "0";
		String zincMg = "0";
		String copperMg = "0";
		String sulfurMg = "0";
		String manganeseMg = "0";
		String chlorideMg = "0";
		String fluorideMg = "0";
		String potassiumMg = "0";
		String phosphorusMg = "0";
		String iodineMg = "0";
		String saltGram = "0";
		String kcalPerAmount = "0"; // kcal divided by amount, empty if amount is not positive
		/**
		 * Read from the tag named marketfordeletion and left as text.
		 */
		String markedForDeletion = "";
	}
	
	/**
	 * Returns a FoodInfo in every handled case: the defaults on a non-200 reply, a fully parsed
	 * one on success, or whatever fields were written before an exception.
	 */
	public FoodInfo load(String url, boolean noImages, Context context) throws IOException
	{
		info = new FoodInfo();
		
		// SocketTimeoutException and MalformedURLException are subclasses of IOException, so their
		// handlers must come before the IOException one to be reached. The handlers leave
		// responseCode at 1, 3, 4 or 5 with a matching message, while a NullPointerException only
		// prints its trace and keeps the code requestGet set.
		try
		{
			requestGet(url, context);
			// The finally block below still runs after this return, so the connection is
			// disconnected and the stream closed again.
			if(responseCode != 200){connection.disconnect(); if(responseStream != null) responseStream.close(); return info;}
			FoodXmlParser foodXmlParser = new FoodXmlParser();
			// parse needs a BufferedInputStream, and it fills and returns the same object held in
			// info.
			info = foodXmlParser.parse(responseStream, noImages, info);
		}
		catch (SocketTimeoutException e) {e.printStackTrace(); responseCode = 1;/*connection timeout*/ responseMessage = "SocketTimeoutException";}
		catch (MalformedURLException e) {e.printStackTrace(); responseCode = 3;/*the http address has wrong format*/ responseMessage = "MalformedURLException";}
		catch (IOException e) {e.printStackTrace(); responseCode = 4;/*some error when reading or writing something*/ responseMessage = "IOException";}
		catch (XmlPullParserException e) {e.printStackTrace(); responseCode = 5;/*the xml could not be parsed*/ responseMessage = "XMLPullParserException";}
		catch (NullPointerException e) {e.printStackTrace();}
		finally
		{
			// A close failure in the next line is outside every catch clause, and it is the only
			// IOException that leaves load, which is why load declares it.
			connection.disconnect();
			if(responseStream != null)responseStream.close();
		}
		
		return info; // fill that with what we parsed
	}
	
	/**
	 * Inner class, so its methods read and write the enclosing loader's info field.
	 */
	public class FoodXmlParser
	{
		/**
		 * Builds a fresh pull parser for each call and moves it to the root start tag before the
		 * element walk begins.
		 */
		public FoodInfo parse (BufferedInputStream in, boolean noImages, FoodInfo info) throws IOException, XmlPullParserException
		{
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			// With namespace processing off, getName returns the raw tag including any prefix, so
			// "x:kcal" would not match "kcal".
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding makes the parser detect it from the stream and its XML declaration.
			parser.setInput(in, null);

			// Skips whitespace to the first tag and throws XmlPullParserException if the first
			// content is anything else.
			parser.nextTag();
			return parseFood(parser, noImages, info);
		}

		/**
		 * Writes into FoodInfoLoader.this.info instead of the info parameter; load passes that
		 * same object, so both name one FoodInfo.
		 */
		private FoodInfo parseFood (XmlPullParser parser, boolean noImages, FoodInfo info) throws IOException, XmlPullParserException
		{
            int eventType = parser.getEventType();
            
            // Visits every event at every depth, so a tag is matched by name alone, whatever its
            // parent. An unknown element is simply entered and its children checked, and a tag
            // that appears twice keeps its last value.
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT: System.out.println("Start document"); break;
                    case XmlPullParser.START_TAG:
                        // Each matching branch calls readText, which consumes the element up to
                        // its end tag, so the end tag is never seen by this switch.
                        String name = parser.getName();
                        if (name.equals("id")) FoodInfoLoader.this.info.id = readText(parser, name);
                        else if (name.equals("option")) FoodInfoLoader.this.info.option = readText(parser, name);
                        else if (name.equals("thumbsrc")) FoodInfoLoader.this.info.thumbSrc = readText(parser, name);
                        else if (name.equals("group")) FoodInfoLoader.this.info.group = readText(parser, name);
                        else if (name.equals("imagedescription")) FoodInfoLoader.this.info.imageDescription = readText(parser, name);
                        else if (name.equals("name")) FoodInfoLoader.this.info.name = readText(parser, name);
                        else if (name.equals("producer")) FoodInfoLoader.this.info.producer = readText(parser, name);
                        else if (name.equals("kj")) FoodInfoLoader.this.info.energyKj = readText(parser, name);
                        else if (name.equals("kcal")) FoodInfoLoader.this.info.energyKcal = readText(parser, name);
                        else if (name.equals("fat_gram")) FoodInfoLoader.this.info.fatGram = readText(parser, name);
                        else if (name.equals("fat_sat_gram")) FoodInfoLoader.this.info.fatSaturatedGram = readText(parser, name);
                        else if (name.equals("sugar_gram")) FoodInfoLoader.this.info.sugarGram = readText(parser, name);
                        else if (name.equals("kh_gram")) FoodInfoLoader.this.info.carbohydrateGram = readText(parser, name);
                        else if (name.equals("protein_gram")) FoodInfoLoader.this.info.proteinGram = readText(parser, name);
                        else if (name.equals("df_gram")) FoodInfoLoader.this.info.fiberGram = readText(parser, name);// (Dietary fiber)
                        else if (name.equals("water_gram")) FoodInfoLoader.this.info.waterGram = readText(parser, name);
                        else if (name.equals("alcohol_gram")) FoodInfoLoader.this.info.alcoholGram = readText(parser, name);
                        else if (name.equals("aggregate_state")) FoodInfoLoader.this.info.aggregateState = readText(parser, name);
                        else if (name.equals("amount")) FoodInfoLoader.this.info.amount = readText(parser, name);
                        else if (name.equals("amount_measuring_system")) FoodInfoLoader.this.info.amountMeasuringSystem = readText(parser, name);
                        else if (name.equals("marketfordeletion")) FoodInfoLoader.this.info.markedForDeletion = readText(parser, name);
                        else if (name.equals("water_gram")) FoodInfoLoader.this.info.waterGram = readText(parser, name);
                        else if (name.equals("v_a_mg")) FoodInfoLoader.this.info.vitaminAMg = readText(parser, name);
                        else if (name.equals("v_b1_mg")) FoodInfoLoader.this.info.vitaminB1Mg = readText(parser, name);
                        else if (name.equals("v_b2_mg")) FoodInfoLoader.this.info.vitaminB2Mg = readText(parser, name);
                        else if (name.equals("v_b6_mg")) FoodInfoLoader.this.info.vitaminB6Mg = readText(parser, name);
                        else if (name.equals("v_b12_mg")) FoodInfoLoader.this.info.vitaminB12Mg = readText(parser, name);
                        else if (name.equals("v_c_mg")) FoodInfoLoader.this.info.vitaminCMg = readText(parser, name);
                        else if (name.equals("v_d_mg")) FoodInfoLoader.this.info.vitaminDMg = readText(parser, name);
                        else if (name.equals("v_e_mg")) FoodInfoLoader.this.info.vitaminEMg = readText(parser, name);
                        else if (name.equals("m_eisen_mg")) FoodInfoLoader.this.info.ironMg = readText(parser, name);
                        else if (name.equals("m_calcium_mg")) FoodInfoLoader.this.info.calciumMg = readText(parser, name);
                        else if (name.equals("m_magnesium_mg")) FoodInfoLoader.this.info.magnesiumMg = readText(parser, name);
                        else if (name.equals("m_natrium_mg")) FoodInfoLoader.this.info.sodiumMg = readText(parser, name);
                        else if (name.equals("m_zink_mg")) FoodInfoLoader.this.info.zincMg = readText(parser, name);
                        else if (name.equals("m_kupfer_mg")) FoodInfoLoader.this.info.copperMg = readText(parser, name);
                        else if (name.equals("m_schwefel_mg")) FoodInfoLoader.this.info.sulfurMg = readText(parser, name);
                        else if (name.equals("m_mangan_mg")) FoodInfoLoader.this.info.manganeseMg = readText(parser, name);
                        else if (name.equals("m_chlor_mg")) FoodInfoLoader.this.info.chlorideMg = readText(parser, name);
                        else if (name.equals("m_fluor_mg")) FoodInfoLoader.this.info.fluorideMg = readText(parser, name);
                        else if (name.equals("m_kalium_mg")) FoodInfoLoader.this.info.potassiumMg = readText(parser, name);
                        else if (name.equals("m_phosphor_mg")) FoodInfoLoader.this.info.phosphorusMg = readText(parser, name);
                        else if (name.equals("m_salt_g")) FoodInfoLoader.this.info.saltGram = readText(parser, name);
                        else if (name.equals("m_iod_mg")) FoodInfoLoader.this.info.iodineMg = readText(parser, name);
                        else if (name.equals("cholesterol_mg")) FoodInfoLoader.this.info.cholesterolMg = readText(parser, name);
                        else if (name.equals("servings"))
                        	parseServings(parser, FoodInfoLoader.this.info);
                        // After parseServings the parser sits on the closing servings tag, so the
                        // name tags nested in servings never reach the food-name branch above.
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (name.equals("item")) ;
                        break;
                }
                // Moves past the end tag that readText or parseServings left the parser on.
                eventType = parser.next();
            }
            // The image is fetched only after the whole document is read, so thumbSrc holds its
            // final value; with noImages set no second network request is made.
            if(!noImages)
            {
            	ImageDownloader imageDownloader = new ImageDownloader();
				if(!FoodInfoLoader.this.info.thumbSrc.equals("")) FoodInfoLoader.this.info.thumbnail = imageDownloader.downloadBitmap(FoodInfoLoader.this.info.thumbSrc);
			}
            
            // Runs after the image step and before returning, so both parsed values and untouched
            // defaults go through the same rules.
            normalizeNumbers();
            
            return FoodInfoLoader.this.info;
        }
		
		/**
		 * Entered on the opening servings tag and returns on its closing tag, leaving the parser
		 * there for the caller's next() call.
		 */
		public void parseServings(XmlPullParser parser, FoodInfo info) throws IOException, XmlPullParserException
		{
			// Not reset between servings, so a serving without its own weight_gram takes the
			// previous serving's weight, and a first serving without one gets "".
			String weightGram = "", name = "";
			// The opening servings tag matches neither branch below, so the first pass through the
			// switch does nothing.
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT: System.out.println("Start document"); break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if (tagName.equals("name")) name = readText(parser, tagName);
					else if (tagName.equals("weight_gram")) weightGram = readText(parser, tagName);
					break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					// An empty servings element returns here at once and adds nothing.
					if (tagName.equals("servings")) return;
					// Example: a serving element containing the name "cup" and the weight_gram
					// "240" adds Serving("cup", "240") when its closing tag is reached.
					if (tagName.equals("serving"))
					{
						Serving serving = new Serving(name, weightGram);
						info.servings.add(serving);
					}
					break;
				}
				eventType = parser.next();
			}
		}


		/**
		 * Turns each numeric field into either "0" or the Float.toString form of its parsed value,
		 * then derives kcalPerAmount and tidies the description and unit fields.
		 */
		public void normalizeNumbers()
		{
			// Example: "250" becomes "250.0" and "-5" becomes "0"; an empty string is caught
			// before parsing.
			if(info.energyKj.equals("") || NutritionPrefs.parseFloatOrZero(info.energyKj) <= 0) info.energyKj = "0";
			else info.energyKj = Float.toString(NutritionPrefs.parseFloatOrZero(info.energyKj));

			if(info.energyKcal.equals("") || NutritionPrefs.parseFloatOrZero(info.energyKcal) <= 0) info.energyKcal = "0";
			else info.energyKcal = Float.toString(NutritionPrefs.parseFloatOrZero(info.energyKcal));

			// amount, fatGram, fatSaturatedGram and vitaminB2Mg test with < 0 instead of <= 0, so
			// an input of "0" takes the else branch and becomes "0.0", whereas proteinGram "0"
			// stays "0".
			if(info.amount.equals("") || NutritionPrefs.parseFloatOrZero(info.amount) < 0) info.amount = "0";
			else info.amount = Float.toString(NutritionPrefs.parseFloatOrZero(info.amount));

			if(info.proteinGram.equals("") || NutritionPrefs.parseFloatOrZero(info.proteinGram) <= 0) info.proteinGram = "0";
			else info.proteinGram = Float.toString(NutritionPrefs.parseFloatOrZero(info.proteinGram));

			if(info.fatGram.equals("") || NutritionPrefs.parseFloatOrZero(info.fatGram) < 0) info.fatGram = "0";
			else info.fatGram = Float.toString(NutritionPrefs.parseFloatOrZero(info.fatGram));

			if(info.fatSaturatedGram.equals("") || NutritionPrefs.parseFloatOrZero(info.fatSaturatedGram) < 0) info.fatSaturatedGram = "0";
			else info.fatSaturatedGram = Float.toString(NutritionPrefs.parseFloatOrZero(info.fatSaturatedGram));

			if(info.carbohydrateGram.equals("") || NutritionPrefs.parseFloatOrZero(info.carbohydrateGram) <= 0) info.carbohydrateGram = "0";
			else info.carbohydrateGram = Float.toString(NutritionPrefs.parseFloatOrZero(info.carbohydrateGram));

			if(info.sugarGram.equals("") || NutritionPrefs.parseFloatOrZero(info.sugarGram) <= 0) info.sugarGram = "0";
			else info.sugarGram = Float.toString(NutritionPrefs.parseFloatOrZero(info.sugarGram));

			if(info.fiberGram.equals("") || NutritionPrefs.parseFloatOrZero(info.fiberGram) <= 0) info.fiberGram = "0";
			else info.fiberGram = Float.toString(NutritionPrefs.parseFloatOrZero(info.fiberGram  ));

			if(info.waterGram.equals("") || NutritionPrefs.parseFloatOrZero(info.waterGram) <= 0) info.waterGram = "0";
			else info.waterGram = Float.toString(NutritionPrefs.parseFloatOrZero(info.waterGram));

			if(info.alcoholGram.equals("") || NutritionPrefs.parseFloatOrZero(info.alcoholGram) <= 0) info.alcoholGram = "0";
			else info.alcoholGram = Float.toString(NutritionPrefs.parseFloatOrZero(info.alcoholGram));

			if(info.vitaminAMg.equals("") || NutritionPrefs.parseFloatOrZero(info.vitaminAMg) <= 0) info.vitaminAMg = "0";
			else info.vitaminAMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.vitaminAMg));

			if(info.vitaminB1Mg.equals("") || NutritionPrefs.parseFloatOrZero(info.vitaminB1Mg) <= 0) info.vitaminB1Mg = "0";
			else info.vitaminB1Mg = Float.toString(NutritionPrefs.parseFloatOrZero(info.vitaminB1Mg));

			if(info.vitaminB2Mg.equals("") || NutritionPrefs.parseFloatOrZero(info.vitaminB2Mg) < 0) info.vitaminB2Mg = "0";
			else info.vitaminB2Mg = Float.toString(NutritionPrefs.parseFloatOrZero(info.vitaminB2Mg));

			if(info.vitaminB6Mg.equals("") || NutritionPrefs.parseFloatOrZero(info.vitaminB6Mg) <= 0) info.vitaminB6Mg = "0";
			else info.vitaminB6Mg = Float.toString(NutritionPrefs.parseFloatOrZero(info.vitaminB6Mg));

			if(info.vitaminB12Mg.equals("") || NutritionPrefs.parseFloatOrZero(info.vitaminB12Mg) <= 0) info.vitaminB12Mg = "0";
			else info.vitaminB12Mg = Float.toString(NutritionPrefs.parseFloatOrZero(info.vitaminB12Mg));

			if(info.vitaminCMg.equals("") || NutritionPrefs.parseFloatOrZero(info.vitaminCMg) <= 0) info.vitaminCMg = "0";
			else info.vitaminCMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.vitaminCMg));

			if(info.vitaminDMg.equals("") || NutritionPrefs.parseFloatOrZero(info.vitaminDMg) <= 0) info.vitaminDMg = "0";
			else info.vitaminDMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.vitaminDMg));

			if(info.vitaminEMg.equals("") || NutritionPrefs.parseFloatOrZero(info.vitaminEMg) <= 0) info.vitaminEMg = "0";
			else info.vitaminEMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.vitaminEMg));

			if(info.ironMg.equals("") || NutritionPrefs.parseFloatOrZero(info.ironMg) <= 0) info.ironMg = "0";
			else info.ironMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.ironMg));

			if(info.calciumMg.equals("") || NutritionPrefs.parseFloatOrZero(info.calciumMg) <= 0) info.calciumMg = "0";
			else info.calciumMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.calciumMg));

			if(info.magnesiumMg.equals("") || NutritionPrefs.parseFloatOrZero(info.magnesiumMg) <= 0) info.magnesiumMg = "0";
			else info.magnesiumMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.magnesiumMg));

			if(info.copperMg.equals("") || NutritionPrefs.parseFloatOrZero(info.copperMg) <= 0) info.copperMg = "0";
			else info.copperMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.copperMg));

			if(info.sodiumMg.equals("") || NutritionPrefs.parseFloatOrZero(info.sodiumMg) <= 0) info.sodiumMg = "0";
			else info.sodiumMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.sodiumMg));

			if(info.zincMg.equals("") || NutritionPrefs.parseFloatOrZero(info.zincMg) <= 0) info.zincMg = "0";
			else info.zincMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.zincMg));

			if(info.sulfurMg.equals("") || NutritionPrefs.parseFloatOrZero(info.sulfurMg) <= 0) info.sulfurMg = "0";
			else info.sulfurMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.sulfurMg));

			if(info.manganeseMg.equals("") || NutritionPrefs.parseFloatOrZero(info.manganeseMg) <= 0) info.manganeseMg = "0";
			else info.manganeseMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.manganeseMg));

			if(info.potassiumMg.equals("") || NutritionPrefs.parseFloatOrZero(info.potassiumMg) <= 0) info.potassiumMg = "0";
			else info.potassiumMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.potassiumMg));

			if(info.fluorideMg.equals("") || NutritionPrefs.parseFloatOrZero(info.fluorideMg) <= 0) info.fluorideMg = "0";
			else info.fluorideMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.fluorideMg));

			if(info.chlorideMg.equals("") || NutritionPrefs.parseFloatOrZero(info.chlorideMg) <= 0) info.chlorideMg = "0";
			else info.chlorideMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.chlorideMg));

			if(info.phosphorusMg.equals("") || NutritionPrefs.parseFloatOrZero(info.phosphorusMg) <= 0) info.phosphorusMg = "0";
			else info.phosphorusMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.phosphorusMg));

			if(info.iodineMg.equals("") || NutritionPrefs.parseFloatOrZero(info.iodineMg) <= 0) info.iodineMg = "0";
			else info.iodineMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.iodineMg));

			if(info.saltGram.equals("") || NutritionPrefs.parseFloatOrZero(info.saltGram) <= 0) info.saltGram = "0";
			else info.saltGram = Float.toString(NutritionPrefs.parseFloatOrZero(info.saltGram));

			if(info.cholesterolMg.equals("") || NutritionPrefs.parseFloatOrZero(info.cholesterolMg) <= 0) info.cholesterolMg = "0";
			else info.cholesterolMg = Float.toString(NutritionPrefs.parseFloatOrZero(info.cholesterolMg));

			// Uses the already normalized strings: energyKcal "250.0" and amount "100.0" give 2.5,
			// stored as "2.5"; amount "0" gives an empty string, so no division by zero happens.
			if(NutritionPrefs.parseFloatOrZero(info.amount) > 0)
				info.kcalPerAmount = NutritionPrefs.parseFloatOrZero(info.energyKcal) / NutritionPrefs.parseFloatOrZero(info.amount)+"";
			else info.kcalPerAmount="";
			// A description that is only a space and empty parentheses is cleared.
			if(info.imageDescription.equals(" ()")) info.imageDescription = "";
			if(info.thumbSrc.equals("")) info.thumbSrc = "";
			// Keeps only the text between the first '(' and the first ')', e.g. "weight (gram)"
			// becomes "g" and "volume (ml)" becomes "ml". A value without them, e.g. "ml", stays.
			if(info.amountMeasuringSystem.indexOf(')', 0) > info.amountMeasuringSystem.indexOf('(', 0))
			{
				// the unit is given in parentheses
				String value = info.amountMeasuringSystem.substring(info.amountMeasuringSystem.indexOf('(', 0)+1, info.amountMeasuringSystem.indexOf(')', 0));
				if(value.equals("gram")) value = "g";
				// When only ')' is present, indexOf('(') is -1, so the test still passes and the
				// substring starts at index 0: "ml)" becomes "ml". Other units inside parentheses
				// are kept as written.
				info.amountMeasuringSystem = value;
			}
		}




		/**
		 * Fetches one image synchronously on the calling thread, with no timeout set in this code.
		 */
		public class ImageDownloader
		{
			/**
			 * Returns null on a malformed URL or read error, and also when BitmapFactory cannot
			 * decode the data, since decodeStream returns null then.
			 */
			public Bitmap downloadBitmap(String url)
			{
				Bitmap newBitmap = null;
				InputStream in = null;
				try
				{
					in = new URL(url).openStream();
					newBitmap = BitmapFactory.decodeStream(in);
				}
				catch (MalformedURLException e) { e.printStackTrace(); }
				catch (IOException e) { e.printStackTrace(); }
				finally
				{
					// Closes the stream whether decoding succeeded or not; a close failure is only
					// printed and the bitmap is still returned.
					if (in != null)
					{
						try { in.close(); }
						catch (IOException e) { e.printStackTrace(); }
					}
				}
				return newBitmap;
			}
		}

		/**
		 * Returns the decoded text of a simple element and leaves the parser on that element's end
		 * tag, or returns "" for an empty element.
		 */
		private String readText(XmlPullParser parser, String name) throws IOException, XmlPullParserException
		{
			String result = "";
			// Throws XmlPullParserException unless the parser is on the start tag with this name.
			parser.require(XmlPullParser.START_TAG, null, name);
			int whatNext = parser.next();
			// For an empty element next() returns the end tag at once, so this branch is skipped
			// and result stays "".
			if (whatNext == XmlPullParser.TEXT)
			{
				result = NutritionPrefs.decodeHtmlEntities(parser.getText());// useful when string has foreign or special characters in it
				// If a child element follows the text, nextTag stops on its start tag and the
				// end-tag check below throws, so elements with nested tags fail the whole parse.
				parser.nextTag();
			}
			// Confirms the parser ends on this element's own end tag, which the caller's next()
			// then steps past.
			parser.require(XmlPullParser.END_TAG, null, name);
			return result;
		}
	}

}
