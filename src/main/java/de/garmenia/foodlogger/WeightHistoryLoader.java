/*
 * Loads weight data through authenticated GET requests and turns the XML reply either into a full
 * list of dated weights or into a single latest entry. Both fetch methods follow one pattern: run
 * the inherited request, return an empty result on a non-200 status, otherwise hand the inherited
 * responseStream to a parser, and release the connection and stream in finally. Request and parse
 * errors are recorded in the inherited responseCode and responseMessage. Both parsers read element
 * text through the outer readText.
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

public class WeightHistoryLoader extends HttpGetClient {
    /**
     * Expects the parser on the start tag named tag and leaves it on that tag's end tag. Returns
     * the entity-decoded text, or "" for an empty element. Nested content fails the final require
     * with an XmlPullParserException.
     */
    public String readText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = NutritionPrefs.decodeHtmlEntities(parser.getText());
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tag);
        return text;
    }

    public LatestWeight fetchLatestWeight(String p_strUrl, String p_strEmail, String p_strPassword, Context p_dialogContext) throws IOException {
        // Empty date and weight mean no data. This same object is returned on every failure path
        // and is passed into the parser as its fallback.
        LatestWeight latestWeight = new LatestWeight("", "");
        try {
            this.requestGetWithAuth(p_strUrl, p_strEmail, p_strPassword, p_dialogContext);
            if (this.responseCode != 200) {
                this.connection.disconnect();
                if (this.responseStream != null) {
                    this.responseStream.close();
                }
                return latestWeight;
            }
            // Returning from inside try still runs the finally block, so the stream is closed only
            // after parsing has finished.
            return new LatestWeightParser().parse(this.responseStream, p_strEmail, latestWeight);
        } catch (SocketTimeoutException e) {
            // Timeouts are caught before IOException because SocketTimeoutException is its
            // subclass. Codes 1, 3, 4 and 5 tell the caller which kind of failure occurred.
            e.printStackTrace();
            this.responseCode = 1;
            this.responseMessage = "SocketTimeoutException";
        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.responseCode = 3;
            this.responseMessage = "MalformedURLException";
        } catch (IOException e) {
            e.printStackTrace();
            this.responseCode = 4;
            this.responseMessage = "IOException";
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            this.responseCode = 5;
            this.responseMessage = "XMLPullParserException";
        } catch (NullPointerException ex) {
            // A null pointer is only logged, leaving responseCode as the request set it.
            ex.printStackTrace();
        } finally {
            this.connection.disconnect();
            if (this.responseStream != null) {
                this.responseStream.close();
            }
        }
        return latestWeight;
    }

    public List<WeightHistoryItem> fetchWeightHistory(String p_strUrl, String p_strEmail, String p_strPassword, Context p_dialogContext) throws IOException {
        // Returned empty on every failure path, so the caller must check responseCode to tell a
        // failure from a user with no history.
        List<WeightHistoryItem> weightHistory = new ArrayList<>();
        try {
            this.requestGetWithAuth(p_strUrl, p_strEmail, p_strPassword, p_dialogContext);
            if (this.responseCode != 200) {
                this.connection.disconnect();
                if (this.responseStream != null) {
                    this.responseStream.close();
                }
                return weightHistory;
            }
            return new WeightHistoryParser().parse(this.responseStream, p_strEmail, weightHistory);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            this.responseCode = 1;
            this.responseMessage = "SocketTimeoutException";
        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.responseCode = 3;
            this.responseMessage = "MalformedURLException";
        } catch (IOException e) {
            e.printStackTrace();
            this.responseCode = 4;
            this.responseMessage = "IOException";
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            this.responseCode = 5;
            this.responseMessage = "XMLPullParserException";
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } finally {
            this.connection.disconnect();
            if (this.responseStream != null) {
                this.responseStream.close();
            }
        }
        return weightHistory;
    }

    /**
     * One entry of the history reply, holding the raw date and weight strings.
     */
    public class WeightHistoryItem {
        public String date = "";
        public String weight = "0";

        public WeightHistoryItem(String p_date, String p_weight) {
            this.date = p_date;
            this.weight = p_weight;
        }
    }

    /**
     * Same shape as WeightHistoryItem, but returned on its own by fetchLatestWeight.
     */
    public class LatestWeight {
        public String date = "";
        public String weight = "0";

        public LatestWeight(String p_date, String p_weight) {
            this.date = p_date;
            this.weight = p_weight;
        }
    }

    public class WeightHistoryParser {
        public WeightHistoryParser() {
        }

        /**
         * nextTag moves past the prologue to the root start tag, and parseHistory begins its event
         * loop there.
         */
        public List<WeightHistoryItem> parse(BufferedInputStream in, String userEmail, List<WeightHistoryItem> p_weightList) throws IOException, XmlPullParserException {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return parseHistory(parser, userEmail, p_weightList);
        }

        private final String placeholder = null;

        /**
         * The date and weight gathered from child elements are added as one item at each
         * </history>. For example, <history><date>86400</date><weight>72.5</weight></history> adds
         * ("86400", "72.5"). After each item both values are reset to "", so a later history
         * element without a weight yields "" rather than the initial "0".
         */
        private List<WeightHistoryItem> parseHistory(XmlPullParser parser, String userEmail, List<WeightHistoryItem> p_weightList) throws IOException, XmlPullParserException {
            int event = parser.getEventType();
            String strTmpDate = "";
            String strTmpWeight = "0";
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        System.out.println("Start document");
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (!name.equals("date")) {
                            if (!name.equals("weight")) {
                                break;
                            } else {
                                // The outer readText leaves the parser on </weight>, so the event
                                // fetched at the bottom of the loop is the one after the element.
                                strTmpWeight = WeightHistoryLoader.this.readText(parser, name);
                                break;
                            }
                        } else {
                            strTmpDate = WeightHistoryLoader.this.readText(parser, name);
                            break;
                        }
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("history")) {
                            p_weightList.add(new WeightHistoryItem(strTmpDate, strTmpWeight));
                            strTmpDate = "";
                            strTmpWeight = "";
                            break;
                        } else {
                            break;
                        }
                }
                // Advancing here, after the switch, means each event is examined exactly once,
                // including the root start tag reached by parse.
                event = parser.next();
            }
            return p_weightList;
        }
    }

    public class LatestWeightParser {
        public LatestWeightParser() {
        }

        public LatestWeight parse(BufferedInputStream in, String userEmail, LatestWeight p_latestWeight) throws IOException, XmlPullParserException {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return parseLatest(parser, userEmail, p_latestWeight);
        }

        private final String placeholder = null;

        /**
         * Scans every history element and keeps only the last one's date and weight, so "latest"
         * means last in document order. If there is no history element, the passed-in fallback is
         * returned unchanged.
         */
        private LatestWeight parseLatest(XmlPullParser parser, String userEmail, LatestWeight p_latestWeight) throws IOException, XmlPullParserException {
            int event = parser.getEventType();
            LatestWeight result = p_latestWeight;
            String strTmpDate = "";
            String strTmpWeight = "";
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        System.out.println("Start document");
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (!name.equals("date")) {
                            if (!name.equals("weight")) {
                                break;
                            } else {
                                strTmpWeight = WeightHistoryLoader.this.readText(parser, name);
                                break;
                            }
                        } else {
                            strTmpDate = WeightHistoryLoader.this.readText(parser, name);
                            break;
                        }
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("history")) {
                            // A fresh object is created each time, so the fallback passed in by
                            // fetchLatestWeight is never modified.
                            result = new LatestWeight(strTmpDate, strTmpWeight);
                            strTmpDate = "";
                            strTmpWeight = "";
                            break;
                        } else {
                            break;
                        }
                }
                event = parser.next();
            }
            return result;
        }
    }
}
