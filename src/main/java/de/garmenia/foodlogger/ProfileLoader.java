/*
 * Fetches the user's profile with an authenticated GET and reads gender, birth date parts, height
 * and daily energy from the XML reply. fetchProfile stores the credentials, runs the inherited
 * request, and on status 200 passes the inherited responseStream to ProfileParser. Request and
 * parse errors are recorded in the inherited responseCode and responseMessage instead of being
 * thrown. The profile lives in a field, so a failed call returns whatever the previous call left
 * there, or an empty profile on the first call.
 */
package de.garmenia.foodlogger;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProfileLoader extends HttpGetClient {
    private String email = "";
    private String password = "";
    private boolean keepLoggedIn = false;
    /**
     * Starts as an all-empty profile and is replaced only by a successful parse.
     */
    private UserProfile profile = new UserProfile();

    public UserProfile fetchProfile(String p_strUrl, Context p_context, String p_strEmail, String p_strPassword, boolean p_bKeepLoggedIn, Context p_dialogContext) throws IOException {
        this.email = p_strEmail;
        this.password = p_strPassword;
        this.keepLoggedIn = p_bKeepLoggedIn;
        try {
            this.requestGetWithAuth(p_strUrl, this.email, this.password, p_context);
            // On a non-200 status the current profile field is returned unchanged; the finally
            // block still runs after this return.
            if (this.responseCode != 200) {
                this.connection.disconnect();
                if (this.responseStream != null) {
                    this.responseStream.close();
                }
                return this.profile;
            }
            this.profile = new ProfileParser().parse(this.responseStream);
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
            // Uses the same code 5 as a parse failure, so only the message tells the two cases
            // apart.
            ex.printStackTrace();
            this.responseCode = 5;
            this.responseMessage = "Keine Daten gesendet";
        } finally {
            this.connection.disconnect();
            if (this.responseStream != null) {
                this.responseStream.close();
            }
        }
        return this.profile;
    }

    /**
     * Every value is kept as a string exactly as read from the reply. The no-argument form sets
     * every field to "".
     */
    public class UserProfile {
        public String dailyEnergy;
        public String dayOfBirth;
        public String gender;
        public String heightCm;
        public String monthOfBirth;
        public String weightKg;
        public String yearOfBirth;

        public UserProfile() {
            this.gender = "";
            this.yearOfBirth = "";
            this.monthOfBirth = "";
            this.dayOfBirth = "";
            this.heightCm = "";
            this.dailyEnergy = "";
            this.weightKg = "";
        }

        private UserProfile(String p_gender, String p_yearOfBirth, String p_monthOfBirth, String p_dayOfBirth, String p_heightCm, String p_dailyEnergy, String p_weightKg) {
            this.gender = p_gender;
            this.yearOfBirth = p_yearOfBirth;
            this.monthOfBirth = p_monthOfBirth;
            this.dayOfBirth = p_dayOfBirth;
            this.heightCm = p_heightCm;
            this.dailyEnergy = p_dailyEnergy;
            this.weightKg = p_weightKg;
        }
    }

    /**
     * Walks the whole document: it reads known leaf elements, descends into known container
     * elements, and skips every other subtree.
     */
    public class ProfileParser {
        public UserProfile parse(BufferedInputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return parseProfile(parser);
        }

        /**
         * The loop starts with next(), so the root start tag reached by parse is never examined
         * and so never skipped; otherwise skipElement would consume the whole document. If their
         * elements are absent, height and daily energy default to "0" and the other fields to "".
         */
        private UserProfile parseProfile(XmlPullParser parser) throws IOException, XmlPullParserException {
            String strGender = "";
            String strYearOfBirth = "";
            String strMonthOfBirth = "";
            String strDayOfBirth = "";
            String strHeightCm = "0";
            String strDailyEnergy = "0";
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String strName = parser.getName();
                    if (strName.equals("gender")) {
                        strGender = readText(parser);
                    } else if (strName.equals("yearofbirth")) {
                        strYearOfBirth = readText(parser);
                    } else if (strName.equals("monthofbirth")) {
                        strMonthOfBirth = readText(parser);
                    } else if (strName.equals("dayofbirth")) {
                        strDayOfBirth = readText(parser);
                    } else if (strName.equals("heightcm")) {
                        // "dvkj" fills the daily energy value. All names are matched exactly and
                        // case-sensitively.
                        strHeightCm = readText(parser);
                    } else if (strName.equals("dvkj")) {
                        strDailyEnergy = readText(parser);
                    } else if (strName.equals("settings") || strName.equals("dayseparatorlist") || strName.equals("dayseparator") || strName.equals("name") || strName.equals("starthod") || strName.equals("centerhod") || strName.equals("endhod")) {
                        // these elements are descended into instead of being skipped
                    } else {
                        // Anything else, including unknown containers, is skipped with its
                        // children, so same-named tags nested inside it are never read as profile
                        // fields.
                        skipElement(parser);
                    }
                }
            }
            // Weight is not read from this reply, so it is always "0" here.
            return new UserProfile(strGender, strYearOfBirth, strMonthOfBirth, strDayOfBirth, strHeightCm, strDailyEnergy, "0");
        }

        /**
         * Unlike the other readText helpers, this one checks no tag names. It returns the decoded
         * text and leaves the parser on the element's end tag; for an element without text it
         * leaves the parser on whatever event follows the start tag.
         */
        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = NutritionPrefs.decodeHtmlEntities(parser.getText());
                parser.nextTag();
            }
            return result;
        }

        // skips the current start tag together with all of its nested children
        private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Must be called on a start tag; otherwise the depth count would not match any
            // element.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Counts nesting from the current start tag. For <a><b/></a>, depth goes 1, then 2 on
            // <b>, 1 on </b> and 0 on </a>. This leaves the parser on the matching end tag, so the
            // caller's next() resumes after the element.
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                }
            }
        }
    }
}
