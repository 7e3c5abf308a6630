/*
 * Stand-in for the code's own content servers: definitions search (pipe records and JSON),
 * suggestions, daily searches, paradigm, translation, word of the day and month, most searched,
 * word mill, banned users, error reports and the offline dictionary download; the
 * user-content server is in UserContent, the blog's feed and pages in Blog.
 * One server on HTTPS 443 and HTTP 80 answers every host the code names, by path. The hosts
 * resolve to a loopback address of the project copy's own through -Djdk.net.hosts.file and its certificate is trusted through
 * -Djavax.net.ssl.trustStore; stubs/server/run.sh makes both (under target/stubserver) and
 * starts it. Answers are computed from the request and the files in stubs/server/data.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String BANNED = "yes_is_banned";
    static final long SYNTHESIS_SOURCE_ID = 777L;
    static final String SYNTHESIS_SOURCE = "Sinteză";
    static final String HOST = "https://dexservices.example";
    /** The blog's paths: its home page, /feed/, /articole/ and each article's /address/. */
    private static final String BLOG_PATH = "/([a-z0-9-]+/)?";

    private static HttpServer http;
    private static HttpsServer https;
    private static File dir;
    private static Dictionary dictionary;
    /** Word of the day/month candidates: word, description. */
    private static List<String[]> wot;
    /** Language + "|" + normalized Romanian word to its translation. */
    private static final Map<String, String> glossary = new HashMap<>();
    static final Set<String> banned = Collections.synchronizedSet(new HashSet<>());
    private static final List<Map.Entry<Instant, String>> searches = new ArrayList<>();
    /** What the chat's moderators type to ban a sender. */
    private static String moderatorPassword;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on 443 and 80");
    }

    /**
     * Runs from the project root. Returns false when the ports are already served (another copy
     * of this server, e.g. one started by run.sh or by another Robolectric sandbox).
     */
    public static synchronized boolean start() throws Exception {
        if (https != null) return true;
        dir = new File(System.getProperty("stubserver.dir", "stubs/server"));
        new ProcessBuilder("bash", new File(dir, "run.sh").getPath(), "prepare").inheritIO().start().waitFor();
        load();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubserver/keystore.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        try {
            InetAddress address = InetAddress.getByName(Files.readString(new File("target/stubserver/address").toPath()).trim());
            https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        } catch (BindException e) {
            stop();
            return false;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return true;
    }

    public static synchronized void stop() {
        for (HttpServer server : new HttpServer[]{https, http}) {
            if (server != null) server.stop(0);
        }
        https = null;
        http = null;
    }

    private static void load() throws IOException {
        dictionary = new Dictionary(new File(dir, "data/dex.sql"));
        wot = new ArrayList<>();
        for (String line : lines("wot.txt")) wot.add(line.split("\\|", 2));
        for (String line : lines("glossary.txt")) {
            String[] f = line.split("\\|");
            glossary.put(f[0] + "|" + Dictionary.norm(f[1]), f[2]);
        }
        banned.addAll(lines("banned.txt"));
        moderatorPassword = lines("moderator.txt").get(0);
        synchronized (searches) {
            searches.clear();
            for (String line : lines("searches.txt")) {
                String[] f = line.split("\\|");
                searches.add(new AbstractMap.SimpleEntry<>(Instant.now().minus(Long.parseLong(f[0]) * 24 + 1, ChronoUnit.HOURS), f[1]));
            }
        }
    }

    /** The file's lines, without blank ones and "#" comments. */
    private static List<String> lines(String name) throws IOException {
        List<String> list = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, "data/" + name).toPath())) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) list.add(line.trim());
        }
        return list;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        try {
            if (path.equals("/dex.dict")) {
                body = Files.readAllBytes(new File(dir, "data/dex.dict").toPath());
            } else if (path.startsWith("/img/")) {
                body = image(path.substring(5));
            } else if (path.matches(BLOG_PATH)) {
                String text = Blog.answer(dir, path);
                body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith(UserContent.PREFIX)) {
                body = UserContent.answer(path, exchange, moderatorPassword);
            } else {
                String text = answer(path, query(exchange.getRequestURI().getRawQuery()));
                body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 400;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            code = 404;
            body = "NOT_FOUND".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String contentType(String path) {
        if (path.endsWith(".xml") || path.endsWith("WotD.php") || path.endsWith("WotM.php")) return "text/xml; charset=utf-8";
        if (path.equals("/getd2.aspx")) return "application/json; charset=utf-8";
        if (path.equals("/suggest.aspx") || path.equals("/paradigm.aspx")) return "text/html; charset=utf-8";
        if (path.startsWith("/img/")) return "image/png";
        if (path.equals("/feed/")) return "application/rss+xml; charset=utf-8";
        if (path.matches(BLOG_PATH)) return "text/html; charset=utf-8";
        if (path.equals("/dex.dict")) return "application/octet-stream";
        return "text/plain; charset=utf-8";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static String answer(String path, Map<String, String> q) {
        String word = q.getOrDefault("word", "");
        switch (path) {
            case "/getd1.aspx":
                record(word);
                return pipeRecords(find(word, q.get("type")));
            case "/getd2.aspx":
                return json(find(word, q.get("type")));
            case "/suggest.aspx":
                return suggestions(word);
            case "/daily.aspx":
                return word + " " + record(word);
            case "/paradigm.aspx":
                return paradigm(word);
            case "/translate.aspx":
                return translate(q.get("tl"), q.get("q"));
            case "/getWotD.php":
            case "/getWotM.php":
                return wotList(path.equals("/getWotD.php"), q);
            case "/dex_searches/dex_searches.xml":
                return mostSearched();
            case "/ajax/mill.php":
                return mill(Integer.parseInt(q.getOrDefault("d", "0")));
            case "/user_ban_try_activate.php":
                return banned.contains(q.get("i")) || banned.contains(q.get("e")) ? BANNED : "ok";
            case "/dex/dex_err.aspx.php":
                System.err.println("dex_err: " + q.get("text") + "\n" + q.get("exception"));
                return "ok";
        }
        Matcher m = Pattern.compile("/Wot([DM])/(\\d+)-(\\d+)(?:-(\\d+))?\\.xml").matcher(path);
        if (m.matches()) {
            boolean day = m.group(1).equals("D");
            LocalDate date = LocalDate.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), day ? Integer.parseInt(m.group(4)) : 1);
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wotds>" + wot(date, day) + "</wotds>";
        }
        m = Pattern.compile("/Users_Banned/(.+)\\.php").matcher(path);
        if (m.matches()) return banned.contains(m.group(1)) ? BANNED : null;
        return null;
    }

    /** Rows of sourceId, sourceName, definitionId, text for search type 1 (definitions), 2 (full text) or 3 (synthesis). */
    private static List<String[]> find(String word, String type) {
        List<String[]> rows = new ArrayList<>();
        if ("3".equals(type)) {
            for (long id : dictionary.lexemIds(word)) {
                StringBuilder html = new StringBuilder("<h3 class=\"tree-heading\"><div>" + Dictionary.escape(dictionary.headword(id)) + "</div></h3>");
                for (Dictionary.Definition d : dictionary.definitionsOf(Collections.singletonList(id))) {
                    html.append("<div class=\"meaningTree\"><p>").append(Dictionary.toHtml(d.text))
                            .append(" <span class=\"badge badge-source\">").append(Dictionary.escape(dictionary.sources.get(d.sourceId))).append("</span></p></div>");
                }
                rows.add(new String[]{"" + SYNTHESIS_SOURCE_ID, SYNTHESIS_SOURCE, "" + id, html.toString()});
            }
            return rows;
        }
        List<Dictionary.Definition> found = "2".equals(type) ? dictionary.definitionsContaining(word) : dictionary.definitionsOf(dictionary.lexemIds(word));
        for (Dictionary.Definition d : found) {
            rows.add(new String[]{"" + d.sourceId, dictionary.sources.get(d.sourceId), "" + d.id, d.text});
        }
        return rows;
    }

    /** sourceId|sourceNameLength|sourceName|definitionId|definitionLength|definition, records back to back. */
    private static String pipeRecords(List<String[]> rows) {
        StringBuilder text = new StringBuilder();
        for (String[] r : rows) {
            text.append(r[0]).append('|').append(r[1].length()).append('|').append(r[1]).append('|')
                    .append(r[2]).append('|').append(r[3].codePointCount(0, r[3].length())).append('|').append(r[3]);
        }
        return text.toString();
    }

    private static String json(List<String[]> rows) {
        StringBuilder json = new StringBuilder("{\"definitions\":[");
        for (String[] r : rows) {
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            json.append("{\"id\":").append(r[2]).append(",\"sourceName\":").append(quote(Dictionary.escape(r[1])))
                    .append(",\"internalRep\":").append(quote(Dictionary.escape(r[3]))).append('}');
        }
        return json.append("]}").toString();
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static String suggestions(String word) {
        StringBuilder html = new StringBuilder("<html><body><h3>Niciun rezultat pentru " + Dictionary.escape(word) + "</h3>");
        List<String> list = dictionary.suggestions(word);
        if (!list.isEmpty()) {
            html.append("<div class=\"entryList\">");
            for (String s : list) html.append("<span>").append(Dictionary.escape(s)).append("</span> ");
            html.append("</div>");
        }
        return html.append("</body></html>").toString();
    }

    /** Records one search of the word and returns how many times it was searched in the last day. */
    private static int record(String word) {
        String w = word.trim().toLowerCase();
        int count = 0;
        synchronized (searches) {
            if (!w.isEmpty()) searches.add(new AbstractMap.SimpleEntry<>(Instant.now(), w));
            for (Map.Entry<Instant, String> e : searches) {
                if (e.getValue().equals(w) && e.getKey().isAfter(Instant.now().minus(1, ChronoUnit.DAYS))) count++;
            }
        }
        return count;
    }

    private static String mostSearched() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><searches>");
        String[] periods = {"day", "week", "month"};
        int[] days = {1, 7, 30};
        for (int p = 0; p < periods.length; p++) {
            Map<String, Integer> counts = new HashMap<>();
            synchronized (searches) {
                for (Map.Entry<Instant, String> e : searches) {
                    if (e.getKey().isAfter(Instant.now().minus(days[p], ChronoUnit.DAYS))) counts.merge(e.getValue(), 1, Integer::sum);
                }
            }
            List<String> words = new ArrayList<>(counts.keySet());
            words.sort((a, b) -> counts.get(a).equals(counts.get(b)) ? a.compareTo(b) : counts.get(b) - counts.get(a));
            xml.append('<').append(periods[p]).append('>');
            for (String w : words.subList(0, Math.min(20, words.size()))) {
                xml.append("<e><w>").append(Dictionary.escape(w)).append("</w><c>").append(counts.get(w)).append("</c></e>");
            }
            xml.append("</").append(periods[p]).append('>');
        }
        return xml.append("</searches>").toString();
    }

    private static String paradigm(String word) {
        StringBuilder html = new StringBuilder();
        for (long id : dictionary.lexemIds(word)) {
            html.append("<div class=\"paradigmDiv\"><table class=\"lexeme\"><caption>").append(Dictionary.escape(dictionary.headword(id))).append("</caption>");
            for (String form : Dictionary.distinctForms(dictionary.forms.get(id))) html.append("<tr><td class=\"form\">").append(Dictionary.escape(form)).append("</td></tr>");
            html.append("</table></div>");
        }
        return html.length() == 0 ? null : "<html><body>" + html + "</body></html>";
    }

    /** [[["translated sentence","sentence"],...]], word by word from the glossary; unknown words stay. */
    private static String translate(String language, String text) {
        StringBuilder json = new StringBuilder("[[");
        for (String sentence : text.split("(?<=[.;!?])\\s+")) {
            Matcher m = Pattern.compile("\\p{L}+").matcher(sentence);
            StringBuffer translated = new StringBuffer();
            while (m.find()) {
                String w = glossary.getOrDefault(language + "|" + Dictionary.norm(m.group()), m.group());
                if (Character.isUpperCase(m.group().charAt(0))) w = Character.toUpperCase(w.charAt(0)) + w.substring(1);
                m.appendReplacement(translated, Matcher.quoteReplacement(w));
            }
            m.appendTail(translated);
            if (json.length() > 2) json.append(',');
            json.append('[').append(quote(translated.toString())).append(',').append(quote(sentence)).append(']');
        }
        return json.append("]]").toString();
    }

    /** Seven days (or six months) up to today, or before the year/month/day asked for. */
    private static String wotList(boolean day, Map<String, String> q) {
        LocalDate date = LocalDate.now();
        if (q.containsKey("year")) {
            date = LocalDate.of(Integer.parseInt(q.get("year")), Integer.parseInt(q.get("month")), Integer.parseInt(q.get("day")));
            date = day ? date.minusDays(1) : date.minusMonths(1);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><wotds>");
        for (int i = 0; i < (day ? 7 : 6); i++) {
            xml.append(wot(day ? date.minusDays(i) : date.minusMonths(i), day));
        }
        return xml.append("</wotds>").toString();
    }

    /** The word of that day (or month), chosen from wot.txt by the date, defined from the dictionary. */
    private static String wot(LocalDate date, boolean day) {
        String[] entry = wot.get((int) Math.floorMod(day ? date.toEpochDay() : date.getYear() * 12L + date.getMonthValue() + 3, (long) wot.size()));
        Dictionary.Definition d = dictionary.definitionsOf(dictionary.lexemIds(entry[0])).get(0);
        String image = Dictionary.norm(entry[0]).replaceAll("[^a-z0-9]", "_") + ".png";
        return "<wotd><year>" + date.getYear() + "</year><month>" + date.getMonthValue() + "</month><day>" + (day ? date.getDayOfMonth() : 1) + "</day>"
                + "<word>" + Dictionary.escape(entry[0]) + "</word><source2>" + Dictionary.escape(dictionary.sources.get(d.sourceId)) + "</source2>"
                + "<definition>" + Dictionary.escape(d.text) + "</definition><description>" + Dictionary.escape(entry[1]) + "</description>"
                + "<imagesrcdexonline>" + HOST + "/img/" + image + "</imagesrcdexonline><imagename>" + image + "</imagename>"
                + "<imgCopyLink>" + HOST + "/img/" + image + "</imgCopyLink><imgCopyName>" + HOST.substring(8) + "</imgCopyName></wotd>";
    }

    /** A plain square in a colour of its own for each image name. */
    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 256f, 0.45f, 0.85f);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 160; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Questions for the words of one level (a quarter of the dictionary by word length): the word and four definitions to
     * choose from, each without its headword and forms (the game shows the word beside it once answered).
     */
    private static String mill(int level) {
        List<Long> ids = new ArrayList<>();
        for (long id : dictionary.forms.keySet()) {
            if (!dictionary.definitionsOf(Collections.singletonList(id)).isEmpty()) ids.add(id);
        }
        ids.sort((a, b) -> dictionary.headword(a).length() - dictionary.headword(b).length());
        List<Long> words = new ArrayList<>(ids.subList(ids.size() * level / 4, ids.size() * (level + 1) / 4));
        Random random = new Random();
        Collections.shuffle(words, random);
        StringBuilder json = new StringBuilder("[");
        for (long id : words) {
            List<Long> choices = new ArrayList<>(ids);
            choices.remove(id);
            Collections.shuffle(choices, random);
            choices = new ArrayList<>(choices.subList(0, Math.min(3, choices.size())));
            int answer = random.nextInt(choices.size() + 1);
            choices.add(answer, id);
            if (json.length() > 1) json.append(',');
            json.append("{\"millDataId\":\"").append(level).append('-').append(choices.toString().replaceAll("\\D+", " ").trim().replace(' ', '-')).append("\",\"answer\":").append(answer).append(",\"choices\":[");
            for (long c : choices) {
                if (c != choices.get(0)) json.append(',');
                json.append("{\"word\":").append(quote(dictionary.headword(c))).append(",\"html\":")
                        .append(quote(Dictionary.toHtml(dictionary.definitionsOf(Collections.singletonList(c)).get(0).text
                                .replaceFirst("^@[^@]*@\\s*(\\$[^$]*\\$\\s*)?", "")))).append('}');
            }
            json.append("]}");
        }
        return json.append(']').toString();
    }
}
