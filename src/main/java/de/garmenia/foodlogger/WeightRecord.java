/*
 * Holds one weight entry as strings; the list adapter reads the date as epoch seconds.
 */
package de.garmenia.foodlogger;

public class WeightRecord {
    public String date = "";
    public String weight = "0";

    public WeightRecord() {
    }

    public WeightRecord(String p_date, String p_weight) {
        this.date = p_date;
        this.weight = p_weight;
    }
}
