package de.garmenia.foodlogger;

public class ApiConfig {
    // Basis-URL der API ohne Schema; die Java-Property foodlogger.api zeigt sie auf einen anderen Server
    public static String apiBaseUrl = System.getProperty("foodlogger.api", "//fddb.info/api/v14/");
    /**
     * Prefixing this to the scheme-relative apiBaseUrl gives the full https address.
     */
    private static String scheme = "https:";

    // Endpunkte, alle ohne Schema (die HTTP-Clients setzen http: oder https: davor)
    public static String baseUrl = apiBaseUrl + "user/";
    public static String profileUrl = baseUrl + "profile.xml";
    public static String saveProfileUrl = baseUrl + "profile_save.xml";
    public static String writeWeightUrl = baseUrl + "add_weight.xml";
    public static String favoritesUrl = baseUrl;
    public static String markersUrl = baseUrl + "favorites.xml";
    public static String diaryBaseUrl = apiBaseUrl + "diary/";
    public static String diaryDayUrl = diaryBaseUrl + "day";
    public static String listBaseUrl = apiBaseUrl + "list/";
    public static String itemBaseUrl = apiBaseUrl + "item/";
    public static String SEARCH_URL = apiBaseUrl + "search/item.xml";
    public static String activityBaseUrl = apiBaseUrl + "activity/";
}
