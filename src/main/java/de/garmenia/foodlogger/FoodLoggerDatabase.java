/*
 * Keeps a food-logging app's local data in one SQLite database. It holds saved products with
 * nutrient values, named serving sizes, body-weight entries, user profiles, shopping lists with
 * their items, an activity catalogue, and a diary table that this class only creates and drops.
 * Every column except each table's integer row key is TEXT, so numbers go in and come out as
 * strings that callers parse. Writers copy fields of the nested value classes into ContentValues,
 * and readers rebuild those classes from cursor columns by position, which ties them to the column
 * order written in onCreate. Most methods get the helper's database, run one statement or one
 * transaction, and then close it.
 */
package de.garmenia.foodlogger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The framework calls onCreate the first time the file is opened and onUpgrade when
 * DATABASE_VERSION is higher than the version stored in the file. Both paths end with the same set
 * of empty or existing tables.
 */
public class FoodLoggerDatabase extends SQLiteOpenHelper {
    /**
     * These two table names are package-visible, unlike the others, so other classes in the
     * package can name them, for example as the argument to clearTable or countRows.
     */
    static final String DIARY_TABLE = "diary";
    static final String WEIGHT_TABLE = "weight";
    private static final String DATABASE_NAME = "foodlogger";
    /**
     * Raising this number makes the next open run onUpgrade, which drops every table with all its
     * rows before recreating them empty.
     */
    private static final int DATABASE_VERSION = 33;
    private static final String FAVORITES_TABLE = "favorites";
    /**
     * Column names of the favorites table. They are declared in a different order from the columns
     * in onCreate, and the readers index cursor columns by the onCreate order, not by this one.
     */
    private static final String FAVORITE_ID = "id";
    private static final String FAVORITE_P_ID = "p_id";
    private static final String FAVORITE_NAME = "p_name";
    private static final String FAVORITE_OPTION = "p_option";
    private static final String FAVORITE_KJ = "p_KJ";
    private static final String FAVORITE_KCAL = "p_KCAL";
    private static final String FAVORITE_KH = "p_KH";
    private static final String FAVORITE_ZUCKER = "p_Zucker";
    private static final String FAVORITE_EW = "p_EW";
    private static final String FAVORITE_FETT = "p_F";
    private static final String FAVORITE_GES_FETT = "p_GF";
    private static final String FAVORITE_NATRIUM = "p_Natrium";
    private static final String FAVORITE_GRUPPE = "p_Gruppe";
    private static final String FAVORITE_BALLAST = "p_Ballast";
    private static final String FAVORITE_MENGE = "p_menge";
    private static final String FAVORITE_EINHEIT = "p_einheit";
    private static final String FAVORITE_HERSTELLER = "p_hersteller";
    private static final String SERVINGS_TABLE = "servings";
    /**
     * Servings are looked up and deleted by serving_product_id. The serving_id row key is only
     * read back into Serving.id.
     */
    private static final String SERVING_ID = "serving_id";
    private static final String SERVING_PRODUCT_ID = "serving_product_id";
    private static final String SERVING_NAME = "serving_name";
    private static final String SERVING_WEIGHT = "serving_weight";
    /**
     * Weight rows are matched by weight_date in updateWeight and hasWeightDate. Nothing in the
     * schema makes a date unique, so several rows can share one.
     */
    private static final String WEIGHT_ID = "weight_id";
    private static final String WEIGHT_DATE = "weight_date";
    private static final String WEIGHT_AMOUNT = "weight_amount";
    private static final String PROFILE_TABLE = "profile";
    private static final String PROFILE_ID = "profile_id";
    /**
     * The profile user column is the lookup key for hasProfile, getProfile and updateProfile. The
     * profile_id row key is only read back.
     */
    private static final String PROFILE_USER = "fddb_user";
    private static final String PROFILE_GENDER = "profile_gender";
    private static final String PROFILE_YOB = "profile_yob";
    private static final String PROFILE_MOB = "profile_mob";
    private static final String PROFILE_DOB = "profile_dob";
    private static final String PROFILE_HEIGHT_CM = "profile_heightcm";
    private static final String PROFILE_KJ_PER_DAY = "profile_kjperday";
    private static final String LISTS_TABLE = "lists";
    /**
     * Lists are found by the list_uid string. list_idx is the row key that SQLite assigns on
     * insert.
     */
    private static final String LIST_IDX = "list_idx";
    private static final String LIST_UID = "list_uid";
    private static final String LIST_NAME = "list_name";
    private static final String LIST_TIMESTAMP = "list_timestamp";
    private static final String LIST_NUM_SERVINGS = "list_num_Servings";
    private static final String LIST_ITEMS_TABLE = "list_items";
    private static final String LISTITEM_IDX = "listitem_idx";
    /**
     * An item belongs to a list through listitem_list_uid. listitem_item_uid and listitem_id are
     * two separate keys, used by deleteListItemByItem and deleteListItem respectively.
     */
    private static final String LISTITEM_LIST_UID = "listitem_list_uid";
    private static final String LISTITEM_ITEM_UID = "listitem_item_uid";
    private static final String LISTITEM_ID = "listitem_id";
    private static final String LISTITEM_NAME = "listitem_name";
    private static final String LISTITEM_SERVING = "listitem_serving";

    /**
     * Holds the same column string as LISTITEM_LIST_UID, so the two constants can be used in place
     * of each other.
     */
    private static final String LIST_ITEM_LIST_UID = LISTITEM_LIST_UID;
    private static final String ACTIVITIES_TABLE = "activities";
    private static final String ACTIVITY_IDX = "activity_idx";
    private static final String ACTIVITY_ID = "activity_id";
    private static final String ACTIVITY_IS_NODE = "activity_is_node";
    private static final String ACTIVITY_PARENT = "activity_parent";
    private static final String ACTIVITY_NAME = "activity_name";
    private static final String ACTIVITY_DESCRIPTION = "activity_description";
    private static final String ACTIVITY_KJPERMINPERKG = "activity_kjperkgpermin";

    /**
     * Only the name and version are recorded here. The file is created or upgraded on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public FoodLoggerDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * IF NOT EXISTS on every table lets onUpgrade and dropAllTables call this right after
     * dropping. When some tables still exist, only the missing ones are created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the cursor indexes used by getFavorites and searchFavorites: 0
        // id, 1 p_id, 2 p_name, 3 p_option, 4 p_KJ, 5 p_KCAL, 6 p_KH, 7 p_EW, 8 p_F, 9 p_GF, 10
        // p_Zucker, 11 p_Natrium, 12 p_Gruppe, 13 p_Ballast, 14 p_menge, 15 p_einheit, 16
        // p_hersteller. Inserting a column in the middle shifts every later index in both readers.
        String table = "CREATE TABLE IF NOT EXISTS " + FAVORITES_TABLE + "(" + FAVORITE_ID + " INTEGER PRIMARY KEY," + FAVORITE_P_ID + " TEXT," + FAVORITE_NAME + " TEXT," + FAVORITE_OPTION + " TEXT," + FAVORITE_KJ + " TEXT," + FAVORITE_KCAL + " TEXT," + FAVORITE_KH + " TEXT," + FAVORITE_EW + " TEXT," + FAVORITE_FETT + " TEXT," + FAVORITE_GES_FETT + " TEXT," + FAVORITE_ZUCKER + " TEXT," + FAVORITE_NATRIUM + " TEXT," + FAVORITE_GRUPPE + " TEXT," + FAVORITE_BALLAST + " TEXT," + FAVORITE_MENGE + " TEXT," + FAVORITE_EINHEIT + " TEXT," + FAVORITE_HERSTELLER + " TEXT" + ")";
        db.execSQL(table);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SERVINGS_TABLE + "(" + SERVING_ID + " INTEGER PRIMARY KEY," + SERVING_PRODUCT_ID + " TEXT," + SERVING_NAME + " TEXT," + SERVING_WEIGHT + " TEXT" + ")");
        // getWeights reads SELECT * by position, so the order row key, date, amount must stay as
        // written.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + WEIGHT_TABLE + "(" + WEIGHT_ID + " INTEGER PRIMARY KEY," + WEIGHT_DATE + " TEXT," + WEIGHT_AMOUNT + " TEXT" + ")");
        db.execSQL(" CREATE TABLE IF NOT EXISTS " + PROFILE_TABLE + "(" + PROFILE_ID + " INTEGER PRIMARY KEY," + PROFILE_USER + " TEXT," + PROFILE_GENDER + " TEXT," + PROFILE_YOB + " TEXT," + PROFILE_MOB + " TEXT," + PROFILE_DOB + " TEXT," + PROFILE_HEIGHT_CM + " TEXT," + PROFILE_KJ_PER_DAY + " TEXT" + ")");
        // getLists and searchLists read columns 0 to 4 by position in exactly this order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + LISTS_TABLE + "(" + LIST_IDX + " INTEGER PRIMARY KEY," + LIST_UID + " TEXT," + LIST_NAME + " TEXT," + LIST_TIMESTAMP + " TEXT," + LIST_NUM_SERVINGS + " TEXT" + ")");
        // getListItems reads columns 0 to 5 in this order. It sends column 3, listitem_id, into
        // ListItem.itemId through setItemKey.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + LIST_ITEMS_TABLE + "(" + LISTITEM_IDX + " INTEGER PRIMARY KEY," + LIST_ITEM_LIST_UID + " TEXT," + LISTITEM_ITEM_UID + " TEXT," + LISTITEM_ID + " TEXT," + LISTITEM_NAME + " TEXT," + LISTITEM_SERVING + " TEXT" + ")");
        // No method in this class reads or writes the diary columns. The table is created and
        // dropped here and can be emptied or counted through clearTable and countRows with
        // DIARY_TABLE.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DIARY_TABLE + "(diary_idx INTEGER PRIMARY KEY,diary_date TEXT,diary_timestamp TEXT,diary_type TEXT,diary_p_id TEXT,diary_p_name TEXT,diary_p_option TEXT,diary_p_group TEXT,diary_p_hersteller TEXT,diary_p_serving_amount TEXT,diary_p_unit TEXT,diary_amount TEXT,diary_aggregate TEXT,diary_kj TEXT,diary_kcal TEXT,diary_kh TEXT,diary_sugar TEXT,diary_ew TEXT,diary_fat TEXT,diary_fat_sat TEXT,diary_ballast TEXT,diary_water TEXT,diary_alcohol TEXT,diary_p_v_a TEXT,diary_p_v_b1 TEXT,diary_p_v_b2 TEXT,diary_p_v_b6 TEXT,diary_p_v_b12 TEXT,diary_p_v_c TEXT,diary_p_v_d TEXT,diary_p_ve TEXT,diary_m_eisen TEXT,diary_m_calcium TEXT,diary_m_magnesium TEXT,diary_m_zink TEXT,diary_m_kupfer TEXT,diary_m_schwefel TEXT,diary_m_managn TEXT,diary_m_chlor TEXT,diary_m_fluor TEXT,diary_m_kalium TEXT,diary_m_phosphor TEXT,diary_m_jod TEXT,diary_datytime TEXT,diary_activity_id TEXT,diary_activity_name TEXT,diary_activity_duration TEXT,diary_activity_kj TEXT)");
        // getActivities skips column 0, the row key, and reads columns 1 to 6 in this order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ACTIVITIES_TABLE + "(" + ACTIVITY_IDX + " INTEGER PRIMARY KEY," + ACTIVITY_ID + " TEXT," + ACTIVITY_IS_NODE + " TEXT," + ACTIVITY_PARENT + " TEXT," + ACTIVITY_NAME + " TEXT," + ACTIVITY_DESCRIPTION + " TEXT," + ACTIVITY_KJPERMINPERKG + " TEXT" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String table1 = "DROP TABLE IF EXISTS " + FAVORITES_TABLE;
        db.execSQL(table1);
        String table2 = "DROP TABLE IF EXISTS " + SERVINGS_TABLE;
        db.execSQL(table2);
        String table3 = "DROP TABLE IF EXISTS " + WEIGHT_TABLE;
        db.execSQL(table3);
        String table4 = "DROP TABLE IF EXISTS " + PROFILE_TABLE;
        db.execSQL(table4);
        String table5 = "DROP TABLE IF EXISTS " + LISTS_TABLE;
        db.execSQL(table5);
        String table6 = "DROP TABLE IF EXISTS " + LIST_ITEMS_TABLE;
        db.execSQL(table6);
        String table7 = "DROP TABLE IF EXISTS " + DIARY_TABLE;
        db.execSQL(table7);
        String table8 = "DROP TABLE IF EXISTS " + ACTIVITIES_TABLE;
        db.execSQL(table8);
        onCreate(db);
    }

    /**
     * Runs the same drop-and-recreate as onUpgrade, but on demand, leaving every table empty.
     * getReadableDatabase normally returns the same writable instance as getWritableDatabase,
     * which is what the DROP statements need.
     */
    public void dropAllTables()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String table1 = "DROP TABLE IF EXISTS " + FAVORITES_TABLE;
        db.execSQL(table1);
        String table2 = "DROP TABLE IF EXISTS " + SERVINGS_TABLE;
        db.execSQL(table2);
        String table3 = "DROP TABLE IF EXISTS " + WEIGHT_TABLE;
        db.execSQL(table3);
        String table4 = "DROP TABLE IF EXISTS " + PROFILE_TABLE;
        db.execSQL(table4);
        String table5 = "DROP TABLE IF EXISTS " + LISTS_TABLE;
        db.execSQL(table5);
        String table6 = "DROP TABLE IF EXISTS " + LIST_ITEMS_TABLE;
        db.execSQL(table6);
        String table7 = "DROP TABLE IF EXISTS " + DIARY_TABLE;
        db.execSQL(table7);
        String table8 = "DROP TABLE IF EXISTS " + ACTIVITIES_TABLE;
        db.execSQL(table8);
        // Recreating the tables right away means later queries find empty tables rather than
        // missing ones.
        onCreate(db);
    }

    /**
     * No row key is put, so SQLite assigns the next one and favorite.id is not stored. The schema
     * has no unique constraint on p_id, so inserting the same product twice stores two rows;
     * hasFavorite can check first.
     */
    void insertFavorite(Favorite favorite) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FAVORITE_P_ID, favorite.getPId());
        values.put(FAVORITE_NAME, favorite.getName());
        values.put(FAVORITE_OPTION, favorite.getOption());
        values.put(FAVORITE_KJ, favorite.getKj());
        values.put(FAVORITE_KCAL, favorite.getKcal());
        values.put(FAVORITE_KH, favorite.getKh());
        values.put(FAVORITE_EW, favorite.getEw());
        values.put(FAVORITE_FETT, favorite.getFat());
        values.put(FAVORITE_GES_FETT, favorite.getGf());
        // The value from getSugar goes into the p_Zucker column, and getFavorites reads it back
        // from index 10 into setSugar.
        values.put(FAVORITE_ZUCKER, favorite.getSugar());
        values.put(FAVORITE_NATRIUM, favorite.getNatrium());
        values.put(FAVORITE_GRUPPE, favorite.getGruppe());
        values.put(FAVORITE_BALLAST, favorite.getBallast());
        values.put(FAVORITE_MENGE, favorite.getMenge());
        values.put(FAVORITE_EINHEIT, favorite.getEinheit());
        values.put(FAVORITE_HERSTELLER, favorite.getHersteller());
        db.insert(FAVORITES_TABLE, null, values);
        // Closing releases the helper's open database; the next getWritableDatabase or
        // getReadableDatabase call opens it again.
        db.close();
    }

    /**
     * Only uid, name, timestamp and servings count are written; list_idx comes from SQLite, and
     * list.index is not stored. Duplicate uids are allowed by the schema, and hasList can check
     * first.
     */
    void insertList(FoodLoggerDatabase.ShoppingList list) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LIST_UID, list.getUid());
        values.put(LIST_NAME, list.getName());
        values.put(LIST_TIMESTAMP, list.getTimestamp());
        values.put(LIST_NUM_SERVINGS, list.getNumServings());
        db.insert(LISTS_TABLE, null, values);
        db.close();
    }

    /**
     * The item's index field is not written; listitem_idx is assigned by SQLite.
     */
    void insertListItem(FoodLoggerDatabase.ListItem listItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LIST_ITEM_LIST_UID, listItem.getListUid());
        values.put(LISTITEM_ITEM_UID, listItem.getItemUid());
        values.put(LISTITEM_ID, listItem.getItemId());
        values.put(LISTITEM_NAME, listItem.getName());
        values.put(LISTITEM_SERVING, listItem.getServing());
        db.insert(LIST_ITEMS_TABLE, null, values);
        db.close();
    }

    /**
     * Adds one serving row; the serving_id key is assigned by SQLite. insertServings adds many
     * rows in one transaction.
     */
    void insertServing(FoodLoggerDatabase.Serving serving) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SERVING_PRODUCT_ID, serving.getProductId());
        values.put(SERVING_NAME, serving.getName());
        values.put(SERVING_WEIGHT, serving.getWeight());
        db.insert(SERVINGS_TABLE, null, values);
        db.close();
    }

    /**
     * Only date and amount are written; the row key comes from SQLite. Adding a date that already
     * exists creates a second row with that date.
     */
    void insertWeight(String id, String date, String amount) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(WEIGHT_DATE, date);
        values.put(WEIGHT_AMOUNT, amount);
        db.insert(WEIGHT_TABLE, null, values);
        db.close();
    }

    /**
     * Inserts a profile row with all seven text fields. updateProfile changes an existing row for
     * the same user, and hasProfile tells which of the two applies.
     */
    void insertProfile(Profile profile) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PROFILE_USER, profile.getUser());
        values.put(PROFILE_GENDER, profile.getGender());
        values.put(PROFILE_YOB, profile.getYob());
        values.put(PROFILE_MOB, profile.getMob());
        values.put(PROFILE_DOB, profile.getDob());
        values.put(PROFILE_HEIGHT_CM, profile.getHeightCm());
        values.put(PROFILE_KJ_PER_DAY, profile.getKjPerDay());
        db.insert(PROFILE_TABLE, null, values);
        db.close();
    }

    /**
     * All rows are written in one transaction. setTransactionSuccessful before endTransaction
     * commits them together, so there is one commit for the whole list rather than one per insert.
     * An empty list commits nothing.
     */
    void insertActivities(List<FoodLoggerDatabase.Activity2> activities) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        for (FoodLoggerDatabase.Activity2 activity : activities) {
            // A new ContentValues per activity, so no value from the previous row is carried over.
            ContentValues values = new ContentValues();
            values.put(ACTIVITY_ID, activity.id);
            values.put(ACTIVITY_IS_NODE, activity.isNode);
            values.put(ACTIVITY_PARENT, activity.parent);
            values.put(ACTIVITY_NAME, activity.name);
            values.put(ACTIVITY_DESCRIPTION, activity.description);
            values.put(ACTIVITY_KJPERMINPERKG, activity.kjPerKgPerMin);
            db.insert(ACTIVITIES_TABLE, null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Rewrites all four columns on every row whose list_uid equals list.getUid(). The uid appears
     * in both SET and WHERE, so it stays the same. The result is the number of rows changed, 0
     * when no list has that uid.
     */
    public int updateList(FoodLoggerDatabase.ShoppingList list) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LIST_UID, list.getUid());
        values.put(LIST_NAME, list.getName());
        values.put(LIST_TIMESTAMP, list.getTimestamp());
        values.put(LIST_NUM_SERVINGS, list.getNumServings());
        return db.update(LISTS_TABLE, values, LIST_UID + " = ?", new String[]{list.getUid()});
    }

    /**
     * Every row with the given date gets the new amount. With two rows dated the same, both change
     * and the method returns 2. A result of 0 means no row had that date, which hasWeightDate can
     * tell beforehand.
     */
    public int updateWeight(FoodLoggerDatabase.Weight weight) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(WEIGHT_DATE, weight.getDate());
        values.put(WEIGHT_AMOUNT, weight.getAmount());
        return db.update(WEIGHT_TABLE, values, WEIGHT_DATE + " = ?", new String[]{weight.getDate()});
    }

    /**
     * Matches by the user column, so every profile row with that user is overwritten with all
     * seven fields. The return value is the number of rows changed.
     */
    public int updateProfile(Profile profile) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PROFILE_USER, profile.getUser());
        values.put(PROFILE_GENDER, profile.getGender());
        values.put(PROFILE_YOB, profile.getYob());
        values.put(PROFILE_MOB, profile.getMob());
        values.put(PROFILE_DOB, profile.getDob());
        values.put(PROFILE_HEIGHT_CM, profile.getHeightCm());
        values.put(PROFILE_KJ_PER_DAY, profile.getKjPerDay());
        return db.update(PROFILE_TABLE, values, PROFILE_USER + " = ?", new String[]{profile.getUser()});
    }

    /**
     * DELETE removes all rows but keeps the table. The name is pasted into the SQL, so it must be
     * an existing table, such as DIARY_TABLE or WEIGHT_TABLE. An unknown name makes execSQL throw
     * SQLiteException. The tables do not use AUTOINCREMENT, so after emptying one, the next
     * inserted row gets key 1 again.
     */
    public void clearTable(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        String clearDBQuery = "DELETE FROM " + table + ";";
        db.execSQL(clearDBQuery);
    }

    /**
     * count(*) always yields exactly one row, even for an empty table, so moveToFirst succeeds and
     * getLong(0) returns 0 when the table has no rows.
     */
    public long countRows(String table) {
        long ret;
        String countQuery = "SELECT count(*) FROM "+table;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        ret = cursor.getLong(0);
        cursor.close();
        db.close();
        return ret;
    }

    /**
     * Deletes every row with that p_id, including duplicates. getPId returns a String, so
     * String.valueOf turns a null into the text "null", which matches only rows that store that
     * text.
     */
    public void deleteFavorite(FoodLoggerDatabase.Favorite favorite) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(FAVORITES_TABLE, FAVORITE_P_ID + " = ?",
                new String[]{String.valueOf(favorite.getPId())});
        db.close();
    }

    /**
     * Removes all servings of one product at once. String.valueOf maps a null productId to the
     * text "null".
     */
    public void deleteServings(String productId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(SERVINGS_TABLE, SERVING_PRODUCT_ID + " = ?",
                new String[]{String.valueOf(productId)});
        db.close();
    }

    /**
     * Only the list row is removed. Its rows in list_items remain until deleted separately,
     * because no foreign key or cascade links the two tables.
     */
    public void deleteList(String listUid) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(LISTS_TABLE, LIST_UID + " = ?",
                new String[]{listUid});
        db.close();
    }

    /**
     * Removes items by listitem_id within one list. The placeholder order, item id first and list
     * uid second, matches the order of the argument array.
     */
    public void deleteListItem(String listUid, String listItemId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(LIST_ITEMS_TABLE, LISTITEM_ID + " = ? and " + LIST_ITEM_LIST_UID + " = ?",
                new String[]{listItemId, listUid});
        db.close();
    }

    /**
     * Same as deleteListItem, but matches listitem_item_uid instead of listitem_id. Arguments are
     * bound in the order item uid, then list uid.
     */
    public void deleteListItemByItem(String listUid, String listItemUid) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(LIST_ITEMS_TABLE, LISTITEM_ITEM_UID + " = ? and " + LIST_ITEM_LIST_UID + " = ?",
                new String[]{listItemUid, listUid});
        db.close();
    }

    /**
     * Inserts all favorites in a single transaction with one commit at the end. Row keys come from
     * SQLite, and nothing stops duplicate p_id rows.
     */
    void insertFavorites(List<FoodLoggerDatabase.Favorite> favorites) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        for (FoodLoggerDatabase.Favorite favorite : favorites) {
            // Resets the shared ContentValues before each row so that no key from the previous
            // favorite is carried over.
            values.clear();
            values.put(FAVORITE_P_ID, favorite.getPId());
            values.put(FAVORITE_NAME, favorite.getName());
            values.put(FAVORITE_OPTION, favorite.getOption());
            values.put(FAVORITE_KJ, favorite.getKj());
            values.put(FAVORITE_KCAL, favorite.getKcal());
            values.put(FAVORITE_KH, favorite.getKh());
            values.put(FAVORITE_EW, favorite.getEw());
            values.put(FAVORITE_FETT, favorite.getFat());
            values.put(FAVORITE_GES_FETT, favorite.getGf());
            values.put(FAVORITE_ZUCKER, favorite.getSugar());
            values.put(FAVORITE_NATRIUM, favorite.getNatrium());
            values.put(FAVORITE_GRUPPE, favorite.getGruppe());
            values.put(FAVORITE_BALLAST, favorite.getBallast());
            values.put(FAVORITE_MENGE, favorite.getMenge());
            values.put(FAVORITE_EINHEIT, favorite.getEinheit());
            values.put(FAVORITE_HERSTELLER, favorite.getHersteller());
            db.insert(FAVORITES_TABLE, null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Batch form of insertServings. It uses one transaction and one reused ContentValues, cleared
     * before each serving.
     */
    void insertServings(List<FoodLoggerDatabase.Serving> servings) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        for (FoodLoggerDatabase.Serving serving : servings) {
            values.clear();
            values.put(SERVING_PRODUCT_ID, serving.getProductId());
            values.put(SERVING_NAME, serving.getName());
            values.put(SERVING_WEIGHT, serving.getWeight());
            db.insert(SERVINGS_TABLE, null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Maps WeightRecord.date to weight_date and WeightRecord.weight to weight_amount, all in one
     * transaction. getWeightEntries returns rows in this same WeightRecord form.
     */
    void insertWeights(List<WeightRecord> weights) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        for (WeightRecord weight : weights) {
            ContentValues values = new ContentValues();
            values.put(WEIGHT_DATE, weight.date);
            values.put(WEIGHT_AMOUNT, weight.weight);
            db.insert(WEIGHT_TABLE, null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * moveToFirst returns false on an empty cursor, so the result is true exactly when at least
     * one favorite has this p_id. The projected columns are only used to test existence.
     */
    boolean hasFavorite(String pid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(FAVORITES_TABLE, new String[]{FAVORITE_ID, FAVORITE_P_ID},
                FAVORITE_P_ID + "= ?", new String[]{pid}, null, null, null, null);
        boolean b = cursor.moveToFirst();
        cursor.close();
        db.close();
        return b;
    }

    /**
     * True when at least one row in the lists table has this list_uid.
     */
    boolean hasList(String uid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(LISTS_TABLE, new String[]{LIST_IDX},
                LIST_UID + "= ?", new String[]{uid}, null, null, null, null);
        boolean b = cursor.moveToFirst();
        cursor.close();
        db.close();
        return b;
    }

    /**
     * Matches listitem_item_uid across all lists, not within a single list.
     */
    boolean hasListItem(String uid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(LIST_ITEMS_TABLE, new String[]{LISTITEM_IDX},
                LISTITEM_ITEM_UID + "= ?", new String[]{uid}, null, null, null, null);
        boolean b = cursor.moveToFirst();
        cursor.close();
        db.close();
        return b;
    }

    /**
     * True when at least one profile row has this user value.
     */
    boolean hasProfile(String user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(PROFILE_TABLE, new String[]{PROFILE_USER},
                PROFILE_USER + "= ?", new String[]{user}, null, null, null, null);
        boolean b = cursor.moveToFirst();
        cursor.close();
        db.close();
        return b;
    }

    /**
     * Returns null when no row matches. When several rows share the user, the first one the cursor
     * yields is used. profile_id is an integer key, which getString returns as decimal text, for
     * example "3", and parseInt turns that into 3. The constructor arguments follow the projection
     * order.
     */
    Profile getProfile(String user) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(PROFILE_TABLE, new String[]{PROFILE_ID, PROFILE_USER,
                        PROFILE_GENDER, PROFILE_YOB, PROFILE_MOB, PROFILE_DOB,
                        PROFILE_HEIGHT_CM, PROFILE_KJ_PER_DAY},
                PROFILE_USER + "= ?", new String[]{user}, null, null, null, null);
        Profile profile = null;
        if (cursor.moveToFirst()) {
            profile = new Profile(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor
                    .getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
                    cursor.getString(6), cursor.getString(7));
        }
        cursor.close();
        db.close();
        return profile;
    }

    /**
     * True when at least one weight row has exactly this date string.
     */
    boolean hasWeightDate(String date) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(WEIGHT_TABLE, new String[]{WEIGHT_DATE},
                WEIGHT_DATE + " = ?", new String[]{date}, null, null, null, null);
        boolean b = cursor.moveToFirst();
        cursor.close();
        db.close();
        return b;
    }

    /**
     * Returns null for an unknown uid, otherwise the first matching row. The constructor takes
     * list_idx, uid, name, timestamp and servings count in projection order.
     */
    ShoppingList getList(String uid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(LISTS_TABLE, new String[]{LIST_IDX, LIST_UID,
                        LIST_NAME, LIST_TIMESTAMP, LIST_NUM_SERVINGS},
                LIST_UID + "= ?", new String[]{uid}, null, null, null, null);
        ShoppingList list = null;
        if (cursor.moveToFirst()) {
            list = new ShoppingList(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor
                    .getString(2), cursor.getString(3), cursor.getString(4));
        }
        cursor.close();
        db.close();
        return list;
    }

    public List<Favorite> getFavorites() {
        List<Favorite> favorites = new ArrayList<>();
        // COLLATE NOCASE ignores ASCII case when sorting, so "apple" comes before "Banana". A
        // plain binary sort would put every uppercase initial first.
        String query = "SELECT  * FROM " + FAVORITES_TABLE + " ORDER BY " + FAVORITE_NAME + " COLLATE NOCASE";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // On an empty table moveToFirst is false, and an empty list is returned. Otherwise the
        // do-while handles the current row before each moveToNext.
        if (cursor.moveToFirst()) {
            do {
                Favorite favorite = new Favorite();
                favorite.setId(Integer.parseInt(cursor.getString(0)));
                favorite.setPId(cursor.getString(1));
                favorite.setName(cursor.getString(2));
                favorite.setOption(cursor.getString(3));
                favorite.setKj(cursor.getString(4));
                favorite.setKcal(cursor.getString(5));
                favorite.setKh(cursor.getString(6));
                favorite.setEw(cursor.getString(7));
                favorite.setFat(cursor.getString(8));
                favorite.setGf(cursor.getString(9));
                favorite.setSugar(cursor.getString(10));
                favorite.setNatrium(cursor.getString(11));
                favorite.setGruppe(cursor.getString(12));
                favorite.setBallast(cursor.getString(13));
                favorite.setMenge(cursor.getString(14));
                favorite.setEinheit(cursor.getString(15));
                favorite.setHersteller(cursor.getString(16));
                favorites.add(favorite);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return favorites;
    }

    public List<FoodLoggerDatabase.Favorite> searchFavorites(String search) {
        List<Favorite> favorites = new ArrayList<>();
        // The same pattern is bound twice, once for each placeholder, so a match in either the
        // name or the option column returns the row.
        String query = "SELECT  * FROM " + FAVORITES_TABLE + " WHERE " + FAVORITE_NAME + " LIKE ? OR "+FAVORITE_OPTION+" LIKE ? ORDER BY " + FAVORITE_NAME + " COLLATE NOCASE";
        // For search "ei" the pattern is "%ei%", which matches any name or option containing "ei".
        // SQLite's LIKE ignores ASCII case. An empty search gives "%%", which matches every row
        // with a non-null name or option, and a % or _ typed in search acts as a wildcard.
        String pattern = "%" + search + "%";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{pattern, pattern});
        if (cursor.moveToFirst()) {
            do {
                Favorite favorite = new Favorite();
                favorite.setId(Integer.parseInt(cursor.getString(0)));
                favorite.setPId(cursor.getString(1));
                favorite.setName(cursor.getString(2));
                favorite.setOption(cursor.getString(3));
                favorite.setKj(cursor.getString(4));
                favorite.setKcal(cursor.getString(5));
                favorite.setKh(cursor.getString(6));
                favorite.setEw(cursor.getString(7));
                favorite.setFat(cursor.getString(8));
                favorite.setGf(cursor.getString(9));
                favorite.setSugar(cursor.getString(10));
                favorite.setNatrium(cursor.getString(11));
                favorite.setGruppe(cursor.getString(12));
                favorite.setBallast(cursor.getString(13));
                favorite.setMenge(cursor.getString(14));
                favorite.setEinheit(cursor.getString(15));
                favorite.setHersteller(cursor.getString(16));
                favorites.add(favorite);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return favorites;
    }

    /**
     * Sorts weight_date as text, comparing characters from left to right, so in DESC order a value
     * starting with "9" ranks above one starting with "10". Newest-first results depend on dates
     * being stored in a format that sorts that way.
     */
    public List<FoodLoggerDatabase.Weight> getWeights() {
        List<Weight> weights = new ArrayList<>();
        String query = "SELECT  * FROM " + WEIGHT_TABLE + " ORDER BY " + WEIGHT_DATE + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Weight weight = new Weight();
                weight.setId(Integer.parseInt(cursor.getString(0)));
                weight.setDate(cursor.getString(1));
                weight.setAmount((cursor.getString(2)));
                weights.add(weight);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return weights;
    }

    /**
     * Reads only column 1, the date, and column 2, the amount, into WeightRecord and drops the row
     * key. It uses the same text ordering as getWeights.
     */
    public List<WeightRecord> getWeightEntries() {
        List<WeightRecord> weights = new ArrayList<>();
        String query = "SELECT  * FROM " + WEIGHT_TABLE + " ORDER BY " + WEIGHT_DATE + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                weights.add(new WeightRecord(cursor.getString(1) ,cursor.getString(2)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return weights;
    }

    /**
     * An explicit projection fixes indexes 0 to 3 regardless of the table layout. There is no
     * ORDER BY, so rows arrive in whatever order SQLite returns them.
     */
    public List<Serving> getServings(String productId) {
        List<Serving> servings = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(SERVINGS_TABLE, new String[]{SERVING_ID, SERVING_PRODUCT_ID,
                        SERVING_NAME, SERVING_WEIGHT},
                SERVING_PRODUCT_ID + " = ?", new String[]{String.valueOf(productId)}, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Serving serving = new Serving(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2),
                        (cursor.getString(3)));
                servings.add(serving);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return servings;
    }

    public ArrayList<FoodLoggerDatabase.ShoppingList> getLists() {
        ArrayList<FoodLoggerDatabase.ShoppingList> lists = new ArrayList<>();
        // Without NOCASE the ASC sort is binary, so "Zoo" comes before "apple", unlike
        // searchLists, which ignores case.
        String query = "SELECT  * FROM " + LISTS_TABLE + " ORDER BY " + LIST_NAME + " ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                FoodLoggerDatabase.ShoppingList list = new FoodLoggerDatabase.ShoppingList();
                list.setIndex(Integer.parseInt(cursor.getString(0)));
                list.setUid(cursor.getString(1));
                list.setName(cursor.getString(2));
                list.setTimestamp(cursor.getString(3));
                list.setNumServings(cursor.getString(4));
                lists.add(list);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lists;
    }

    public ArrayList<FoodLoggerDatabase.ListItem> getListItems(String listUid) {
        ArrayList<FoodLoggerDatabase.ListItem> listItems = new ArrayList<>();
        // Returns only the items whose list uid equals listUid, so an unknown uid yields an empty
        // list.
        String query = "SELECT  * FROM " + LIST_ITEMS_TABLE + " WHERE " + LIST_ITEM_LIST_UID + " = ?" + " ORDER BY " + LIST_ITEM_LIST_UID + " ASC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{listUid});
        if (cursor.moveToFirst()) {
            do {
                FoodLoggerDatabase.ListItem item = new FoodLoggerDatabase.ListItem();
                item.setIndex(Integer.parseInt(cursor.getString(0)));
                // Column 1 is assigned straight to the field because ListItem has no setter for
                // listUid.
                item.listUid = cursor.getString(1);
                item.setItemUid(cursor.getString(2));
                item.setItemKey(cursor.getString(3));
                item.setName(cursor.getString(4));
                item.setServing(cursor.getString(5));
                listItems.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return listItems;
    }

    public ArrayList<FoodLoggerDatabase.ShoppingList> searchLists(String search) {
        ArrayList<FoodLoggerDatabase.ShoppingList> lists = new ArrayList<>();
        String query = "SELECT  * FROM " + LISTS_TABLE + " WHERE " + LIST_NAME + " LIKE ? ORDER BY " + LIST_NAME + " COLLATE NOCASE";
        SQLiteDatabase db = this.getWritableDatabase();
        // For search "milk" the bound pattern is "%milk%". The match is on the list name only and
        // ignores ASCII case.
        Cursor cursor = db.rawQuery(query, new String[]{"%" + search + "%"});
        if (cursor.moveToFirst()) {
            do {
                FoodLoggerDatabase.ShoppingList list = new FoodLoggerDatabase.ShoppingList();
                list.setIndex(Integer.parseInt(cursor.getString(0)));
                list.setUid(cursor.getString(1));
                list.setName(cursor.getString(2));
                list.setTimestamp(cursor.getString(3));
                list.setNumServings(cursor.getString(4));
                lists.add(list);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lists;
    }

    public List<FoodLoggerDatabase.Activity2> getActivities() {
        List<FoodLoggerDatabase.Activity2> activities = new ArrayList<>();
        // Sorted by name ignoring ASCII case. Column 0, the row key, is not read back into
        // Activity2.
        String query = "SELECT  * FROM " + ACTIVITIES_TABLE + " ORDER BY " + ACTIVITY_NAME + " COLLATE NOCASE";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                FoodLoggerDatabase.Activity2 activity = new FoodLoggerDatabase.Activity2();
                activity.id = cursor.getString(1);
                activity.isNode = cursor.getString(2);
                activity.parent = cursor.getString(3);
                activity.name = cursor.getString(4);
                activity.description = cursor.getString(5);
                activity.kjPerKgPerMin = cursor.getString(6);
                activities.add(activity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return activities;
    }

    /**
     * Mutable holder for one favorites row. id stays 0 until getFavorites or searchFavorites sets
     * it from the row key, and the insert methods never write it.
     */
    public static class Favorite {
        String name;
        int id;
        String pId;
        String option;
        String kj;
        String kcal;
        String kh;
        String ew;
        String fat;
        String gf;
        String sugar;
        String natrium;
        String gruppe;
        String ballast;
        String menge;
        String einheit;
        String hersteller;

        /**
         * The parameters start with pId and then name, which differs from the field order, so
         * callers must follow this signature. id stays 0.
         */
        public Favorite(String pId, String name, String option, String kj, String kcal, String kh, String ew, String fat, String gf, String sugar, String natrium, String gruppe, String ballast, String menge, String einheit, String hersteller) {
            this.name = name;
            this.option = option;
            this.pId = pId;
            this.kj = kj;
            this.kcal = kcal;
            this.kh = kh;
            this.ew = ew;
            this.fat = fat;
            this.gf = gf;
            this.sugar = sugar;
            this.natrium = natrium;
            this.gruppe = gruppe;
            this.ballast = ballast;
            this.menge = menge;
            this.einheit = einheit;
            this.hersteller = hersteller;
        }

        /**
         * Used by the readers, which fill every field through the setters.
         */
        public Favorite() {
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getOption() {
            return this.option;
        }

        public void setOption(String option) {
            this.option = option;
        }

        public String getPId() {
            return this.pId;
        }

        public void setPId(String PId) {
            this.pId = PId;
        }

        public String getKj() {
            return this.kj;
        }

        public void setKj(String KJ) {
            this.kj = KJ;
        }

        public String getKcal() {
            return this.kcal;
        }

        public void setKcal(String KCAL) {
            this.kcal = KCAL;
        }

        public String getKh() {
            return this.kh;
        }

        public void setKh(String KH) {
            this.kh = KH;
        }

        public String getEw() {
            return this.ew;
        }

        public void setEw(String EW) {
            this.ew = EW;
        }

        public String getFat() {
            return this.fat;
        }

        public void setFat(String fat) {
            this.fat = fat;
        }

        public String getGf() {
            return this.gf;
        }

        public void setGf(String GF) {
            this.gf = GF;
        }

        public String getSugar() {
            return this.sugar;
        }

        public void setSugar(String sugar) {
            this.sugar = sugar;
        }

        public String getNatrium() {
            return this.natrium;
        }

        public void setNatrium(String natrium) {
            this.natrium = natrium;
        }

        public String getGruppe() {
            return this.gruppe;
        }

        public void setGruppe(String gruppe) {
            this.gruppe = gruppe;
        }

        public String getBallast() {
            return this.ballast;
        }

        public void setBallast(String ballast) {
            this.ballast = ballast;
        }

        public String getMenge() {
            return this.menge;
        }

        public void setMenge(String menge) {
            this.menge = menge;
        }

        public String getEinheit() {
            return this.einheit;
        }

        public void setEinheit(String einheit) {
            this.einheit = einheit;
        }

        public String getHersteller() {
            return this.hersteller;
        }

        public void setHersteller(String hersteller) {
            this.hersteller = hersteller;
        }
    }

    /**
     * index mirrors list_idx and is only filled when a list is read back. The four-argument
     * constructor leaves it at 0 for lists not yet stored.
     */
    public static class ShoppingList {
        String uid;
        String name;
        String timestamp;
        String numServings;
        int index;
        public ShoppingList(int index, String uid, String name, String timestamp, String numServings) {
            this.index = index;
            this.uid = uid;
            this.name = name;
            this.timestamp = timestamp;
            this.numServings = numServings;
        }
        public ShoppingList(String uid, String name, String timestamp, String numServings) {
            this.uid = uid;
            this.name = name;
            this.timestamp = timestamp;
            this.numServings = numServings;
        }
        public ShoppingList() {
        }
        public String getUid() {
            return this.uid;
        }
        public void setUid(String uid) {
            this.uid = uid;
        }
        public void setIndex(int index) {
            this.index = index;
        }
        public String getName() {
            return this.name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getTimestamp() {
            return this.timestamp;
        }
        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
        public String getNumServings() {
            return this.numServings;
        }
        public void setNumServings(String numServings) {
            this.numServings = numServings;
        }
    }

    /**
     * Holds one list_items row. itemId maps to listitem_id and itemUid to listitem_item_uid.
     */
    public static class ListItem {
        int index;
        String listUid;
        String itemUid;
        String itemId;
        String name;
        String serving;
        /**
         * index starts at 0 because the database assigns the real key on insert.
         */
        public ListItem(String listUid, String itemUid, String itemId, String name, String serving) {
            this.index = 0;
            this.listUid = listUid;
            this.itemUid = itemUid;
            this.itemId = itemId;
            this.name = name;
            this.serving = serving;
        }
        public ListItem() {
        }
        public String getListUid() {
            return this.listUid;
        }
        public void setIndex(int index) {
            this.index = index;
        }
        /**
         * setItemId and setItemKey both write itemId; getListItems uses setItemKey.
         */
        public void setItemId(String productId) {
            this.itemId = productId;
        }
        public String getItemUid() {
            return itemUid;
        }
        public void setItemUid(String itemUid) {
            this.itemUid = itemUid;
        }
        public String getItemId() {
            return itemId;
        }
        public void setItemKey(String itemKey) {
            this.itemId = itemKey;
        }
        public String getName() {
            return this.name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getServing() {
            return this.serving;
        }
        public void setServing(String serving) {
            this.serving = serving;
        }
    }

    /**
     * updateWeight uses only date and amount. id is filled from the row key by getWeights.
     */
    public static class Weight {
        int id;
        String date;
        String amount;

        public Weight(String date, String amount) {
            this.date = date;
            this.amount = amount;
        }

        public Weight() {
        }

        public String getDate() {
            return this.date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getAmount() {
            return this.amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }
    }

    /**
     * The three-argument constructor is for servings not yet stored and leaves id at 0.
     * getServings uses the four-argument form with the row key.
     */
    public static class Serving {
        int id;
        String productId;
        String name;
        String weight;

        public Serving(int id, String productId, String name, String weight) {
            this.id = id;
            this.productId = productId;
            this.name = name;
            this.weight = weight;
        }

        public Serving(String productId, String name, String weight) {
            this.productId = productId;
            this.name = name;
            this.weight = weight;
        }

        public Serving() {
        }

        public String getProductId() {
            return this.productId;
        }

        public String getName() {
            return this.name;
        }

        public String getWeight() {
            return this.weight;
        }
    }

    /**
     * There are no setters, so values come from the constructors or direct package access.
     * getProfile fills id from profile_id.
     */
    public static class Profile {
        public Profile() {
        }

        /**
         * The argument order matches the projection in getProfile: key, user, gender, then the
         * three birth fields, height and the per-day value.
         */
        public Profile(int id, String user, String gender, String yob, String mob, String dob, String heightCm, String kjPerDay) {
            this.id = id;
            this.user = user;
            this.gender = gender;
            this.yob = yob;
            this.mob = mob;
            this.dob = dob;
            this.heightCm = heightCm;
            this.kjPerDay = kjPerDay;
        }

        int id;
        String user;
        String gender;
        String yob;
        String mob;
        String dob;
        String heightCm;
        String kjPerDay;

        public String getUser() {
            return this.user;
        }

        public String getGender() {
            return this.gender;
        }

        public String getDob() {
            return this.dob;
        }

        public String getMob() {
            return this.mob;
        }

        public String getYob() {
            return this.yob;
        }

        public String getHeightCm() {
            return this.heightCm;
        }

        public String getKjPerDay() {
            return this.kjPerDay;
        }
    }

    /**
     * Accessed through its fields directly by insertActivities and getActivities; it has no
     * getters or setters.
     */
    public static class Activity2 {
        String id;
        String isNode;
        String parent;
        String name;
        String description;
        String kjPerKgPerMin;
        /**
         * Starting every field as an empty string means an activity with unset fields is stored
         * with "" rather than NULL.
         */
        public Activity2() {
            id = "";
            isNode = "";
            parent = "";
            name = "";
            description = "";
            kjPerKgPerMin = "";
        }
        public Activity2(String id, String isNode, String parent, String name, String description, String kjPerKgPerMin) {
            this.id = id;
            this.isNode = isNode;
            this.parent = parent;
            this.name = name;
            this.description = description;
            this.kjPerKgPerMin = kjPerKgPerMin;
        }
    }

}
