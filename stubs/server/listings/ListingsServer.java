// Stands in for the listings service (https://listings.example/listingsws/) that ServerCall and
// ServerCaller POST to, which can't be had here. It speaks their protocol on 127.0.0.1:
// every answer is computed from the request, the data file listings.json beside this file, and
// per-device state kept in memory. It also serves the images (img/<name>, a generated PNG) and
// pages (doc/<name>) that the data links to.
// Start: java -cp target/test-classes listings.ListingsServer [port]   (default port 8089)
package listings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ListingsServer {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
    static final int STARRED_LIMIT = 30;
    // product/filters reply key, and the product field (= filter FIELD_NAME) it counts.
    static final String[][] ATTRIBUTES = {{"intakeMethods", "INTAKE_METHOD"}, {"goal", "GOAL"}, {"flavour", "FLAVOUR"},
            {"supplementtype", "SUPPLEMENT_TYPE"}, {"dietaryrequirements", "DIETARY_REQUIREMENT"}, {"brand", "BRAND"}};

    /** One POST as received: its path (e.g. "saveanswer"), its body, and the body parsed. */
    public static class Request {
        public final String path, body;
        public final Map<String, Object> json;

        Request(String path, String body, Map<String, Object> json) {
            this.path = path;
            this.body = body;
            this.json = json;
        }

        /** A key of the body as text (arrays and objects as JSON), or null when absent. */
        public String get(String key) {
            Object v = json.get(key);
            return v == null ? null : v instanceof String ? (String) v : Json.write(v);
        }

        public String toString() {
            return path + " " + body;
        }
    }

    /** What the service keeps per deviceId; a missing id and "" are one device. */
    static class Device {
        final Map<String, String> products = new LinkedHashMap<>(), brands = new LinkedHashMap<>(); // id -> CREATED_DATE
        final Set<String> options = new LinkedHashSet<>();
        String answer, token;
    }

    private final HttpServer http;
    private final Map<String, Object> data;
    private final List<Map> products;
    private final List<Request> received = new ArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private String host;

    /** Starts a server on 127.0.0.1; port 0 picks a free port (see port()). */
    public static ListingsServer start(int port) throws IOException {
        return new ListingsServer(port);
    }

    private ListingsServer(int port) throws IOException {
        data = (Map) Json.parse(readData());
        products = new ArrayList<>((List) data.get("products"));
        products.sort(Comparator.comparing(p -> s(p.get("PRODUCT_NAME")), String.CASE_INSENSITIVE_ORDER));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/listingsws/", this::serve);
        http.start();
    }

    // From the classpath when listings.json was copied beside the classes, else from the source tree.
    private static String readData() throws IOException {
        try (InputStream in = ListingsServer.class.getResourceAsStream("listings.json")) {
            if (in != null) return new String(in.readAllBytes(), UTF_8);
        }
        return new String(Files.readAllBytes(Paths.get("stubs/server/listings/listings.json")), UTF_8);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's setting takes, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/listingsws/";
    }

    /** Every POST received since the start or the last reset, oldest first. */
    public synchronized List<Request> received() {
        return new ArrayList<>(received);
    }

    /** The latest POST to path, or null. */
    public synchronized Request last(String path) {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).path.equals(path)) return received.get(i);
        return null;
    }

    /** Forgets the received requests and all per-device state. */
    public synchronized void reset() {
        received.clear();
        devices.clear();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ListingsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Listings stand-in at " + server.baseUrl());
    }

    // Always answers 200; any failure becomes the failure envelope, so the app never waits.
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/listingsws/".length()), type = "application/json;charset=UTF-8";
        byte[] out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("img/")) {
                out = png(path);
                type = "image/png";
            } else if (path.startsWith("doc/")) {
                out = doc(path).getBytes(UTF_8);
                type = "text/html;charset=UTF-8";
            } else {
                out = Json.write(answer(path, body, host == null ? "127.0.0.1:" + port() : host)).getBytes(UTF_8);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            out = Json.write(fail("Server error: " + e)).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized Map answer(String path, String body, String host) {
        System.out.println("listings " + path + " " + body);
        this.host = host;
        Object parsed;
        try {
            parsed = Json.parse(body);
        } catch (RuntimeException e) {
            parsed = e;
        }
        Map q = parsed instanceof Map ? (Map) parsed : new LinkedHashMap();
        received.add(new Request(path, body, q));
        if (!(parsed instanceof Map)) return fail("Bad JSON: " + parsed);
        Device d = devices.computeIfAbsent(s(q.get("deviceId")), k -> new Device());
        Map p;
        switch (path) {
            case "browse":
                return browse(s(q.get("type")).toUpperCase(Locale.ROOT));
            case "product/search":
                return ok("data", groups(match(q), d, Integer.MAX_VALUE));
            case "product/filters":
                return filters(match(q));
            case "product/suggest":
                return suggest(s(q.get("searchKey")), d);
            case "product/getinfo":
                return info(product(q.get("modSeq")), d);
            case "product/getlabel":
                p = product(q.get("modSeq"));
                return ok("imagePath", p == null ? "" : url("img/", p.get("label")));
            case "product/compare":
                return compare(s(q.get("modSeqs")));
            case "brand/getinfo":
                return brandInfo(brand(q.get("brandName")), d);
            case "brand/getlogo":
                return ok("imagePath", logo(q.get("brandName")));
            case "starred/add":
            case "starred/remove":
                return star(d, s(q.get("type")).toUpperCase(Locale.ROOT), q.get("refId"), path.equals("starred/add"));
            case "starred/getlist":
                return starredList(d, s(q.get("type")).toUpperCase(Locale.ROOT));
            case "notification/announcements":
                return ok("data", newest((List) data.get("announcements")));
            case "notification/researchpapers":
                return ok("data", newest((List) data.get("papers")));
            case "notification/getselected":
                List<Object> names = new ArrayList<>();
                for (String o : d.options) names.add(map("OPTION_NAME", o));
                return ok("data", names);
            case "setnotification":
            case "notification/remove":
                return option(d, s(q.get("option")), path.equals("setnotification"));
            case "scan/getlotnos":
                return lotNos(s(q.get("skuNo")));
            case "scan/lotno/getstatus":
                return lotStatus(product(q.get("modSeq")), s(q.get("lotNo")));
            case "saveanswer":
                if (s(q.get("answer")).trim().isEmpty()) return fail("Please choose an answer");
                d.answer = s(q.get("answer"));
                return ok("msg", "Thank you");
            case "savedeviceinfo":
                d.token = s(q.get("deviceToken"));
                return ok("msg", "Saved");
            default:
                return fail("Unknown path: " + path);
        }
    }

    // ---- answers ----

    private Map browse(String type) {
        String[] t = type.equals("BRAND") ? new String[]{"brand", "BRAND"} : type.equals("GOAL") ? new String[]{"goal", "GOAL"}
                : type.equals("SUPPLEMENT") ? new String[]{"supplementtype", "SUPPLEMENT_TYPE"} : null;
        if (t == null) return fail("Unknown type: " + type);
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts(products, t[1]).entrySet()) {
            Map row = map(t[1], e.getKey());
            if (t[1].equals("BRAND")) row.put("IMAGE_PATH", logo(e.getKey()));
            row.put("COUNT", e.getValue());
            out.add(row);
        }
        return ok(t[0], out);
    }

    // Text (name, brand, family or supplement type) AND recent AND filters (OR within a field).
    private List<Map> match(Map q) {
        String key = lower(q.get("searchKey"));
        boolean recent = s(q.get("isRecentProducts")).equalsIgnoreCase("Y");
        LocalDate from = date(data.get("recentFrom"));
        Map<String, Set<String>> filters = new LinkedHashMap<>();
        for (Map f : list(q.get("filters")))
            filters.computeIfAbsent(s(f.get("FIELD_NAME")).toUpperCase(Locale.ROOT), k -> new HashSet<>()).add(lower(f.get("FIELD_VALUE")));
        List<Map> out = new ArrayList<>();
        for (Map p : products) {
            boolean ok = false;
            for (String k : new String[]{"PRODUCT_NAME", "BRAND", "family", "SUPPLEMENT_TYPE"}) ok |= lower(p.get(k)).contains(key);
            ok &= !recent || !date(p.get("LIST_DATE")).isBefore(from);
            for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
                boolean any = false;
                for (String v : values(p, f.getKey())) any |= f.getValue().contains(v.toLowerCase(Locale.ROOT));
                ok &= any;
            }
            if (ok) out.add(p);
        }
        if (recent) out.sort(Comparator.comparing((Map p) -> date(p.get("LIST_DATE"))).reversed());
        return out;
    }

    // One group per family with 2 or more of the products, otherwise one per product.
    private List<Object> groups(List<Map> ps, Device d, int max) {
        Map<String, Integer> perFamily = new HashMap<>();
        for (Map p : ps) perFamily.merge(s(p.get("family")), 1, Integer::sum);
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Map p : ps) {
            String family = s(p.get("family"));
            String key = !family.isEmpty() && perFamily.get(family) >= 2 ? family : "#" + p.get("MOD_SEQ");
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(map("PRODUCT_NAME", p.get("PRODUCT_NAME"), "BRAND", p.get("BRAND"),
                    "MOD_SEQ", p.get("MOD_SEQ"), "IMAGE_PATH", image(p), "IS_STARRED", starred(d.products, p.get("MOD_SEQ")), "LIST_DATE", p.get("LIST_DATE")));
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> g : groups.entrySet()) {
            if (out.size() == max) break;
            String family = g.getKey().startsWith("#") ? "" : g.getKey();
            out.add(map("productFamily", family, "FAMILY_IMAGE_PATH", url("img/", ((Map) data.get("families")).get(family)), "product", g.getValue()));
        }
        return out;
    }

    private Map filters(List<Map> ps) {
        Map r = ok();
        for (String[] a : ATTRIBUTES) {
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Integer> e : counts(ps, a[1]).entrySet()) values.add(map("NAME", e.getKey(), "COUNT", e.getValue()));
            r.put(a[0], values);
        }
        return r;
    }

    private Map suggest(String key, Device d) {
        List<Map> ps = match(map("searchKey", key));
        List<Object> types = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts(products, "SUPPLEMENT_TYPE").entrySet())
            if (e.getKey().toLowerCase(Locale.ROOT).contains(lower(key))) types.add(map("PRODUCT_DESC", e.getKey(), "COUNT", e.getValue()));
        return ok("data", groups(ps, d, 3), "totalCount", ps.size(), "supplementTypes", types);
    }

    private Map info(Map p, Device d) {
        if (p == null) return fail("Product not found");
        Map b = brand(p.get("BRAND"));
        Map product = pick(p, "SERVING_SIZE", "SUGAR", "FAT", "CALORIES", "COUNTRY_OF_SALE", "PACKAGE_SIZE", "PROTEIN", "CARBOHYDRATES",
                "SUPPLEMENT_TYPE", "INTAKE_METHOD", "BRAND", "PRODUCT_NAME");
        product.put("PRODUCT_FLAVOR", s(p.get("FLAVOUR")));
        product.put("DIETARY_RESTRICTION", String.join(", ", strings(p.get("DIETARY_REQUIREMENT"))));
        product.put("GOAL", String.join(", ", strings(p.get("GOAL"))));
        product.put("MOD_SEQ", p.get("MOD_SEQ"));
        product.put("IS_STARRED", starred(d.products, p.get("MOD_SEQ")));
        return ok("contactInfo", pick(b == null ? map() : b, "CONTACT_NAME", "CONTACT_EMAIL", "CONTACT_PHONE", "WEBSITE"),
                "productInfo", product, "isAllCertified", p.get("allCertified"), "lotNos", lots(p), "images", images(p));
    }

    private Map compare(String ids) {
        List<Object> out = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (String id : ids.split(",")) {
            Map p = product(id);
            if (p != null && seen.add(p.get("MOD_SEQ")))
                out.add(map("SERVING_SIZE", p.get("SERVING_SIZE"), "TOTAL_FAT_PER_SERVING", p.get("FAT"), "IMAGE_PATH", image(p),
                        "INTAKE_METHOD", p.get("INTAKE_METHOD"), "PRODUCT_FLAVOR", p.get("FLAVOUR"), "PRODUCT_NAME", p.get("PRODUCT_NAME"),
                        "CALORIES_PER_SERVING", p.get("CALORIES"), "BRAND", p.get("BRAND"), "SUGAR_PER_SERVING", p.get("SUGAR"),
                        "CARBOHYDRATES", p.get("CARBOHYDRATES"), "PROTEIN", p.get("PROTEIN"), "MOD_SEQ", p.get("MOD_SEQ")));
        }
        return ok("data", out);
    }

    private Map brandInfo(Map b, Device d) {
        if (b == null) return fail("Brand not found");
        Map r = pick(b, "CONTACT_NAME", "COMPANY_ADDR1", "COMPANY_ADDR2", "COMPANY_ADDR3", "COMPANY_CITY", "COMPANY_STATE_NAME",
                "PLANT_STATE", "COMPANY_ZIP", "COMPANY_COUNTRY", "CONTACT_PHONE", "CONTACT_EMAIL");
        r.put("IS_STARRED", starred(d.brands, b.get("BRAND")));
        return ok("data", r);
    }

    // The limit message comes with success true: the app then undoes the star.
    private Map star(Device d, String type, Object ref, boolean add) {
        boolean product = type.equals("PRODUCT");
        if (!product && !type.equals("BRAND")) return fail("Unknown type: " + type);
        Map<String, String> starred = product ? d.products : d.brands;
        Map item = product ? product(ref) : brand(ref);
        String id = item == null ? s(ref) : s(item.get(product ? "MOD_SEQ" : "BRAND"));
        if (!add) {
            starred.remove(id);
            return ok("msg", "Removed from starred");
        }
        if (item == null) return fail("Not found: " + id);
        if (starred.containsKey(id)) return ok("msg", "Already starred");
        if (starred.size() >= STARRED_LIMIT) return ok("msg", "Starred List Exceeds");
        starred.put(id, LocalDate.now().format(DATE));
        return ok("msg", "Added to starred");
    }

    // Newest first.
    private Map starredList(Device d, String type) {
        List<Object> out = new ArrayList<>();
        if (type.equals("BRAND")) {
            Map<String, Integer> counts = counts(products, "BRAND");
            for (String b : reversed(d.brands.keySet()))
                out.add(map("BRAND", b, "IMAGE_PATH", logo(b), "COUNT", counts.getOrDefault(b, 0)));
            return ok("data", out);
        }
        if (!type.equals("PRODUCT")) return fail("Unknown type: " + type);
        for (Map.Entry<String, String> e : reversed(d.products.entrySet())) {
            Map p = product(e.getKey());
            out.add(map("IMAGE_PATH", image(p), "CREATED_DATE", e.getValue(), "PRODUCT_FAMILY", s(p.get("family")),
                    "PRODUCT_NAME", p.get("PRODUCT_NAME"), "BRAND", p.get("BRAND"), "MOD_SEQ", p.get("MOD_SEQ")));
        }
        return ok("products", out);
    }

    // Announcements or papers, newest ACTIVE_FROM first, with their URLs made absolute.
    private List<Object> newest(List<Map> items) {
        List<Object> out = new ArrayList<>();
        for (Map item : items) {
            Map m = new LinkedHashMap(item);
            m.put("URL", url("", item.get("URL")));
            out.add(m);
        }
        out.sort(Comparator.comparing((Object m) -> date(((Map) m).get("ACTIVE_FROM"))).reversed());
        return out;
    }

    private Map option(Device d, String option, boolean set) {
        if (!strings(data.get("options")).contains(option)) return fail("Unknown notification option: " + option);
        if (set) d.options.add(option);
        else d.options.remove(option);
        return ok("msg", set ? "Notification set" : "Notification removed");
    }

    // Leading zeros don't count. "All" when every lot of the product is certified.
    private Map lotNos(String sku) {
        List<Object> out = new ArrayList<>();
        for (Map p : products)
            if (strings(p.get("skus")).stream().anyMatch(k -> k.replaceFirst("^0+", "").equals(sku.trim().replaceFirst("^0+", "")))) {
                if (Boolean.TRUE.equals(p.get("allCertified"))) out.add(map("LOT_NO", "All", "MOD_SEQ", s(p.get("MOD_SEQ"))));
                else for (Object l : lots(p)) out.add(map("LOT_NO", ((Map) l).get("LOT_NO"), "MOD_SEQ", s(p.get("MOD_SEQ"))));
                break;
            }
        return ok("data", out);
    }

    private Map lotStatus(Map p, String lotNo) {
        if (p == null) return fail("Product not found");
        boolean all = Boolean.TRUE.equals(p.get("allCertified")), listed = all && lotNo.isEmpty();
        List<Object> lots = lots(p);
        for (Object l : lots) listed |= s(((Map) l).get("LOT_NO")).equalsIgnoreCase(lotNo);
        return ok("status", listed ? "CERTIFIED" : "NOT_LISTED", "isAllCertified", all, "lotNos", lots,
                "productInfo", map("LIST_DATE", p.get("LIST_DATE"), "IMAGE_PATH", image(p), "PRODUCT_FAMILY", s(p.get("family")),
                        "PRODUCT_NAME", p.get("PRODUCT_NAME"), "MOD_SEQ", s(p.get("MOD_SEQ")), "BRAND", p.get("BRAND")));
    }

    // A page for a doc/ link of an announcement or paper.
    private String doc(String path) {
        List<Map> items = new ArrayList<>((List) data.get("announcements"));
        items.addAll((List) data.get("papers"));
        for (Map m : items)
            if (path.equals(m.get("URL")))
                return ("<html><body><h1>" + m.get("HEADING") + "</h1><p>" + m.get("SUMMARY") + "</p></body></html>").replace("&", "&amp;");
        return "<html><body>Not found</body></html>";
    }

    // A 32x32 PNG in one colour taken from the name, so that images differ.
    static byte[] png(String name) throws IOException {
        int w = 32, rgb = name.hashCode() | 0x808080;
        byte[] raw = new byte[w * (1 + 3 * w)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + 3 * w);
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(z)) {
            deflate.write(raw);
        }
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(type.getBytes(UTF_8));
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- data helpers ----

    // An id as a number or numeric text.
    private Map product(Object id) {
        try {
            int m = new BigDecimal(s(id).trim()).intValue();
            for (Map p : products) if (((Number) p.get("MOD_SEQ")).intValue() == m) return p;
        } catch (NumberFormatException e) {
            // not an id: no product
        }
        return null;
    }

    private Map brand(Object name) {
        for (Map b : (List<Map>) data.get("brands")) if (s(b.get("BRAND")).equalsIgnoreCase(s(name).trim())) return b;
        return null;
    }

    private String logo(Object brandName) {
        Map b = brand(brandName);
        return b == null ? "" : url("img/", b.get("logo"));
    }

    private String url(String dir, Object name) {
        return s(name).isEmpty() ? "" : "http://" + host + "/listingsws/" + dir + name;
    }

    // The default image first.
    private List<Object> images(Map p) {
        List<Object> out = new ArrayList<>();
        for (List image : (List<List>) p.get("images"))
            out.add(s(image.get(1)).equals("Y") ? 0 : out.size(), map("IMAGE_PATH", url("img/", image.get(0)), "DEFAULT_FLAG", image.get(1)));
        return out;
    }

    private String image(Map p) {
        List<Object> images = images(p);
        return images.isEmpty() ? "" : (String) ((Map) images.get(0)).get("IMAGE_PATH");
    }

    private static List<Object> lots(Map p) {
        List<Object> out = new ArrayList<>();
        for (List lot : (List<List>) p.get("lots")) out.add(map("LOT_NO", lot.get(0), "EXPIRY_DATE", lot.get(1)));
        return out;
    }

    // Each value of the field with the number of products having it, sorted by name.
    private static Map<String, Integer> counts(List<Map> ps, String field) {
        Map<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map p : ps) for (String v : new LinkedHashSet<>(values(p, field))) if (!v.isEmpty()) counts.merge(v, 1, Integer::sum);
        return counts;
    }

    // A product's values for a filter FIELD_NAME; SUPPLEMENT means the supplement type.
    private static List<String> values(Map p, String field) {
        return strings(p.get(field.equals("SUPPLEMENT") ? "SUPPLEMENT_TYPE" : field));
    }

    private static String starred(Map<String, String> starred, Object id) {
        return starred.containsKey(s(id)) ? "Y" : "N";
    }

    private static Map pick(Map from, String... keys) {
        Map out = new LinkedHashMap();
        for (String k : keys) out.put(k, s(from.get(k)));
        return out;
    }

    private static <T> List<T> reversed(Collection<T> c) {
        List<T> l = new ArrayList<>(c);
        Collections.reverse(l);
        return l;
    }

    private static List<Map> list(Object v) {
        List<Map> out = new ArrayList<>();
        if (v instanceof List) for (Object o : (List) v) if (o instanceof Map) out.add((Map) o);
        return out;
    }

    private static List<String> strings(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof List) for (Object o : (List) v) out.add(s(o));
        else if (v != null) out.add(s(v));
        return out;
    }

    private static LocalDate date(Object v) {
        return LocalDate.parse(s(v), DATE);
    }

    private static String s(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    private static String lower(Object v) {
        return s(v).trim().toLowerCase(Locale.ROOT);
    }

    private static Map map(Object... kv) {
        Map m = new LinkedHashMap();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static Map ok(Object... kv) {
        Map m = map("success", true);
        m.putAll(map(kv));
        return m;
    }

    private static Map fail(String msg) {
        return map("success", false, "msg", msg);
    }
}
