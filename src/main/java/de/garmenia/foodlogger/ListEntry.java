package de.garmenia.foodlogger;

/** A local list as AddProductToListDialog offers it: its name and its uid on the server. */
class ListEntry {
    String name;
    String uid;

    ListEntry(String name, String uid) {
        this.name = name;
        this.uid = uid;
    }
}
