// Local stand-in for the remote nutrition API that the app (de.garmenia.foodlogger) talks to; used by
// the app's tests and its start command. This file holds the data: the catalogues read from the data
// directory (products, activities, accounts) and the in-memory state of each account.
package de.garmenia.foodlogger.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Catalogues (read-only, from tab-separated files) plus the per-account state (profile, weights,
 * favourites, lists, diary). Callers lock the {@link Account} they change.
 */
final class StubStore {

    /** Columns of products.tsv that are not nutrients; every other column is a nutrient element. */
    private static final List<String> PRODUCT_FIXED_COLUMNS = java.util.Arrays.asList(
            "id", "ean", "name", "option", "producer", "group", "thumb", "amount", "unit", "servings");

    static final class Product {
        final Map<String, String> row;
        /** name, amount pairs. */
        final List<String[]> servings = new ArrayList<>();

        Product(Map<String, String> row) {
            this.row = row;
            for (String s : get("servings").split("\\|")) {
                int colon = s.lastIndexOf(':');
                if (colon > 0) servings.add(new String[] {s.substring(0, colon).trim(), s.substring(colon + 1).trim()});
            }
        }

        String get(String column) {
            String v = row.get(column);
            return v == null ? "" : v.trim();
        }

        String id() { return get("id"); }

        /** "name, option" as the app shows it. */
        String displayName() {
            return get("option").isEmpty() ? get("name") : get("name") + ", " + get("option");
        }

        /** The EAN exactly, or every word of q inside name, option or producer (ignoring case). */
        boolean matches(String q) {
            if (!get("ean").isEmpty() && get("ean").equals(q)) return true;
            String hay = (get("name") + " " + get("option") + " " + get("producer")).toLowerCase(Locale.GERMAN);
            for (String word : q.toLowerCase(Locale.GERMAN).split("\\s+")) {
                if (!word.isEmpty() && !hay.contains(word)) return false;
            }
            return true;
        }
    }

    static final class ActivityGroup {
        final String id, name;
        ActivityGroup(Map<String, String> r) { id = r.get("id"); name = r.get("name"); }
    }

    static final class Activity {
        final String id, group, name, description, kjPerKgPerMin;
        Activity(Map<String, String> r) {
            id = r.get("id"); group = r.get("group"); name = r.get("name");
            description = r.getOrDefault("description", ""); kjPerKgPerMin = r.get("kj_per_kg_per_min");
        }
    }

    static final class Weight {
        long date;   // epoch seconds
        double kg;
        Weight(long date, double kg) { this.date = date; this.kg = kg; }
    }

    static final class ListElement {
        final long id;
        final String itemId;
        final double serving;
        ListElement(long id, String itemId, double serving) { this.id = id; this.itemId = itemId; this.serving = serving; }
    }

    static final class FoodList {
        final long id;
        String name;
        int servings;
        long lastModified;
        final Map<Long, ListElement> elements = new LinkedHashMap<>();
        FoodList(long id, String name, int servings, long now) {
            this.id = id; this.name = name; this.servings = servings; this.lastModified = now;
        }
    }

    /** A food entry (type 1) or an activity entry (type 10) of the diary. */
    static final class DiaryEntry {
        final long uid;
        final int type;
        long timestamp;            // epoch seconds
        String itemId;             // food
        double amount;             // food, in the product's unit
        String activityId;         // activity
        double durationMin;        // activity
        long kj;                   // activity
        DiaryEntry(long uid, int type, long timestamp) { this.uid = uid; this.type = type; this.timestamp = timestamp; }
    }

    static final class Account {
        final String user, password, name;
        String gender;
        LocalDate birthDate;
        double heightCm;
        final double dailyKj;
        /** Newest first; at most one entry per calendar day. */
        final List<Weight> weights = new ArrayList<>();
        final Set<String> favorites = new LinkedHashSet<>();
        final Map<Long, FoodList> lists = new LinkedHashMap<>();
        final Map<Long, DiaryEntry> diary = new LinkedHashMap<>();

        Account(Map<String, String> r) {
            user = r.get("user"); password = r.get("password"); name = r.getOrDefault("name", user);
            gender = r.get("gender");
            birthDate = LocalDate.parse(r.get("birthdate"));
            heightCm = Double.parseDouble(r.get("heightcm"));
            dailyKj = Double.parseDouble(r.get("dvkj"));
            String start = r.getOrDefault("startweight", "");
            if (!start.isEmpty()) {
                String day = r.getOrDefault("startweightdate", "");
                LocalDate d = day.isEmpty() ? LocalDate.now().minusDays(1) : LocalDate.parse(day);
                weights.add(new Weight(d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), Double.parseDouble(start)));
            }
        }

        /** Records a weight under the start of today; an entry of the same calendar day is replaced. */
        void addWeight(long now, double kg) {
            long dayStart = day(now).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            weights.removeIf(w -> w.date == dayStart); // every weight stands at the start of its day
            weights.add(new Weight(dayStart, kg));
            weights.sort((a, b) -> Long.compare(b.date, a.date));
        }

        private static LocalDate day(long epochSeconds) {
            return java.time.Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate();
        }
    }

    static final int MAX_LISTS = 50;

    private final Map<String, Product> products = new LinkedHashMap<>();
    private final List<String> nutrientColumns = new ArrayList<>();
    private final List<ActivityGroup> groups = new ArrayList<>();
    private final Map<String, Activity> activities = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final AtomicLong nextListId = new AtomicLong(100);
    private final AtomicLong nextElementId = new AtomicLong(5000);
    private final AtomicLong nextDiaryUid = new AtomicLong(1);

    static StubStore load(Path dir) {
        StubStore s = new StubStore();
        try {
            List<Map<String, String>> rows = readTsv(dir.resolve("products.tsv"));
            if (!rows.isEmpty()) {
                for (String col : rows.get(0).keySet()) {
                    if (!PRODUCT_FIXED_COLUMNS.contains(col)) s.nutrientColumns.add(col);
                }
            }
            for (Map<String, String> r : rows) s.products.put(r.get("id"), new Product(r));
            for (Map<String, String> r : readTsv(dir.resolve("activity_groups.tsv"))) s.groups.add(new ActivityGroup(r));
            for (Map<String, String> r : readTsv(dir.resolve("activities.tsv"))) s.activities.put(r.get("id"), new Activity(r));
            for (Map<String, String> r : readTsv(dir.resolve("accounts.tsv"))) s.accounts.put(r.get("user"), new Account(r));
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("cannot read the stub data in " + dir.toAbsolutePath() + ": " + e, e);
        }
        return s;
    }

    /** Tab-separated rows; lines starting with # and blank lines are skipped, the first other line is the header. */
    static List<Map<String, String>> readTsv(Path file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (header == null) { header = cells; continue; }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
            rows.add(row);
        }
        return rows;
    }

    Product product(String id) { return products.get(id); }
    Iterable<Product> products() { return Collections.unmodifiableCollection(products.values()); }
    List<String> nutrientColumns() { return Collections.unmodifiableList(nutrientColumns); }
    List<ActivityGroup> groups() { return Collections.unmodifiableList(groups); }
    Iterable<Activity> activities() { return Collections.unmodifiableCollection(activities.values()); }
    Activity activity(String id) { return activities.get(id); }
    Account account(String user) { return accounts.get(user); }
    long newListId() { return nextListId.getAndIncrement(); }
    long newElementId() { return nextElementId.getAndIncrement(); }
    long newDiaryUid() { return nextDiaryUid.getAndIncrement(); }
}
