/*
 * Fetches markers over an authenticated HTTP GET, reads each marker element's objectid and
 * description from the XML reply, and sorts the result by description ignoring case. fetchMarkers
 * uses the inherited request and response fields and records timeouts, malformed URLs, I/O and XML
 * errors as codes 1, 3, 4 and 5 in responseCode and responseMessage.
 */
package de.garmenia.foodlogger;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MarkerFetcher extends HttpGetClient {

	/**
	 * Replaced by a new list on every call; the parser adds to it directly, so a failed parse
	 * returns the markers read so far, unsorted.
	 */
	private List<MarkerParser.Marker> markers;
	
	public List<MarkerParser.Marker> fetchMarkers(String url, String username, String password, Context cx) throws IOException {
	
		markers = new ArrayList<MarkerParser.Marker>();
	
		try {
			requestGetWithAuth(url, username, password, cx);
			
			if (responseCode == 200) {
				MarkerParser p = new MarkerParser();
				markers = p.parseStream(responseStream, markers);
				// Sorting runs only after a complete parse; compareToIgnoreCase puts "apple"
				// before "Banana", and a marker without a description element carries "" and sorts
				// first.
				Collections.sort(markers, new Comparator() {
			        public int compare(Object o1, Object o2) {
			            MarkerParser.Marker x1 = (MarkerParser.Marker) o1;
			            MarkerParser.Marker x2 = (MarkerParser.Marker) o2;
			            return x1.description.compareToIgnoreCase(x2.description);
			        }
			    });
				} else {
				connection.disconnect();
				if (responseStream != null) responseStream.close();
				return markers;
				}
			
		} catch (SocketTimeoutException e) {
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
			e.printStackTrace();
		} finally {
			connection.disconnect();
			if (responseStream != null) responseStream.close();
		}
		return markers;
	}
	
	public class MarkerParser {
		
		private final String namespace = null;
		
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
		 * Gathers objectid and description until a closing marker tag, then adds a Marker and
		 * resets both to "", so a marker missing one of them gets "" instead of the previous
		 * marker's value.
		 */
		private List<Marker> parseMarkers(XmlPullParser xpp, List<Marker> markerList) throws IOException, XmlPullParserException  {
			String objectid = "";
			String description = "";
					
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						System.out.println("Start document");
						break;
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName();
						if (tagName.equals("objectid")) {
							objectid = readText(xpp, tagName);
						} else if (tagName.equals("description")) {
							description = readText(xpp, tagName);
						}
						break;
					case XmlPullParser.END_TAG:
						
						if (xpp.getName().equals("marker")) {
							markerList.add(new Marker(objectid, description));
							description = "";
							objectid = "";
						}
					default:
						break;
				 }
				 eventType = xpp.next();
			}
			return markerList;
		} 
		
		public List<Marker> parseStream(BufferedInputStream in, List<Marker> markerList)
				throws IOException, XmlPullParserException {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,	false);
			parser.setInput(in, null);
			// Moves to the first start tag before parsing, so the loop begins at the root element.
			parser.nextTag();
			return parseMarkers(parser, markerList);
		}
		
		/**
		 * Holds the two parsed strings; its constructor is private, so only code inside
		 * MarkerFetcher can create instances.
		 */
		public class Marker {
			public String objectId = null, description = null;
			private Marker(String p_objectId, String p_description) {
				objectId = p_objectId;
				description = p_description;
			}
		}
	}
	
	
}
