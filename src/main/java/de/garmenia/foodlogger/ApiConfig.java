package de.garmenia.foodlogger;

public class ApiConfig {
    // Basis-URL der API ohne Schema
    public static String apiBaseUrl = "//fddb.info/api/v14/";
    /**
     * Prefixing this to the scheme-relative apiBaseUrl gives the full https address.
     */
    private static String scheme = "https:";
}
