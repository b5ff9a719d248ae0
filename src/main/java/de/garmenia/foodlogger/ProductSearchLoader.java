/*
 * Runs an HTTP GET through the inherited client and parses the XML reply into a list of product
 * search results. searchProducts sends the request, checks the inherited responseCode, hands the
 * inherited responseStream to ProductSearchParser, and releases the connection and stream in its
 * finally block. Request and parse failures are reported through responseCode and responseMessage
 * instead of being thrown, with codes 1, 3, 4 and 5 standing for the exception kind. The results
 * list is kept in the public products field as well as returned.
 */
package de.garmenia.foodlogger;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProductSearchLoader extends HttpGetClient {
    /**
     * Replaced with a fresh list at the start of each search; after the call it holds the same
     * list that was returned.
     */
    public ArrayList<ProductSearchItem> products;

    public List<ProductSearchItem> searchProducts(String p_strUrl, Context p_context) throws IOException {
        this.products = new ArrayList<>();
        try {
            this.requestGet(p_strUrl, p_context);
            // Any status other than 200 returns the still-empty list, so the caller must inspect
            // responseCode to tell this apart from a search with no hits.
            if (this.responseCode != 200) {
                this.connection.disconnect();
                if (this.responseStream != null) {
                    this.responseStream.close();
                }
                return this.products;
            }
            // The parser fills the list passed in and returns that same list, so items appear in
            // this.products while parsing is still under way.
            this.products = new ProductSearchParser().parse(this.responseStream, this.products);
        } catch (SocketTimeoutException e) {
            // This catch must precede the IOException one because SocketTimeoutException is its
            // subclass. Unlike the other failures, it keeps the list, which may already hold items
            // parsed before the timeout.
            e.printStackTrace();
            this.responseCode = 1;
            this.responseMessage = "SocketTimeoutException";
        } catch (MalformedURLException e) {
            // MalformedURLException is also an IOException subclass, so this catch too must come
            // before the generic IOException catch.
            e.printStackTrace();
            this.responseCode = 3;
            this.responseMessage = "MalformedURLException";
            this.products = new ArrayList<>();
        } catch (IOException e) {
            e.printStackTrace();
            this.responseCode = 4;
            this.responseMessage = "IOException";
            this.products = new ArrayList<>();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            this.responseCode = 5;
            this.responseMessage = "XMLPullParserException";
            this.products = new ArrayList<>();
        } catch (NullPointerException ex) {
            // A null pointer leaves responseCode and responseMessage as the request left them, so
            // the caller cannot identify this case by its code.
            ex.printStackTrace();
        } finally {
            // This runs after every path, including the early non-200 return, so the connection is
            // released whatever happened.
            this.connection.disconnect();
            if (this.responseStream != null) {
                this.responseStream.close();
            }
        }
        return this.products;
    }

    /**
     * Streams the XML once, collects the fields of each shortitem element, and emits one
     * ProductSearchItem at that element's closing tag.
     */
    public class ProductSearchParser {
        private final String placeholder = null;

        public ArrayList<ProductSearchItem> parse(BufferedInputStream in, ArrayList<ProductSearchItem> p_products) throws IOException, XmlPullParserException {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding itself. nextTag then moves past
            // the prologue to the root start tag, which is where readProducts begins.
            parser.setInput(in, null);
            parser.nextTag();
            return readProducts(parser, p_products);
        }

        /**
         * Field values live in local variables across events and become an item only at
         * </shortitem>. Tags not matched below are neither read nor skipped, so their children are
         * still visited. A field missing from an item keeps its default of "" or "0". For example,
         * <shortitem><id>7</id><name>Apfel</name></shortitem> yields id "7" and name "Apfel", with
         * kcal, carbs, protein and fat "0" and with variant, producer and thumbnail empty.
         */
        private ArrayList<ProductSearchItem> readProducts(XmlPullParser parser, ArrayList<ProductSearchItem> p_products) throws IOException, XmlPullParserException {
            String strTmpId = "";
            String strTmpName = "";
            String strTmpProducer = "";
            String strTmpKcal = "0";
            String strTmpCarbs = "0";
            String strTmpProtein = "0";
            String strTmpFat = "0";
            String strTmpVariant = "";
            String strTmpThumbSrc = "";
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        System.out.println("Start document");
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // Each matched field is read through readText, which leaves the parser on
                        // the field's end tag, so the loop's next() continues after the element.
                        if (!name.equals("id")) {
                            if (!name.equals("name")) {
                                if (!name.equals("producer")) {
                                    if (!name.equals("kcal")) {
                                        if (!name.equals("fat_gram")) {
                                            if (!name.equals("kh_gram")) {
                                                if (!name.equals("protein_gram")) {
                                                    if (!name.equals("option")) {
                                                        if (!name.equals("thumbsrc")) {
                                                            break;
                                                        } else {
                                                            strTmpThumbSrc = readText(parser, "thumbsrc");
                                                            break;
                                                        }
                                                    } else {
                                                        strTmpVariant = readText(parser, "option");
                                                        break;
                                                    }
                                                } else {
                                                    strTmpProtein = readText(parser, "protein_gram");
                                                    break;
                                                }
                                            } else {
                                                strTmpCarbs = readText(parser, "kh_gram");
                                                break;
                                            }
                                        } else {
                                            strTmpFat = readText(parser, "fat_gram");
                                            break;
                                        }
                                    } else {
                                        strTmpKcal = readText(parser, "kcal");
                                        break;
                                    }
                                } else {
                                    strTmpProducer = readText(parser, "producer");
                                    break;
                                }
                            } else {
                                strTmpName = readText(parser, "name");
                                break;
                            }
                        } else {
                            strTmpId = readText(parser, "id");
                            break;
                        }
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("shortitem")) {
                            // Numbers stay as the raw strings from the reply; nothing is parsed
                            // here. In the constructor's argument order, variant comes before
                            // producer, followed by kcal, carbs, protein and fat.
                            p_products.add(new ProductSearchItem(strTmpId, strTmpName, strTmpVariant, strTmpProducer, strTmpKcal, strTmpCarbs, strTmpProtein, strTmpFat, strTmpThumbSrc));
                            // Resetting to the same defaults as at the top stops one item's values
                            // from leaking into the next item that lacks those fields.
                            strTmpId = "";
                            strTmpName = "";
                            strTmpVariant = "";
                            strTmpProducer = "";
                            strTmpKcal = "0";
                            strTmpCarbs = "0";
                            strTmpProtein = "0";
                            strTmpFat = "0";
                            strTmpThumbSrc = "";
                            break;
                        } else {
                            break;
                        }
                }
            }
            return p_products;
        }

        /**
         * Requires the parser to sit on the named start tag. Returns that element's text with HTML
         * entities decoded, or "" for an empty element. An element containing child elements fails
         * the final require with an XmlPullParserException.
         */
        private String readText(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, elementName);
            String text = "";
            if (parser.next() == XmlPullParser.TEXT) {
                text = NutritionPrefs.decodeHtmlEntities(parser.getText());
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, null, elementName);
            return text;
        }
    }

    /**
     * One search hit. Its fields are set only through the private constructor, which the parser
     * calls with every value.
     */
    public class ProductSearchItem {
        public String producer = "";
        public String id = "";
        public String name = "";
        public String variant = "";
        public String carbs = "0";
        public String kcal = "0";
        public String protein = "0";
        public String fat = "0";
        public String thumbSrc = "";

        private ProductSearchItem(String p_id, String p_name, String p_variant, String p_producer, String p_kcal, String p_carbs, String p_protein, String p_fat, String p_thumbSrc) {
            this.id = p_id;
            this.name = p_name;
            this.variant = p_variant;
            this.producer = p_producer;
            this.kcal = p_kcal;
            this.carbs = p_carbs;
            this.protein = p_protein;
            this.fat = p_fat;
            this.thumbSrc = p_thumbSrc;
        }
    }
}
