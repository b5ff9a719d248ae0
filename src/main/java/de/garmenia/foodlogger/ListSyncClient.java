package de.garmenia.foodlogger;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Client for the food-list endpoints. Each fetch stores its result in a public field and also
 * returns it, so the fields hold the result of the last call of each kind.
 */
public class ListSyncClient extends HttpGetClient {
	
	public ArrayList<FoodList> lists;
	/**
	 * Rewritten by ItemParser on every fetchItems call. It is "1" unless the item XML contains a
	 * numberofservings element.
	 */
	public String servings = "1";
	public FoodList listDetail;
	
	/**
	 * Fetch all data for one food list
	 * 
	 * @param urlAddress
	 * @param username
	 * @param password
	 * @param context
	 * @return The parsed list details
	 * @throws IOException
	 */
	public FoodList fetchList(String urlAddress, String username, String password, Context context) throws IOException {
		// Reset before the request, so a failed call never returns the previous list.
		listDetail = new FoodList();
		
		// The SocketTimeoutException and MalformedURLException clauses must stay above the
		// IOException clause. Both are subclasses of IOException, so the compiler rejects them if
		// they come after it.
		try {
			this.requestGetWithAuth(urlAddress, username, password, context);

			// Check the connection status
			if (responseCode == HttpURLConnection.HTTP_OK) {
				ListDetailParser parser = new ListDetailParser();
				listDetail = parser.parse(responseStream, listDetail);
			} else {
				// The finally block still runs after this return, so disconnect and close happen a
				// second time.
				connection.disconnect();
				if (responseStream != null) responseStream.close();
				return listDetail;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// These codes replace the HTTP status after a failure. They are all below 100, so a
			// caller can tell them apart from real HTTP codes.
			responseCode = 1;
			responseMessage = "SocketTimeoutException";
		} catch (MalformedURLException e) {
			e.printStackTrace();
			responseCode = 3;
			responseMessage = "MalformedURLException";
		} catch (IOException e) {
			e.printStackTrace();
			responseCode = 4;
			responseMessage = "IOException";
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			responseCode = 5;
			responseMessage = "XMLPullParserException";
		} catch (NullPointerException e) {
			// No code is set here, so responseCode keeps whatever value the request left in it.
			e.printStackTrace();
		} finally {
			// Disconnect
			connection.disconnect();
			if (responseStream != null) responseStream.close();
		}

		return listDetail;
	}
	
	/**
	 * Send an update request for a food list
	 * 
	 * @param urlAddress
	 * @param username
	 * @param password
	 * @param context
	 * @return Always an empty string
	 * @throws IOException
	 */
	public String sendUpdate(String urlAddress, String username, String password, Context context) throws IOException {

		// IOException is not caught here. It reaches the caller after the finally block has run.
		try {
			this.requestGetWithAuth(urlAddress, username, password, context);

			// Check the connection status
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// OK
			} else {
				// Server returned HTTP error code
				connection.disconnect();
				if (responseStream != null) responseStream.close();
				return "";
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// Disconnect
			connection.disconnect();
			if (responseStream != null) responseStream.close();
		}

		return "";
	}

	/**
	 * Fetch all food lists
	 * 
	 * @param urlAddress
	 * @param username
	 * @param password
	 * @param context
	 * @return Food lists sorted by name
	 * @throws IOException
	 */
	public ArrayList<FoodList> fetchLists(String urlAddress, String username, String password, Context context) throws IOException {
		// ListParser adds to this same ArrayList. If parsing throws halfway, the lists read so far
		// are still returned, unsorted.
		lists = new ArrayList<>();

		try {
			this.requestGetWithAuth(urlAddress, username, password, context);

			// Check the connection status
			if (responseCode == HttpURLConnection.HTTP_OK) {
				ListParser parser = new ListParser();
				lists = parser.parse(responseStream, lists);
				
				// Sort list alphabetically by name
				Collections.sort(lists, new Comparator() { 
				    // Case-insensitive, so "apple" sorts before "Banana".
				    public int compare(Object listA, Object listB) { 
				        return ((FoodList)listA).name.compareToIgnoreCase(((FoodList)listB).name); 
				    } 
				});
			} else {
				connection.disconnect();
				if (responseStream != null) responseStream.close();
				return lists;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			responseCode = 1;
			responseMessage = "SocketTimeoutException";
		} catch (MalformedURLException e) {
			e.printStackTrace();
			responseCode = 3;
			responseMessage = "MalformedURLException";
		} catch (IOException e) {
			e.printStackTrace();
			responseCode = 4;
			responseMessage = "IOException";
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			responseCode = 5;
			responseMessage = "XMLPullParserException";
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// Disconnect
			connection.disconnect();
			if (responseStream != null) responseStream.close();
		}

		return lists;
	}
	
	/**
	 * Fetch all items in a list
	 * 
	 * @param urlAddress
	 * @param username
	 * @param password
	 * @param context
	 * @return Items sorted by name
	 * @throws IOException
	 */
	public ArrayList<ListItem> fetchItems(String urlAddress, String username, String password, Context context) throws IOException {
		// Like fetchLists: items parsed before an exception stay in this list and are returned
		// unsorted.
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		try {
			this.requestGetWithAuth(urlAddress, username, password, context);

			// Check the connection status
			if (responseCode == HttpURLConnection.HTTP_OK) {
				ItemParser parser = new ItemParser();
				items = parser.parse(responseStream, items);
				
				// Sort items alphabetically by name
				Collections.sort(items, new Comparator() { 
				    public int compare(Object itemA, Object itemB) { 
				        return ((ListItem)itemA).name.compareToIgnoreCase(((ListItem)itemB).name); 
				    } 
				});
			} else {
				connection.disconnect();
				if (responseStream != null) responseStream.close();
				return items;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// Unlike the other fetch methods, every failure sets code 0 and an empty message, so
			// callers cannot tell the causes apart.
			responseCode = 0;
			responseMessage = "";
		} catch (MalformedURLException e) {
			e.printStackTrace();
			responseCode = 0;
			responseMessage = "";
		} catch (IOException e) {
			e.printStackTrace();
			responseCode = 0;
			responseMessage = "";
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			responseCode = 0;
			responseMessage = "";
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// Disconnect
			connection.disconnect();
			if (responseStream != null) responseStream.close();
		}

		return items;
	}
	
	/**
	 * List class
	 */
	public class FoodList {
		public String name = "";
		public String listId = "";
		public String lastModified = "";
		public String servings = "";
		public boolean selected = false;
		/**
		 * Never filled by the parsers here, so getItems returns null unless a caller assigns the
		 * list.
		 */
		public ArrayList<ListItem> items = null;

		public FoodList() {
			this.name = "";
			this.listId = "";
			this.lastModified = "";
			this.servings = "";
			this.selected = false;
			this.items = null;
		}

		public FoodList(String name, String listId, String lastModified, String servings) {
			this.name = name;
			this.listId = listId;
			this.lastModified = lastModified;
			this.servings = servings;
			this.selected = false;
			this.items = null;
		}

		public ArrayList<ListItem> getItems() {
			return this.items;
		}

		public String getName() {
			return this.name;
		}
	}

	/**
	 * List-item class
	 */
	public class ListItem {
		public String name = "";
		public String elementId = "";
		public String itemId = "";
		public String serving = "";
		
		public boolean selected = false;

		public ListItem(String name, String elementId, String itemId, String serving) {
			this.name = name;
			this.elementId = elementId;
			this.itemId = itemId;
			this.serving = serving;
			
			this.selected = false;
		}
	}

	/**
	 * Parser for Food list node
	 */
	public class ListParser {
		/** We don't use namespaces */
		private final String no_namespace = null;

		/**
		 * Parse the list XML
		 * 
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		public ArrayList<FoodList> parse(BufferedInputStream in, ArrayList<FoodList> lists) throws IOException, XmlPullParserException {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// setInput with a null encoding lets the parser detect the encoding itself. nextTag
			// then moves to the root start tag and throws if the document does not begin with an
			// element.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return parseLists(parser, lists);
		}
		
		public ArrayList<FoodList> parseLists(XmlPullParser parser, ArrayList<FoodList> lists) throws IOException, XmlPullParserException {
			// Values collect across start tags and are only stored when a closing list tag
			// arrives. Tags are matched by name at any depth, so a name outside a list element
			// carries into the next list.
			String name = "";
			String listId = "";
			String lastModified = "";
			// Lists from this parser always get servings "1"; numberofservings is not read here.
			String servings = "1";

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = "";
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					if (tagName.equals("listid")) {
						listId = this.readText(parser, tagName);
					} else if (tagName.equals("name")) {
						name = this.readText(parser, tagName);
					} else if (tagName.equals("lastmodified")) {
						lastModified = this.readText(parser, tagName);
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					// Fields are reset after each list, so a list missing a tag gets "" rather
					// than the previous list's value.
					if (tagName.equals("list")) {
						lists.add(new FoodList(name, listId, lastModified, servings));
						name = "";
						listId = "";
						lastModified = "";
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}

			return lists;
		}
		
		/**
		 * Utility function to read text out of an XML node
		 * 
		 * @param parser
		 * @param nodeName
		 *            What we call it for the require checks
		 * @throws IOException
		 * @throws XmlPullParserException
		 */
		private String readText(XmlPullParser parser, String nodeName) throws IOException, XmlPullParserException {
			// An empty element such as <name/> produces no TEXT event, so "" is returned. An
			// element with child elements fails the final require and throws
			// XmlPullParserException. On return the parser sits on this element's end tag, so the
			// main loop never sees field end tags.
			String result = "";
			parser.require(XmlPullParser.START_TAG, no_namespace, nodeName);
			if (parser.next() == XmlPullParser.TEXT) {
				result = NutritionPrefs.decodeHtmlEntities( parser.getText());
				parser.nextTag();
			}
			parser.require(XmlPullParser.END_TAG, no_namespace, nodeName);
			return result;
		}
	}

	/**
	 * Parser for list items
	 */
	public class ItemParser {
		/** We don't use namespaces */
		private final String no_namespace = null;

		/**
		 * Parse the item XML
		 * 
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		public ArrayList<ListItem> parse(BufferedInputStream in, ArrayList<ListItem> listItems) throws IOException, XmlPullParserException {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return parseItems(parser, listItems);
		}
		
		private ArrayList<ListItem> parseItems(XmlPullParser parser, ArrayList<ListItem> listItems) throws IOException, XmlPullParserException {
			String name = "";
			String itemId = "";
			String elementId = "";
			String serving = "";
			// Reset first so a response without numberofservings does not keep the value from an
			// earlier call. If the tag appears more than once, the last value wins.
			ListSyncClient.this.servings = "1";

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = "";
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					if (tagName.equals("itemid")) {
						itemId = this.readText(parser, tagName);
					} else if (tagName.equals("listelementid")) {
						elementId = this.readText(parser, tagName);
					} else if (tagName.equals("nicename")) {
						name = this.readText(parser, tagName);
					} else if (tagName.equals("serving")) {
						serving = this.readText(parser, tagName);
					} else if (tagName.equals("numberofservings")) {
						ListSyncClient.this.servings = this.readText(parser, tagName);
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					if (tagName.equals("item")) {
						listItems.add(new ListItem(name, elementId, itemId, serving));
						name = "";
						itemId = "";
						elementId = "";
						serving = "";
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}

			return listItems;
		}
		
		/**
		 * Utility function to read text out of an XML node
		 * 
		 * @param parser
		 * @param nodeName
		 *            What we call it for the require checks
		 * @throws IOException
		 * @throws XmlPullParserException
		 */
		private String readText(XmlPullParser parser, String nodeName) throws IOException, XmlPullParserException {
			String result = "";
			parser.require(XmlPullParser.START_TAG, no_namespace, nodeName);
			if (parser.next() == XmlPullParser.TEXT) {
				result = NutritionPrefs.decodeHtmlEntities( parser.getText());
				parser.nextTag();
			}
			parser.require(XmlPullParser.END_TAG, no_namespace, nodeName);
			return result;
		}
	}

	/**
	 * Parser for items in a Food list
	 */
	public class ListDetailParser {
		/** We don't use namespaces */
		private final String no_namespace = null;
		
		/**
		 * Parse the list XML
		 * 
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		public FoodList parse(BufferedInputStream in, FoodList list) throws IOException, XmlPullParserException {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return parseListDetail(parser, list);
		}
		
		public FoodList parseListDetail(XmlPullParser parser, FoodList list) throws IOException, XmlPullParserException {
			String name = "";
			String listId = "";
			String lastModified = "";
			// Used only if a closing list tag is seen and no numberofservings was read. Without a
			// list element the passed FoodList keeps its own defaults, including servings "".
			String servings = "1";

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = "";
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					if (tagName.equals("listid")) {
						listId = this.readText(parser, tagName);
					} else if (tagName.equals("name")) {
						name = this.readText(parser, tagName);
					} else if (tagName.equals("lastmodified")) {
						lastModified = this.readText(parser, tagName);
					} else if (tagName.equals("numberofservings")) {
						servings = this.readText(parser, tagName);
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					// With several list elements, the last one overwrites the earlier ones.
					if (tagName.equals("list")) {
						list.name = name;
						list.listId = listId;
						list.lastModified = lastModified;
						list.servings = servings;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}

			return list;
		}
		
		/**
		 * Utility function to read text out of an XML node
		 * 
		 * @param parser
		 * @param nodeName
		 *            What we call it for the require checks
		 * @throws IOException
		 * @throws XmlPullParserException
		 */
		private String readText(XmlPullParser parser, String nodeName) throws IOException, XmlPullParserException {
			String result = "";
			parser.require(XmlPullParser.START_TAG, no_namespace, nodeName);
			// getText has already resolved standard XML escaping. These replacements act on entity
			// names that are still literal text after that, such as text sent as "&amp;uuml;".
			if (parser.next() == XmlPullParser.TEXT) {
				// Decode some common ISO-8859-1 character entities:
				// ü, ä, ö, ß, Ä, Ö, Ü
				result = parser.getText();
				// Order matters. The umlaut entities are replaced before &amp;, so "&amp;uuml;"
				// ends as "&uuml;". Entities replaced after &amp; are decoded twice, so "&amp;lt;"
				// ends as "<".
				result = result.replace("&uuml;", "ü");
				result = result.replace("&auml;", "ä");
				result = result.replace("&ouml;", "ö");
				result = result.replace("&szlig;", "ß");
				result = result.replace("&Auml;", "Ä");
				result = result.replace("&Ouml;", "Ö");
				result = result.replace("&Uuml;", "Ü");
				// Other entities
				result = result.replace("&amp;", "&");
				result = result.replace("&quot;", "\"");
				result = result.replace("&lt;", "<");
				result = result.replace("&gt;", ">");
				result = result.replace("&acute;", "'");
				result = result.replace("&agrave;", "à");
				result = result.replace("&aacute;", "á");
				result = result.replace("&acirc;", "â");
				result = result.replace("&atilde;", "ã");
				result = result.replace("&aring;", "å");
				result = result.replace("&egrave;", "è");
				result = result.replace("&eacute;", "é");
				result = result.replace("&ecirc;", "ê");
				result = result.replace("&igrave;", "ì");
				result = result.replace("&iacute;", "í");
				result = result.replace("&icirc;", "î");
				result = result.replace("&ograve;", "ò");
				result = result.replace("&oacute;", "ó");
				result = result.replace("&ocirc;", "ô");
				result = result.replace("&otilde;", "õ");
				result = result.replace("&ugrave;", "ù");
				result = result.replace("&uacute;", "ú");
				result = result.replace("&ucirc;", "û");
				result = result.replace("&#039;", "'");
				
				parser.nextTag();
			}
			parser.require(XmlPullParser.END_TAG, no_namespace, nodeName);
			return result;
		}
	}
}
