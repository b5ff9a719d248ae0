package de.garmenia.foodlogger;

/** One row of ProductSearchAdapter: a search result or a favourite. */
class FoodListItem {
    long id;
    long itemId;
    String name;
    String manufacturer;
    String details;
    boolean selected = false;

    FoodListItem(long id, String name, String manufacturer, String details) {
        this.id = id;
        this.itemId = id;
        this.name = name;
        this.manufacturer = manufacturer;
        this.details = details;
    }
}
