/*
 * Stand-in for the user-content server that the torrazo models call through NetUtilsModels: the
 * paths under /User_Content/ + Remote Config webFolder that res/xml/remote_config_defaults.xml
 * gives the script keys. A POST carries one form field "payload" holding JSON; where it says
 * "gz": true the answer is zlib-deflated. It keeps what it is sent, per user, while it runs:
 * profiles, scores, favourites and history (with the add/delete changes behind each update
 * index), watched videos, FCM tokens, feedback and the chat; each user's index file holds the
 * update index of every model (u, s, w, h, bv). A chat ban also goes on the banned users' list.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

class UserContent {
    static final String PREFIX = "/User_Content/";

    private static final String NOT_FOUND = "NOT_FOUND";
    private static final String[] SCREENS = {"searches", "pri_article", "pri_video", "wordlist", "history", "community", "moara", "spanzuratoarea"};

    private static final class User {
        Map<String, Object> profile;
        String created;
        /** Update index per model: u, s, w, h, bv. */
        final Map<String, Object> index = new LinkedHashMap<>();
        /** Totals per score key, and the "updateIndex" they were last changed at. */
        final Map<String, Object> scores = new LinkedHashMap<>();
        final Rows wordlist = new Rows();
        final Rows history = new Rows();
        final List<Object> videos = new ArrayList<>();
        final List<Object> tokens = new ArrayList<>();
    }

    /** Rows by hash, and the changes that led to them: update index, verb, rows. */
    private static final class Rows {
        final Map<String, Object> byHash = new LinkedHashMap<>();
        final List<Object[]> log = new ArrayList<>();
    }

    private static final Map<String, User> users = new HashMap<>();
    private static final List<Object> feedback = new ArrayList<>();
    private static final Map<String, List<Map<String, Object>>> chat = new HashMap<>();
    private static long chatIndex;
    private static long lastMessageId;

    /** The answer, or null (404). */
    static synchronized byte[] answer(String path, HttpExchange exchange, String moderatorPassword) throws IOException {
        String file = path.substring(PREFIX.length());
        Matcher m = Pattern.compile("(index|chat/([^/]+))/(.+)").matcher(file);
        if (m.matches() && m.group(1).equals("index")) {
            User u = users.get(m.group(3).replaceAll("\\.txt$", ""));
            return u == null || u.index.isEmpty() ? null : bytes(Json.write(u.index));
        }
        if (m.matches()) {
            List<Map<String, Object>> messages = chat.getOrDefault(m.group(2), new ArrayList<>());
            if (m.group(3).equals("index.txt")) return bytes("" + chatIndex);
            return messages.isEmpty() ? bytes("NO_MESSAGES") : deflate(Json.write(messages));
        }
        if (file.equals("leaderboard/leaderboard.gz")) return deflate(Json.write(leaderboard()));
        if (!exchange.getRequestMethod().equals("POST")) return null;

        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> p = null;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("payload") && kv.length > 1) p = (Map<String, Object>) Json.parse(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        Object out = post(file, p, moderatorPassword);
        if (out == null) return null;
        String text = out instanceof String ? (String) out : Json.write(out);
        return Boolean.TRUE.equals(p.get("gz")) ? deflate(text) : bytes(text);
    }

    private static Object post(String script, Map<String, Object> p, String moderatorPassword) {
        switch (script) {
            case "feedback_add.php":
                feedback.add(p.get("json"));
                return "ok";
            case "chat_message_add.php":
                if (StubServer.banned.contains((String) p.get("idFrom"))) return "USER_IS_BANNED";
                p.put("id", ++lastMessageId);
                p.put("serverDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                p.putIfAbsent("type", 1L);
                p.putIfAbsent("isDebugMessage", 0L);
                chat.computeIfAbsent((String) p.get("channel"), c -> new ArrayList<>()).add(p);
                chatIndex++;
                return map("id", p.get("id"));
            case "chat_ban_user.php":
                return ban(p, moderatorPassword);
        }
        User u = users.computeIfAbsent((String) (p.containsKey("clientId") ? p.get("clientId") : p.get("id")), k -> new User());
        switch (script) {
            case "profile_get.php":
                return u.profile == null ? NOT_FOUND : u.profile;
            case "profile_created_date.php":
                return u.created == null ? NOT_FOUND : map("created", u.created);
            case "profile_add.php":
                u.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                // and on as an overwrite
            case "profile_overwrite.php":
                u.profile = p;
                next(u, "u");
                return "ok";
            case "score_add.php":
                boolean changed = false;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) p.get("map")).entrySet()) {
                    long delta = ((Number) e.getValue()).longValue();
                    if (delta != 0) u.scores.put(e.getKey(), number(u.scores.get(e.getKey())) + delta);
                    changed |= delta != 0;
                }
                if (changed || !u.scores.containsKey("updateIndex")) u.scores.put("updateIndex", next(u, "s"));
                return u.scores;
            case "wordlist_add.php":
            case "wordlist_delete.php":
                return change(u, u.wordlist, "w", script.contains("add") ? "add" : "delete", (List<Object>) p.get("list"));
            case "history_add.php":
            case "history_delete.php":
                return change(u, u.history, "h", script.contains("add") ? "add" : "delete", (List<Object>) p.get("list"));
            case "wordlist_get.php":
                return changesSince(u, u.wordlist, "w", number(p.get("updateIndex")));
            case "history_get.php":
                return changesSince(u, u.history, "h", number(p.get("updateIndex")));
            case "blog_videos_add.php":
                boolean added = false;
                for (Object video : (List<Object>) Json.parse((String) p.get("list"))) {
                    if (!u.videos.contains(video)) added = u.videos.add(video);
                }
                if (added || !u.index.containsKey("bv")) next(u, "bv");
                return map("updateIndex", u.index.get("bv"), "list", u.videos);
            case "blog_videos_get.php":
                return u.index.containsKey("bv") ? map("updateIndex", u.index.get("bv"), "list", u.videos) : NOT_FOUND;
            case "fcm_add.php":
                for (Object token : (List<Object>) p.get("list")) {
                    if (!u.tokens.contains(token)) u.tokens.add(token);
                }
                return map("updateIndex", (long) u.tokens.size());
        }
        return null;
    }

    private static long next(User u, String model) {
        long index = number(u.index.get(model)) + 1;
        u.index.put(model, index);
        return index;
    }

    private static long number(Object value) {
        return value == null ? 0 : ((Number) value).longValue();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Adds (by hash) or deletes the rows as one change at a new update index. */
    private static Object change(User u, Rows rows, String model, String verb, List<Object> list) {
        for (Object row : list) {
            String hash = (String) ((Map<String, Object>) row).get("hash");
            if (verb.equals("add")) rows.byHash.put(hash, row);
            else rows.byHash.remove(hash);
        }
        long index = next(u, model);
        rows.log.add(new Object[]{index, verb, list});
        return map("updateIndex", index);
    }

    /** Everything for a device that has nothing (local index 0 or less), else the changes after its index in order. */
    private static Object changesSince(User u, Rows rows, String model, long localIndex) {
        if (rows.log.isEmpty()) return NOT_FOUND;
        List<Object> list = new ArrayList<>();
        if (localIndex <= 0) list.addAll(rows.byHash.values());
        for (Object[] change : rows.log) {
            if (localIndex > 0 && (long) change[0] > localIndex) list.add(map("verb", change[1], "list", change[2]));
        }
        return map("updateIndex", u.index.get(model), "list", list);
    }

    /**
     * Bans the message's sender (the moderator's password, or the sender's own auto-ban), deletes
     * the message and, when asked, all the sender's messages, and posts the robot's notice. A
     * deleted message stays in the file marked hidden (isDebugMessage 1), which the app's merge
     * copies onto the devices that already hold it. Answers the count of messages deleted.
     */
    private static Object ban(Map<String, Object> p, String moderatorPassword) {
        if (!Boolean.TRUE.equals(p.get("isAutoBan")) && !moderatorPassword.equals(p.get("password"))) return "INCORRECT_PASSWORD";
        String banned = (String) p.get("idFrom");
        StubServer.banned.add(banned);
        List<Map<String, Object>> messages = chat.computeIfAbsent((String) p.get("channel"), c -> new ArrayList<>());
        int deleted = 0;
        for (Map<String, Object> message : messages) {
            boolean same = Boolean.TRUE.equals(p.get("alsoDeleteMessage")) && message.get("id").equals(p.get("id"));
            if (same || Boolean.TRUE.equals(p.get("deleteAllMessages")) && banned.equals(message.get("idFrom"))) {
                message.put("isDebugMessage", 1L);
                deleted++;
            }
        }
        messages.add(map("id", ++lastMessageId, "idFrom", "robot", "nickname", "robot", "content", p.get("nickname"),
                "timestamp", System.currentTimeMillis(), "serverDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                "channel", p.get("channel"), "type", 1L, "isDebugMessage", 0L));
        chatIndex++;
        return "" + deleted;
    }

    /** Per screen, the users with a profile by points, most first. */
    private static Map<String, Object> leaderboard() {
        Map<String, Object> board = new LinkedHashMap<>();
        for (String screen : SCREENS) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (User u : users.values()) {
                if (u.profile == null) continue;
                Map<String, Object> entry = map("name", u.profile.get("name"), "photoUrl", u.profile.get("photoUrl"),
                        "countryCode2", u.profile.get("countryCode2"), "countryName", u.profile.get("countryName"), "city", u.profile.get("city"));
                long points;
                if (screen.equals("moara") || screen.equals("spanzuratoarea")) {
                    for (String key : new String[]{"treasure", "games_won", "games_lost"}) {
                        entry.put(screen + "_pref_" + key + "_key", number(u.scores.get(screen + "_pref_" + key + "_key")));
                    }
                    points = (long) entry.get(screen + "_pref_games_won_key") - (long) entry.get(screen + "_pref_games_lost_key")
                            + 3 * (long) entry.get(screen + "_pref_treasure_key");
                } else if (screen.equals("pri_video")) {
                    points = u.videos.size();
                } else if (screen.equals("wordlist") || screen.equals("history")) {
                    points = (screen.equals("wordlist") ? u.wordlist : u.history).byHash.size();
                } else {
                    points = number(u.scores.get(screen.equals("searches") ? "scoreSearches" : screen.equals("community") ? "scoreCommunity" : "scoreBlog"));
                }
                entry.put("totalPoints", points);
                list.add(entry);
            }
            list.sort((a, b) -> Long.compare((long) b.get("totalPoints"), (long) a.get("totalPoints")));
            board.put(screen, list);
        }
        return board;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] deflate(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(out)) {
            zlib.write(bytes(text));
        }
        return out.toByteArray();
    }

    /** JSON text to and from maps, lists, strings, longs, doubles, booleans and null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            return new Json(text).value();
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    i++;
                    map.put(key, value());
                    if (skip() == ',') i++;
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return list;
            }
            if (c == '"') {
                StringBuilder text = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("bfnrt".indexOf(ch) >= 0) {
                            ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                        }
                    }
                    text.append(ch);
                }
                i++;
                return text.toString();
            }
            int start = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        static String write(Object value) {
            if (value == null || value instanceof Number || value instanceof Boolean) return String.valueOf(value);
            if (value instanceof String) return StubServer.quote((String) value);
            StringBuilder out = new StringBuilder();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() == 0 ? "{" : ",").append(StubServer.quote((String) e.getKey())).append(':').append(write(e.getValue()));
                }
                return out.length() == 0 ? "{}" : out.append('}').toString();
            }
            for (Object item : (List<?>) value) out.append(out.length() == 0 ? "[" : ",").append(write(item));
            return out.length() == 0 ? "[]" : out.append(']').toString();
        }
    }
}
