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
     * Position des ersten Favoriten mit diesem Anfangsbuchstaben
     */
    public int position;
    /**
     * true wenn für diesen Index Eintrag schon ergebnisse vorhanden sind
     */
    public boolean hasEntries;

    /**
     * Konstruktor
     */
    public IndexEntry(String text) {
        this.text = text;
        position = 0;
        hasEntries = false;
    }

    /**
     * text stays null; position and hasEntries keep the Java defaults 0 and false, as in the other
     * constructor.
     */
    public IndexEntry() {

    }

}
