/*
 * Stand-in for the app's servers (not the real service): a small in-process HTTP(S) server for the tests and the
 * start class. It answers what the app's code sends (sign-in, user data, bonus package, handbooks, towns, estimates,
 * the listings behind an estimate, listing details, contacts, generated photos) from stubs/server/data.txt. The JVM
 * reaches it through -Djdk.net.hosts.file=stubs/server/hosts and trusts it through -Djavax.net.ssl.trustStore, a
 * store that start() makes with keytool (call it before the JVM's first TLS use). Test code may make requests fail
 * (failing) or give an account another package id. Only the JDK and Gson are used.
 */
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer implements HttpHandler {
    static final String[] HOSTS = {"api.service.example", "api.autostore.example", "api.parts-catalog.example",
            "api.shop.example", "api.catalog.example", "api.autobazaar.example"};
    static final String PASS = "standin", DATA = "stubs/server/data.txt", JSON = "application/json; charset=utf-8",
            PHOTOS = "https://api.autobazaar.example/v0/photos/";
    static final List<String> SECTIONS = List.of("car", "moto", "water", "power");
    static final String[] LISTING = words("id section type mark model frame engine condition original defect optics"
            + " rightLeft rearFront upDown oem producer producerCode color townId town regionId region price contactId"
            + " photos status date remark"), CONTACT = words("id firmId name address phone email web skype text"),
            LIST_FORM = words("id type mark model frame engine oem price condition"),
            DETAIL_FORM = words("original defect optics rightLeft rearFront upDown producer producerCode color remark"
                    + " contactId status date"),
            FILTER = words("type mark model frame engine condition original town");
    static final Set<String> INTS = Set.of("id", "firmId", "price", "contactId");
    static final int PACKAGE_ID = 5444, PACKAGE_FREE = 3;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();

    /** An account of the data file. The server only takes money from it; only test code may set balance. */
    public static final class Account {
        public final String email, password, bonus;
        public final int user, firm, price;
        public volatile int balance;    // starts at 0
        public volatile int packageId = PACKAGE_ID; // another id stands for another service's package
        volatile int remain = -1;       // free estimates left in package 5444; -1: no package

        Account(String[] f) {
            email = f[1]; password = f[2]; bonus = f[6];
            user = Integer.parseInt(f[3]); firm = Integer.parseInt(f[4]); price = Integer.parseInt(f[5]);
        }

        public int remain() { return remain; }
    }

    record Reply(int status, String type, byte[] body) { }

    static boolean started;
    static List<Account> accounts;
    static Map<String, Map<String, String>> contacts;
    static List<Map<String, String>> listings;
    static Map<String, Account> userTokens;
    static Set<String> deviceTokens;
    static Map<String, List<Map<String, String>>> estimates;
    /** For test code: a request whose path starts with a key gets status 503 and that key's value as its body. */
    public static final Map<String, String> failing = new ConcurrentHashMap<>();

    /** Makes the key and trust stores, loads the data and starts both servers; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        // Robolectric loads test classes anew in its sandbox class loader: only one copy may own the ports and data.
        String owner = System.getProperty("standin.owner");
        if (owner != null) throw new IllegalStateException("stand-in server already started by class loader " + owner);
        try {
            String prop = System.getProperty("javax.net.ssl.trustStore");
            File trust = new File(prop != null ? prop : "target/standin/truststore.p12").getAbsoluteFile(),
                    dir = trust.getParentFile(), keys = new File(dir, "server.p12"), pem = new File(dir, "standin.pem");
            dir.mkdirs();
            for (File f : List.of(keys, trust, pem)) Files.deleteIfExists(f.toPath());
            StringJoiner san = new StringJoiner(",", "SAN=", "");
            for (String h : HOSTS) san.add("dns:" + h);
            keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "standin", "-dname", "CN=" + HOSTS[0],
                    "-ext", san.toString(), "-validity", "3650", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                    "-storepass", PASS, "-keypass", PASS);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keys.getPath(), "-storepass", PASS,
                    "-file", pem.getPath());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", pem.getPath(), "-storetype", "PKCS12",
                    "-keystore", trust.getPath(), "-storepass", PASS);
            load();
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(keys)) { ks.load(in, PASS.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, PASS.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Robolectric puts Conscrypt first; the JDK's TLS classes must first initialise without it.
            Provider first = Security.getProviders()[0];
            if (first.getName().contains("Conscrypt")) {
                Security.removeProvider(first.getName());
                ssl.createSSLEngine().getSupportedCipherSuites();
                Security.insertProviderAt(first, 1);
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            for (HttpServer s : List.of(https, http)) {
                s.createContext("/", new StandInServer());
                s.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "standin")));
            }
            // The dispatcher threads inherit the daemon flag of the thread that starts the servers.
            Thread t = daemon(() -> { https.start(); http.start(); }, "standin-start");
            t.start();
            t.join();
            started = true;
            System.setProperty("standin.owner", String.valueOf(StandInServer.class.getClassLoader()));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Reloads the data: accounts back to their starting state, tokens and estimates forgotten. */
    public static synchronized void reset() {
        load();
        failing.clear();
    }

    /** The account with this e-mail (ignoring case), or null; for test code. */
    public static synchronized Account account(String email) {
        for (Account a : accounts) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    static String[] words(String s) { return s.split(" "); }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    static void load() {
        List<String> lines;
        try { lines = Files.readAllLines(Paths.get(DATA), UTF_8); } catch (IOException e) { throw new UncheckedIOException(e); }
        accounts = new ArrayList<>();
        contacts = new HashMap<>();
        listings = new ArrayList<>();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("A") && f.length == 7) accounts.add(new Account(f));
            else if (f[0].equals("C") && f.length == CONTACT.length + 1) contacts.put(f[1], fields(CONTACT, f));
            else if (f[0].equals("L") && f.length == LISTING.length + 1) listings.add(fields(LISTING, f));
            else throw new IllegalStateException("bad line in " + DATA + ": " + line);
        }
        userTokens = new HashMap<>();
        deviceTokens = new HashSet<>();
        estimates = new HashMap<>();
    }

    static Map<String, String> fields(String[] columns, String[] f) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < columns.length; i++) m.put(columns[i], f[i + 1].trim());
        return m;
    }

    static int num(Map<String, String> m, String key) { return Integer.parseInt(m.get(key)); }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST")) p.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            List<String> s = new ArrayList<>();
            for (String seg : ex.getRequestURI().getPath().replaceAll("/+", "/").split("/")) if (!seg.isEmpty()) s.add(seg);
            synchronized (StandInServer.class) {
                r = failure(ex.getRequestURI().getPath());
                if (r == null) r = route(ex.getRequestMethod(), s, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, error(500, String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (r.body == null) {
            ex.sendResponseHeaders(r.status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length);
            ex.getResponseBody().write(r.body);
        }
        ex.close();
    }

    static Reply failure(String path) {
        for (var f : failing.entrySet()) if (path.startsWith(f.getKey())) return new Reply(503, JSON, f.getValue().getBytes(UTF_8));
        return null;
    }

    static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    static Reply json(int status, JsonObject o) { return new Reply(status, JSON, GSON.toJson(o).getBytes(UTF_8)); }

    static Reply ok(JsonObject o) { return json(200, o); }

    static JsonObject error(int code, String message) { return obj("code", code, "message", message); }

    /** A JSON object of keys and values (numbers, strings, lists, JSON; null values left out). */
    static JsonObject obj(Object... kv) {
        Map<Object, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return GSON.toJsonTree(m).getAsJsonObject();
    }

    static Reply route(String method, List<String> s, Map<String, String> p) throws Exception {
        int n = s.size();
        String a = n > 1 && s.get(0).equals("v0") ? s.get(1) : "", b = n > 2 ? s.get(2) : "";
        Account user = userTokens.get(p.getOrDefault("token", ""));
        boolean known = user != null || deviceTokens.contains(p.getOrDefault("token", ""));
        JsonObject unauthorized = error(401, null);
        String section = a.endsWith("parts") ? a.substring(0, a.length() - 5) : "";
        if (a.equals("auth") && n == 3 && b.equals("token")) return ok(token(p));
        if (a.equals("auth") && n == 3 && b.equals("restore")) return ok(account(p.getOrDefault("login", "")) != null
                ? error(200, null) : error(404, "Пользователь с таким e-mail не найден"));
        if (a.equals("user") && n == 2) return ok(user == null ? unauthorized : user(user));
        if (a.equals("user") && n == 3 && b.equals("bonus")) return ok(user == null ? unauthorized : bonus(user, p));
        if (a.equals("towns") && n == 3 && b.equals("presence")) return ok(known ? towns(p) : unauthorized);
        if (a.equals("contacts") && n == 3) return ok(!known ? unauthorized
                : contacts.containsKey(b) ? object(contacts.get(b), CONTACT) : error(404, "Контакт не найден"));
        if (a.equals("photos") && n == 3) return photo(b, p);
        if (a.equals("services") && b.equals("howmuch") && n > 3 && SECTIONS.contains(s.get(3))) {
            if (n == 4 && method.equals("POST")) return estimate(s.get(3), user, p);
            if (n == 5) return ok(known ? page(s.get(4), p) : unauthorized);
        }
        if (SECTIONS.contains(section) && n == 3) {
            if (!known) return ok(unauthorized);
            if (b.equals("handbook")) {
                if (section.equals("car")) return ok(handbook(p));
            } else {
                for (var l : listings)
                    if (l.get("id").equals(b) && l.get("section").equals(section)) return ok(detail(l));
                return ok(error(404, "Объявление не найдено"));
            }
        }
        return json(404, error(404, "not found"));
    }

    static JsonObject token(Map<String, String> p) {
        String login = p.get("login"), pass = p.get("pass"), device = p.getOrDefault("device", "").trim(), t;
        if (login != null && pass != null) {
            Account a = account(login);
            if (a == null || !a.password.equals(pass)) return error(400, "Неверный e-mail или пароль");
            userTokens.put(t = newToken("u"), a);
        } else if (!device.isEmpty()) {
            deviceTokens.add(t = newToken("d"));
        } else {
            return error(400, "Нужны login и pass или device");
        }
        return obj("token", t);
    }

    static String newToken(String prefix) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return prefix + HexFormat.of().formatHex(b);
    }

    static JsonObject user(Account a) {
        return obj("user", a.user, "account", a.firm, "balance", "" + a.balance, "bonus", a.bonus,
                "price", obj("howmuch_price", "" + a.price), "count", obj("howmuch_free", "" + Math.max(a.remain, 0)),
                "packages", a.remain < 0 ? List.of() : List.of(pkg(a)));
    }

    static JsonObject pkg(Account a) { return obj("id", a.packageId, "remain", "" + a.remain); }

    static JsonObject bonus(Account a, Map<String, String> p) {
        if (!"howmuch".equals(p.get("type"))) return error(400, "Неизвестный тип бонуса");
        if (a.remain < 0) a.remain = PACKAGE_FREE;
        return obj("package", pkg(a));
    }

    /** Sorted distinct non-empty values of one field of the car listings, narrowed by mark and model. */
    static JsonObject handbook(Map<String, String> p) {
        String key = p.getOrDefault("type", "");
        Predicate<Map<String, String>> f = l -> l.get("section").equals("car");
        if (key.equals("model") || key.equals("frame") || key.equals("engine")) f = f.and(same("mark", p));
        if (key.equals("frame") || key.equals("engine")) f = f.and(same("model", p));
        if (!List.of("type", "mark", "model", "frame", "engine").contains(key)) return error(400, "Неизвестный справочник: " + key);
        Set<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (var l : listings) if (f.test(l) && !l.get(key).isEmpty()) values.add(l.get(key));
        return obj(key + "s", values);
    }

    static Predicate<Map<String, String>> same(String key, Map<String, String> p) {
        String v = p.getOrDefault(key, "").trim();
        return l -> v.isEmpty() || l.get(key).equalsIgnoreCase(v);
    }

    static JsonObject towns(Map<String, String> p) {
        var byName = new TreeMap<String, Map<String, String>>();
        for (var l : listings) if (l.get("section").equals(p.get("section"))) byName.putIfAbsent(l.get("town"), l);
        List<JsonObject> all = new ArrayList<>();
        for (var l : byName.values()) all.add(town(l));
        return paged("towns", all, p, 1000, 1);
    }

    static JsonObject town(Map<String, String> l) {
        return obj("id", num(l, "townId"), "name", l.get("town"), "region", obj("id", num(l, "regionId"), "name", l.get("region")));
    }

    /** {key: [page "page" of all, "limit" a page], count, pages}. */
    static JsonObject paged(String key, List<JsonObject> all, Map<String, String> p, int defaultLimit, int minPages) {
        int limit = Math.max(1, intParam(p, "limit", defaultLimit)), page = Math.max(1, intParam(p, "page", 1));
        List<JsonObject> part = all.subList(Math.min(all.size(), (page - 1) * limit), Math.min(all.size(), page * limit));
        return obj(key, part, "count", all.size(), "pages", Math.max(minPages, (all.size() + limit - 1) / limit));
    }

    static int intParam(Map<String, String> p, String key, int def) {
        try { return Integer.parseInt(p.getOrDefault(key, "").trim()); } catch (NumberFormatException e) { return def; }
    }

    static Reply estimate(String section, Account a, Map<String, String> p) throws Exception {
        if (a == null) return ok(error(401, null));
        Map<String, String> filter = new LinkedHashMap<>();
        for (String k : FILTER) filter.put(k, p.getOrDefault(k, "").trim());
        var found = new ArrayList<Map<String, String>>();
        for (var l : listings) {
            boolean match = l.get("section").equals(section);
            for (String k : FILTER) {
                String v = filter.get(k);
                if (!v.isEmpty() && !(k.equals("condition") || k.equals("original") ? l.get(k).equals(v) : l.get(k).equalsIgnoreCase(v)))
                    match = false;
            }
            if (match) found.add(l);
        }
        if (found.isEmpty()) return new Reply(204, null, null);
        if (a.remain > 0) a.remain--;
        else if (a.balance >= a.price) a.balance -= a.price;
        else return ok(error(403, "not enough money"));
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                .digest((section + "|" + String.join("|", filter.values())).getBytes(UTF_8)));
        estimates.put(hash, found);
        IntSummaryStatistics st = found.stream().mapToInt(l -> num(l, "price")).summaryStatistics();
        return ok(obj("hash", hash, "description", describe(filter), "date",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "count", found.size(),
                "min", st.getMin(), "max", st.getMax(), "avg", Math.round(st.getAverage())));
    }

    static String describe(Map<String, String> f) {
        List<String> parts = new ArrayList<>(List.of(f.get("type"), (f.get("mark") + " " + f.get("model")).trim(),
                f.get("frame"), f.get("engine"),
                Map.of("NEW", "новая", "OLD", "б/у", "CONTRACT", "контрактная").getOrDefault(f.get("condition"), ""),
                Map.of("ORIGINAL", "оригинал", "NOT_ORIGINAL", "не оригинал").getOrDefault(f.get("original"), ""),
                f.get("town").isEmpty() ? "" : "г. " + f.get("town")));
        parts.removeIf(String::isEmpty);
        return parts.isEmpty() ? "Все запчасти" : String.join(", ", parts);
    }

    static JsonObject page(String hash, Map<String, String> p) {
        var found = new ArrayList<>(estimates.getOrDefault(hash, List.of()));
        Comparator<Map<String, String>> byPrice = Comparator.comparingInt(l -> num(l, "price"));
        found.sort(("desc".equals(p.get("order")) ? byPrice.reversed() : byPrice).thenComparingInt(l -> num(l, "id")));
        List<JsonObject> all = new ArrayList<>();
        for (var l : found) all.add(listed(l));
        return paged("parts", all, p, 20, 0);
    }

    /** The given fields of a contact or listing; ids and prices as JSON numbers. */
    static JsonObject object(Map<String, String> m, String[] keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) put(o, m, k);
        return o;
    }

    static void put(JsonObject o, Map<String, String> m, String k) {
        if (INTS.contains(k)) o.addProperty(k, num(m, k));
        else o.addProperty(k, m.get(k));
    }

    static JsonObject listed(Map<String, String> l) {
        JsonObject o = object(l, LIST_FORM);
        o.add("town", town(l));
        return o;
    }

    static JsonObject detail(Map<String, String> l) {
        JsonObject o = listed(l);
        for (String k : DETAIL_FORM) put(o, l, k);
        List<String> full = new ArrayList<>(), previews = new ArrayList<>();
        for (int i = 1; i <= num(l, "photos"); i++) {
            full.add(PHOTOS + l.get("id") + "-" + i + ".png?w=1280");
            previews.add(PHOTOS + l.get("id") + "-" + i + ".png?w=480");
        }
        if (!full.isEmpty()) for (String k : words("photo photoPreviews otherPhotoPreviews"))
            o.add(k, GSON.toJsonTree(k.equals("photoPreviews") ? previews : full));
        return o;
    }

    /** "{listing id}-{n}.png": one solid colour from listing id and n, w x w*3/4 pixels. */
    static Reply photo(String name, Map<String, String> p) throws IOException {
        Matcher m = Pattern.compile("(\\d{1,9})-(\\d{1,9})\\.png").matcher(name);
        if (m.matches()) for (var l : listings) {
            int id = Integer.parseInt(m.group(1)), n = Integer.parseInt(m.group(2));
            if (num(l, "id") != id || n < 1 || n > num(l, "photos")) continue;
            int w = Math.min(1280, Math.max(1, intParam(p, "w", 480))), h = Math.max(1, w * 3 / 4);
            int rgb = Color.HSBtoRGB((float) ((id * 4 + n) * 0.6180339887 % 1), 0.55f, 0.85f);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Reply(200, "image/png", out.toByteArray());
        }
        return json(404, error(404, "not found"));
    }
}
