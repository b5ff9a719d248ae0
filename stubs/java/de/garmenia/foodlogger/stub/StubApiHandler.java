// Local stand-in for the remote nutrition API that the app (de.garmenia.foodlogger) talks to; used by
// the app's tests and its start command. This file answers the requests: routing, parameters, HTTP
// Basic auth and the XML answers, written after the app's own callers and parsers.
package de.garmenia.foodlogger.stub;

import de.garmenia.foodlogger.stub.StubStore.Account;
import de.garmenia.foodlogger.stub.StubStore.Activity;
import de.garmenia.foodlogger.stub.StubStore.ActivityGroup;
import de.garmenia.foodlogger.stub.StubStore.DiaryEntry;
import de.garmenia.foodlogger.stub.StubStore.FoodList;
import de.garmenia.foodlogger.stub.StubStore.ListElement;
import de.garmenia.foodlogger.stub.StubStore.Product;
import de.garmenia.foodlogger.stub.StubStore.Weight;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * All endpoints under /api/v14/ plus the thumbnails under /img/.
 *
 * <p>Common rules: GET and POST everywhere (on a device the app's "GET" arrives as a POST with an
 * empty body); parameters come from the query and from a form body (the app does not URL-encode
 * values, so they are decoded leniently); {@code apikey} must be present (else 400), its value is not
 * checked; the user/, diary/ and list/ areas need HTTP Basic auth (wrong or missing: 403, which the
 * app shows as its credentials message). Only the HTTP status tells success: errors carry a small
 * {@code <result><error>..</error></result>} body that the app never reads.
 *
 * <p>Activity catalogue (read by the app's GroupListRequest and ActivityListRequest; no auth
 * needed, lang is ignored; every element is a text-only leaf except the record elements):
 * <pre>
 * activity/groups.xml:
 *   &lt;groups&gt;&lt;group&gt;&lt;id&gt;1&lt;/id&gt;&lt;name&gt;Laufen und Gehen&lt;/name&gt;&lt;/group&gt;...&lt;/groups&gt;
 *   one &lt;group&gt; per group -&gt; Activity2{id, isNode "1", parent "", name, description "", kjPerKgPerMin ""}
 * activity/list.xml:
 *   &lt;activities&gt;&lt;activity&gt;&lt;id&gt;104&lt;/id&gt;&lt;group&gt;1&lt;/group&gt;&lt;name&gt;Laufen&lt;/name&gt;
 *     &lt;description&gt;etwa 10 km/h&lt;/description&gt;&lt;kj_per_kg_per_min&gt;0.70&lt;/kj_per_kg_per_min&gt;&lt;/activity&gt;...&lt;/activities&gt;
 *   one &lt;activity&gt; per activity -&gt; Activity2{id, isNode "0", parent = group, name, description, kjPerKgPerMin}
 *   kj_per_kg_per_min: kJ per kg body weight per minute, '.' as decimal point.
 * </pre>
 */
final class StubApiHandler extends AbstractHandler {

    static final String API = "/api/v14/";
    private static final String XML = "text/xml; charset=UTF-8";
    private static final int MAX_BODY = 64 * 1024;

    private static final Pattern ID_XML = Pattern.compile("id_(\\d+)\\.xml");
    private static final Pattern DAY_XML = Pattern.compile("day_(\\d{1,2})_(\\d{1,2})_(\\d{4})\\.xml");
    private static final Pattern EDIT_XML = Pattern.compile("edit_(\\d+)\\.xml");
    private static final Pattern LIST_EDIT = Pattern.compile("list_edit_(\\d+)\\.xml");
    private static final Pattern LIST_DELETE = Pattern.compile("list_delete_(\\d+)\\.xml");
    private static final Pattern ELEMENT_DELETE = Pattern.compile("listelement_delete_(\\d+)\\.xml");
    private static final Pattern IMAGE = Pattern.compile("[A-Za-z0-9_-]+\\.png");

    private final StubStore store;
    private final Path dataDir;

    StubApiHandler(StubStore store, Path dataDir) {
        this.store = store;
        this.dataDir = dataDir;
    }

    /** An answer that ends the request with a status (used for every error). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message, null, false, false); this.status = status; }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Reply xml(int status, Xml x) { return new Reply(status, XML, x.toString().getBytes(StandardCharsets.UTF_8)); }
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException {
        base.setHandled(true);
        Reply reply;
        try {
            reply = dispatch(target.replaceAll("/{2,}", "/"), req);
        } catch (Fail f) {
            reply = Reply.xml(f.status, new Xml().open("result").leaf("error", f.getMessage()).close("result"));
        } catch (RuntimeException e) {
            reply = Reply.xml(500, new Xml().open("result").leaf("error", e.toString()).close("result"));
        }
        res.setStatus(reply.status);
        // The start command shows what the app asked for (stub.log=true)
        if (Boolean.getBoolean("stub.log")) System.out.println("stub: " + req.getMethod() + " " + req.getScheme() + " " + target + " -> " + reply.status);
        // Set as a raw field: setContentType would rewrite it to "text/xml;charset=utf-8".
        base.getResponse().getHttpFields().put("Content-Type", reply.type);
        res.setContentLength(reply.body.length);
        res.getOutputStream().write(reply.body);
    }

    private Reply dispatch(String path, HttpServletRequest req) throws IOException {
        if (!"GET".equals(req.getMethod()) && !"POST".equals(req.getMethod())) throw new Fail(405, "only GET and POST");
        if (path.startsWith("/img/")) return image(path.substring(5));
        if (!path.startsWith(API)) throw new Fail(404, "unknown path");
        String rest = path.substring(API.length());
        Map<String, String> p = params(req);
        if (!p.containsKey("apikey")) throw new Fail(400, "apikey missing");
        int slash = rest.indexOf('/');
        String area = slash < 0 ? rest : rest.substring(0, slash);
        String file = slash < 0 ? "" : rest.substring(slash + 1);
        switch (area) {
            case "search":
                if (file.equals("item.xml")) return search(req, p.getOrDefault("q", ""));
                break;
            case "item": {
                Matcher m = ID_XML.matcher(file);
                if (m.matches()) return item(req, m.group(1));
                break;
            }
            case "activity":
                if (file.equals("groups.xml")) return groups();
                if (file.equals("list.xml")) return activityList();
                break;
            case "user":
            case "diary":
            case "list": {
                Account a = authenticate(req);
                synchronized (a) {
                    Xml x = area.equals("user") ? user(a, file, p) : area.equals("diary") ? diary(a, file, p) : lists(a, file, p);
                    return Reply.xml(200, x);
                }
            }
            default:
                break;
        }
        throw new Fail(404, "unknown path");
    }

    // ---------------------------------------------------------------- public catalogue

    private Reply search(HttpServletRequest req, String q) {
        Xml x = new Xml().open("result").open("items");
        q = q.trim();
        if (!q.isEmpty()) {
            for (Product pr : store.products()) {
                if (!pr.matches(q)) continue;
                x.open("shortitem").leaf("id", pr.id()).leaf("name", pr.get("name")).leaf("option", pr.get("option"))
                        .leaf("producer", pr.get("producer")).leaf("kcal", pr.get("kcal")).leaf("kh_gram", pr.get("kh_gram"))
                        .leaf("protein_gram", pr.get("protein_gram")).leaf("fat_gram", pr.get("fat_gram"))
                        .leaf("thumbsrc", thumbUrl(req, pr)).close("shortitem");
            }
        }
        return Reply.xml(200, x.close("items").close("result"));
    }

    private Reply item(HttpServletRequest req, String id) {
        Product pr = store.product(id);
        if (pr == null) throw new Fail(404, "no item " + id);
        Xml x = new Xml().open("result").open("items").open("item")
                .leaf("id", pr.id()).leaf("name", pr.get("name")).leaf("option", pr.get("option"))
                .leaf("producer", pr.get("producer")).leaf("group", pr.get("group")).leaf("thumbsrc", thumbUrl(req, pr))
                .leaf("amount", pr.get("amount"))
                // The app keeps the part in parentheses and turns "gram" into "g".
                .leaf("amount_measuring_system", pr.get("unit").equals("ml") ? "volume (ml)" : "weight (gram)");
        for (String col : store.nutrientColumns()) x.leaf(col, pr.get(col));
        x.open("servings");
        for (String[] s : pr.servings) x.open("serving").leaf("name", s[0]).leaf("weight_gram", s[1]).close("serving");
        return Reply.xml(200, x.close("servings").close("item").close("items").close("result"));
    }

    /** Absolute URL (scheme and host as the request came in) of the product's thumbnail, or "". */
    private static String thumbUrl(HttpServletRequest req, Product pr) {
        if (pr.get("thumb").isEmpty()) return "";
        String host = req.getHeader("Host");
        if (host == null || host.isEmpty()) host = "127.0.0.1:" + req.getLocalPort();
        return req.getScheme() + "://" + host + "/img/" + pr.get("thumb");
    }

    private Reply image(String name) throws IOException {
        Path file = dataDir.resolve(name);
        if (!IMAGE.matcher(name).matches() || !Files.isRegularFile(file)) throw new Fail(404, "no image " + name);
        return new Reply(200, "image/png", Files.readAllBytes(file));
    }

    private Reply groups() {
        Xml x = new Xml().open("groups");
        for (ActivityGroup g : store.groups()) x.open("group").leaf("id", g.id).leaf("name", g.name).close("group");
        return Reply.xml(200, x.close("groups"));
    }

    private Reply activityList() {
        Xml x = new Xml().open("activities");
        for (Activity a : store.activities()) {
            x.open("activity").leaf("id", a.id).leaf("group", a.group).leaf("name", a.name)
                    .leaf("description", a.description).leaf("kj_per_kg_per_min", a.kjPerKgPerMin).close("activity");
        }
        return Reply.xml(200, x.close("activities"));
    }

    // ---------------------------------------------------------------- user/

    private Xml user(Account a, String file, Map<String, String> p) {
        switch (file) {
            case "profile.xml":
                // The profile fields must be direct children of the root (ProfileLoader skips other elements).
                return new Xml().open("profile").leaf("name", a.name).leaf("gender", a.gender)
                        .leaf("yearofbirth", a.birthDate.getYear()).leaf("monthofbirth", a.birthDate.getMonthValue())
                        .leaf("dayofbirth", a.birthDate.getDayOfMonth()).leaf("heightcm", num(a.heightCm))
                        .leaf("dvkj", num(a.dailyKj)).close("profile");
            case "profile_save.xml": {
                String gender = required(p, "gender");
                if (!gender.equals("m") && !gender.equals("f")) throw new Fail(400, "gender must be m or f");
                LocalDate birth;
                try {
                    birth = LocalDate.of(integer(p, "yob"), integer(p, "mob"), integer(p, "dob"));
                } catch (DateTimeException e) {
                    throw new Fail(400, "no valid birth date");
                }
                if (birth.getYear() < 1900 || birth.isAfter(LocalDate.now())) throw new Fail(400, "birth date out of range");
                double height = number(p, "heightcm");
                if (height < 50 || height > 272) throw new Fail(400, "heightcm out of range");
                a.gender = gender;
                a.birthDate = birth;
                a.heightCm = height;
                return ok();
            }
            case "add_weight.xml": {
                double kg = number(p, "weightkg");
                if (kg < 20 || kg > 650) throw new Fail(400, "weightkg out of range");
                a.addWeight(now(), kg);
                return ok();
            }
            case "currentweight.xml":
                if (a.weights.isEmpty()) throw new Fail(404, "no weight recorded");
                return weights(a.weights.subList(0, 1));
            case "history.xml":
                return weights(a.weights);
            case "add_activity.xml": {
                String activityId = required(p, "activity_id");
                if (store.activity(activityId) == null) throw new Fail(404, "no activity " + activityId);
                double minutes = number(p, "activity_duration");
                double kj = number(p, "activity_kj");
                if (minutes <= 0 || kj < 0) throw new Fail(400, "activity_duration must be > 0 and activity_kj >= 0");
                DiaryEntry e = new DiaryEntry(store.newDiaryUid(), 10, timestamp(p));
                e.activityId = activityId;
                e.durationMin = minutes;
                e.kj = Math.round(kj);
                a.diary.put(e.uid, e);
                return ok();
            }
            case "add.xml": {
                String id = favoriteTarget(p);
                if (store.product(id) == null) throw new Fail(404, "no item " + id);
                a.favorites.add(id);
                return ok();
            }
            case "delete.xml": {
                String id = favoriteTarget(p);
                if (!a.favorites.remove(id)) throw new Fail(404, "item " + id + " is no favourite");
                return ok();
            }
            case "favorites.xml": {
                Xml x = new Xml().open("favorites");
                for (String id : a.favorites) {
                    x.open("marker").leaf("objectid", id).leaf("description", store.product(id).displayName()).close("marker");
                }
                return x.close("favorites");
            }
            default:
                throw new Fail(404, "unknown path");
        }
    }

    private static String favoriteTarget(Map<String, String> p) {
        if (!"1".equals(p.get("objecttype"))) throw new Fail(400, "objecttype must be 1 (food item)");
        return required(p, "objectid");
    }

    /** One &lt;history&gt; element per weight; the root must not be named history. */
    private static Xml weights(List<Weight> list) {
        Xml x = new Xml().open("weights");
        for (Weight w : list) x.open("history").leaf("date", w.date).leaf("weight", num(w.kg)).close("history");
        return x.close("weights");
    }

    // ---------------------------------------------------------------- diary/

    private Xml diary(Account a, String file, Map<String, String> p) {
        if (file.equals("add_item.xml")) {
            String itemId = required(p, "item_id");
            if (store.product(itemId) == null) throw new Fail(404, "no item " + itemId);
            double amount = number(p, "custom_serving");
            if (amount <= 0) throw new Fail(400, "custom_serving must be > 0");
            DiaryEntry e = new DiaryEntry(store.newDiaryUid(), 1, timestamp(p));
            e.itemId = itemId;
            e.amount = amount;
            a.diary.put(e.uid, e);
            return ok();
        }
        Matcher m = EDIT_XML.matcher(file);
        if (m.matches()) {
            DiaryEntry e = a.diary.get(Long.valueOf(m.group(1)));
            if (e == null) throw new Fail(404, "no diary entry " + m.group(1));
            e.timestamp = timestamp(p);
            return ok();
        }
        m = DAY_XML.matcher(file);
        if (!m.matches()) throw new Fail(404, "unknown path");
        LocalDate day;
        try {
            day = LocalDate.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        } catch (DateTimeException ex) {
            throw new Fail(404, "no such day");
        }
        ZoneId zone = zone(p.get("timezone"));
        long from = day.atStartOfDay(zone).toEpochSecond(), to = day.plusDays(1).atStartOfDay(zone).toEpochSecond();
        List<DiaryEntry> entries = new ArrayList<>();
        for (DiaryEntry e : a.diary.values()) if (e.timestamp >= from && e.timestamp < to) entries.add(e);
        entries.sort((x, y) -> x.timestamp != y.timestamp ? Long.compare(x.timestamp, y.timestamp) : Long.compare(x.uid, y.uid));
        Xml x = new Xml().open("diary");
        for (DiaryEntry e : entries) {
            x.open("diaryelement").leaf("diary_uid", e.uid).leaf("diary_date", e.timestamp).leaf("diary_type", e.type);
            if (e.type == 10) {
                Activity act = store.activity(e.activityId);
                x.leaf("activityid", e.activityId).leaf("activityname", act == null ? "" : act.name)
                        .leaf("activityduration", num(e.durationMin)).leaf("activitykj", e.kj);
            } else {
                // Nutrients are per the product's base amount (diary_serving_amount); the app scales
                // them by amount / diary_serving_amount.
                Product pr = store.product(e.itemId);
                x.leaf("itemid", e.itemId).leaf("name", pr.get("name")).leaf("option", pr.get("option"))
                        .leaf("amount", num(e.amount)).leaf("amount_measuring_system", pr.get("unit"))
                        .leaf("diary_serving_amount", pr.get("amount"));
                for (String col : store.nutrientColumns()) x.leaf(col, pr.get(col));
            }
            x.close("diaryelement");
        }
        return x.close("diary");
    }

    /** The app's time zone id; a '+' that arrived undecoded as a space is restored. */
    private static ZoneId zone(String id) {
        if (id == null || id.trim().isEmpty()) return ZoneId.systemDefault();
        try {
            return ZoneId.of(id.trim().replace(' ', '+'), ZoneId.SHORT_IDS);
        } catch (DateTimeException e) {
            throw new Fail(400, "unknown timezone " + id);
        }
    }

    // ---------------------------------------------------------------- list/

    private Xml lists(Account a, String file, Map<String, String> p) {
        if (file.equals("list.xml")) {
            Xml x = new Xml().open("lists");
            for (FoodList l : a.lists.values()) listFields(x.open("list"), l).close("list");
            return x.close("lists");
        }
        if (file.equals("list_add.xml")) {
            if (a.lists.size() >= StubStore.MAX_LISTS) throw new Fail(409, "at most " + StubStore.MAX_LISTS + " lists");
            FoodList l = new FoodList(store.newListId(), listName(p), servings(p), now());
            a.lists.put(l.id, l);
            return new Xml().open("result").leaf("insertedid", l.id).close("result");
        }
        if (file.equals("listelement_add.xml")) {
            FoodList l = list(a, required(p, "listid"));
            String itemId = required(p, "itemid");
            if (store.product(itemId) == null) throw new Fail(404, "no item " + itemId);
            double serving = number(p, "custom_serving");
            if (serving <= 0) throw new Fail(400, "custom_serving must be > 0");
            ListElement e = new ListElement(store.newElementId(), itemId, serving);
            l.elements.put(e.id, e);
            l.lastModified = now();
            return new Xml().open("result").leaf("insertedid", e.id).close("result");
        }
        Matcher m;
        if ((m = ID_XML.matcher(file)).matches()) {
            // One document for both ListSyncClient parsers: list fields inside <list>, items carry <nicename>.
            FoodList l = list(a, m.group(1));
            Xml x = listFields(new Xml().open("result").open("list"), l).open("items");
            for (ListElement e : l.elements.values()) {
                x.open("item").leaf("listelementid", e.id).leaf("itemid", e.itemId)
                        .leaf("nicename", store.product(e.itemId).displayName()).leaf("serving", num(e.serving)).close("item");
            }
            return x.close("items").close("list").close("result");
        }
        if ((m = LIST_EDIT.matcher(file)).matches()) {
            FoodList l = list(a, m.group(1));
            l.name = listName(p);
            l.servings = servings(p);
            l.lastModified = now();
            return ok();
        }
        if ((m = LIST_DELETE.matcher(file)).matches()) {
            a.lists.remove(list(a, m.group(1)).id);
            return ok();
        }
        if ((m = ELEMENT_DELETE.matcher(file)).matches()) {
            Long id = Long.valueOf(m.group(1));
            for (FoodList l : a.lists.values()) {
                if (l.elements.remove(id) != null) {
                    l.lastModified = now();
                    return ok();
                }
            }
            throw new Fail(404, "no list element " + id);
        }
        throw new Fail(404, "unknown path");
    }

    private static Xml listFields(Xml x, FoodList l) {
        return x.leaf("listid", l.id).leaf("name", l.name).leaf("lastmodified", l.lastModified).leaf("numberofservings", l.servings);
    }

    private static FoodList list(Account a, String id) {
        FoodList l = id.matches("\\d{1,18}") ? a.lists.get(Long.valueOf(id)) : null;
        if (l == null) throw new Fail(404, "no list " + id);
        return l;
    }

    private static String listName(Map<String, String> p) {
        String name = required(p, "name").trim();
        if (name.length() > 200) throw new Fail(400, "name too long");
        return name;
    }

    private static int servings(Map<String, String> p) {
        if (!p.containsKey("numberofservings")) return 1;
        int n = integer(p, "numberofservings");
        if (n < 1 || n > 1000) throw new Fail(400, "numberofservings must be 1..1000");
        return n;
    }

    // ---------------------------------------------------------------- helpers

    private Account authenticate(HttpServletRequest req) {
        String h = req.getHeader("Authorization");
        if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getMimeDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                Account a = colon < 0 ? null : store.account(pair.substring(0, colon));
                if (a != null && MessageDigest.isEqual(a.password.getBytes(StandardCharsets.UTF_8),
                        pair.substring(colon + 1).getBytes(StandardCharsets.UTF_8))) {
                    return a;
                }
            } catch (IllegalArgumentException ignored) {
                // not Base64: same answer as wrong credentials
            }
        }
        throw new Fail(403, "wrong or missing credentials");
    }

    /** Query parameters first, then a form body; the first value of a name wins. */
    private static Map<String, String> params(HttpServletRequest req) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(req.getQueryString(), p);
        if ("POST".equals(req.getMethod())) {
            InputStream in = req.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
                if (body.size() > MAX_BODY) throw new Fail(413, "body too large");
            }
            parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Lenient form decoding: '+' is a space, a valid %XX is a byte, anything else (raw text, a lone %) stays. */
    private static String decode(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '+') {
                out.write(' ');
            } else if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
                out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte c) {
        return Character.digit((char) c, 16);
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw new Fail(400, name + " missing");
        return v.trim();
    }

    /** A decimal number; ',' is read as '.', a trailing '.' ("0.") is fine. */
    private static double number(Map<String, String> p, String name) {
        try {
            double d = Double.parseDouble(required(p, name).replace(',', '.'));
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) {
            throw new Fail(400, name + " is no number");
        }
    }

    private static int integer(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(required(p, name));
        } catch (NumberFormatException e) {
            throw new Fail(400, name + " is no integer");
        }
    }

    /** Epoch seconds from the timestamp parameter. */
    private static long timestamp(Map<String, String> p) {
        double t = number(p, "timestamp");
        if (t < 0 || t > 32503680000d) throw new Fail(400, "timestamp out of range");
        return (long) t;
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    /** Up to 4 decimals, no trailing zeros, '.' as decimal point: 150.0000 gives "150". */
    static String num(double d) {
        BigDecimal b = BigDecimal.valueOf(d).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros();
        return b.signum() == 0 ? "0" : b.toPlainString();
    }

    private static Xml ok() {
        return new Xml().open("result").leaf("status", "ok").close("result");
    }

    /** Compact XML (no whitespace between elements: several app parsers read text-only leaves). */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        Xml open(String tag) { sb.append('<').append(tag).append('>'); return this; }

        Xml close(String tag) { sb.append("</").append(tag).append('>'); return this; }

        /** Escapes only the five XML entities (the app's parser rejects HTML named entities). */
        Xml leaf(String tag, Object value) {
            open(tag);
            String s = String.valueOf(value);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&apos;"); break;
                    default:
                        if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') sb.append(c);
                }
            }
            return close(tag);
        }

        @Override
        public String toString() { return sb.toString(); }
    }
}
