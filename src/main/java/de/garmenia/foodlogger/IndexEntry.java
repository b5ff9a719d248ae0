package de.garmenia.foodlogger;

/**
 * Helper Class für die Buchstaben Liste
 */
class IndexEntry {
    /**
     * der Buchstabe
     */
    public String text;
    /**
     * anzahl der suchtreffer pro Anfangsbuchstabe
     */
    public int count;
    /**
     * true wenn für diesen Index Eintrag schon ergebnisse vorhanden sind
     */
    public boolean hasEntries;

    /**
     * Konstruktor
     */
    public IndexEntry(String text) {
        this.text = text;
        count = 0;
        hasEntries = false;
    }

    /**
     * text stays null; count and hasEntries keep the Java defaults 0 and false, as in the other
     * constructor.
     */
    public IndexEntry() {

    }

}
