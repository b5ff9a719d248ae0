/*
 * Groups an item's name, unit, category, brand and barcode in EntryDetails.
 */
package de.garmenia.foodlogger;

public class EntryHolder {
	public EntryHolder(){
	}
	public class EntryDetails {
		String name;
		String unit;
		String category;
		String brand;
		String barcode;
	}
}
