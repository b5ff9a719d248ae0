package de.garmenia.foodlogger;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches the activity groups (groups.xml: a root with one &lt;group&gt; record per group) as
 * Activity2 records with isNode "1". Error codes match MarkerFetcher: 4 other I/O, 5 malformed XML.
 */
public class GroupListRequest extends HttpGetClient {

	// isNode of every record read; ActivityListRequest reads activities ("0")
	String isNode = "1";

	public List<FoodLoggerDatabase.Activity2> fetch(String url, String username, String password, Context cx) throws IOException {

		List<FoodLoggerDatabase.Activity2> entries = new ArrayList<FoodLoggerDatabase.Activity2>();
		FoodLoggerDatabase.Activity2 entry = null;

		try {
			requestGetWithAuth(url, username, password, cx);

			if (responseCode == 200) {
				XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
				p.setInput(responseStream, null);
				// Depth 1 is the root, 2 a record, 3 the record's text-only fields.
				for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
					if (event == XmlPullParser.START_TAG && p.getDepth() == 2) {
						entry = new FoodLoggerDatabase.Activity2();
						entry.isNode = isNode;
					} else if (event == XmlPullParser.START_TAG && p.getDepth() == 3) {
						String tag = p.getName(), text = p.nextText();
						if (tag.equals("id")) entry.id = text;
						else if (tag.equals("group")) entry.parent = text;
						else if (tag.equals("name")) entry.name = text;
						else if (tag.equals("description")) entry.description = text;
						else if (tag.equals("kj_per_kg_per_min")) entry.kjPerKgPerMin = text;
					} else if (event == XmlPullParser.END_TAG && p.getDepth() == 2) {
						entries.add(entry);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			responseCode = 4;
			responseMessage = "IOException";
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			responseCode = 5;
			responseMessage = "XMLPullParserException";
		} finally {
			if (connection != null) connection.disconnect();
			if (responseStream != null) responseStream.close();
		}
		return entries;
	}
}
