/*
 * Stand-in for the dictionary behind the code's definitions servers (part of StubServer). It reads
 * the SQL text that builds the offline dex.dict (tables lexem, lexem_definition, definition,
 * source), so the online answers and the offline dictionary hold the same words.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Dictionary {
    static class Definition {
        long id;
        long sourceId;
        String text;
    }

    private static final List<String> CONSTRAINTS = Arrays.asList("PRIMARY", "UNIQUE", "FOREIGN", "CHECK", "CONSTRAINT");

    final Map<Long, String> sources = new HashMap<>();
    /** Lexem id to its inflected forms, the first one read being the headword. */
    final Map<Long, List<String>> forms = new LinkedHashMap<>();
    private final Map<Long, List<Long>> lexemDefinitions = new HashMap<>();
    private final Map<Long, Definition> definitions = new LinkedHashMap<>();

    Dictionary(File sqlFile) throws IOException {
        Map<String, List<String>> columns = new HashMap<>();
        for (List<String> t : statements(new String(Files.readAllBytes(sqlFile.toPath()), "UTF-8"))) {
            if (t.size() < 3) continue;
            if (t.get(0).equalsIgnoreCase("CREATE") && t.get(1).equalsIgnoreCase("TABLE")) {
                int open = t.indexOf("(");
                List<String> names = new ArrayList<>();
                int depth = 0;
                for (int k = open; k < t.size(); k++) {
                    String s = t.get(k);
                    if (s.equals("(")) depth++;
                    else if (s.equals(")")) depth--;
                    else if (depth == 1 && (t.get(k - 1).equals("(") || t.get(k - 1).equals(",")) && !CONSTRAINTS.contains(s.toUpperCase(Locale.ROOT)))
                        names.add(s.toLowerCase(Locale.ROOT));
                }
                columns.put(t.get(open - 1).toLowerCase(Locale.ROOT), names);
            } else if (t.get(0).equalsIgnoreCase("INSERT")) {
                int k = 1;
                while (!t.get(k).equalsIgnoreCase("INTO")) k++;
                String table = t.get(++k).toLowerCase(Locale.ROOT);
                List<String> names = columns.get(table);
                if (t.get(++k).equals("(")) {
                    names = new ArrayList<>();
                    for (k++; !t.get(k).equals(")"); k++) {
                        if (!t.get(k).equals(",")) names.add(t.get(k).toLowerCase(Locale.ROOT));
                    }
                    k++;
                }
                Map<String, String> row = new HashMap<>();
                for (k++; k < t.size(); k++) {
                    String s = t.get(k);
                    if (s.equals("(")) row = new HashMap<>();
                    else if (s.equals(")")) add(table, row);
                    else if (!s.equals(",")) row.put(names.get(row.size()), s.startsWith("'") ? s.substring(1) : s);
                }
            }
        }
    }

    private void add(String table, Map<String, String> row) {
        switch (table) {
            case "source":
                sources.put(Long.parseLong(row.get("id")), row.get("shortname"));
                break;
            case "lexem":
                forms.computeIfAbsent(Long.parseLong(row.get("id")), k -> new ArrayList<>()).add(row.get("inflection"));
                break;
            case "lexem_definition":
                lexemDefinitions.computeIfAbsent(Long.parseLong(row.get("lexem_id")), k -> new ArrayList<>()).add(Long.parseLong(row.get("definition_id")));
                break;
            case "definition":
                Definition d = new Definition();
                d.id = Long.parseLong(row.get("id"));
                d.text = row.get("definition");
                d.sourceId = Long.parseLong(row.get("source_id"));
                definitions.put(d.id, d);
                break;
        }
    }

    /** Statements as token lists: words, "(", ")", "," and string literals kept with their leading quote. */
    private static List<List<String>> statements(String sql) {
        List<List<String>> all = new ArrayList<>();
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (sql.startsWith("--", i)) {
                i = sql.indexOf('\n', i);
                if (i < 0) break;
            } else if (c == '\'') {
                StringBuilder s = new StringBuilder("'");
                for (i++; sql.charAt(i) != '\'' || sql.startsWith("''", i); i++) {
                    if (sql.charAt(i) == '\'') i++;
                    s.append(sql.charAt(i));
                }
                tokens.add(s.toString());
                i++;
            } else if (c == ';') {
                all.add(tokens);
                tokens = new ArrayList<>();
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if ("(),".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                while (i < sql.length() && !Character.isWhitespace(sql.charAt(i)) && "(),;'".indexOf(sql.charAt(i)) < 0) i++;
                tokens.add(sql.substring(start, i).replaceAll("^[\"`\\[]|[\"`\\]]$", ""));
            }
        }
        all.add(tokens);
        return all;
    }

    /** Lower case without diacritics, the way a search matches a form. */
    static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    List<Long> lexemIds(String word) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, List<String>> e : forms.entrySet()) {
            for (String form : e.getValue()) {
                if (norm(form).equals(norm(word))) {
                    ids.add(e.getKey());
                    break;
                }
            }
        }
        return ids;
    }

    String headword(long lexemId) {
        return forms.get(lexemId).get(0);
    }

    /** Ordered by source, then text, as the offline search orders them. */
    List<Definition> definitionsOf(Collection<Long> lexemIds) {
        Set<Definition> found = new LinkedHashSet<>();
        for (long lexemId : lexemIds) {
            for (long id : lexemDefinitions.getOrDefault(lexemId, new ArrayList<>())) {
                if (definitions.containsKey(id)) found.add(definitions.get(id));
            }
        }
        List<Definition> list = new ArrayList<>(found);
        list.sort(Comparator.comparingLong((Definition d) -> d.sourceId).thenComparing(d -> d.text));
        return list;
    }

    /** Full-text search: every definition whose text, without its tonic-accent marks ('), holds the word. */
    List<Definition> definitionsContaining(String word) {
        List<Definition> list = new ArrayList<>();
        for (Definition d : definitions.values()) {
            if (norm(d.text.replace("'", "")).contains(norm(word))) list.add(d);
        }
        return list;
    }

    /** Forms at most two edits away from the word, nearest first. */
    List<String> suggestions(String word) {
        Map<String, Integer> distances = new LinkedHashMap<>();
        for (List<String> list : forms.values()) {
            for (String form : distinctForms(list)) {
                int distance = distance(norm(form), norm(word));
                if (distance <= 2) distances.put(form, distance);
            }
        }
        List<String> list = new ArrayList<>(distances.keySet());
        list.sort(Comparator.comparing(distances::get));
        return list.subList(0, Math.min(10, list.size()));
    }

    /** The forms once each, leaving out a spelling without diacritics of a form already listed. */
    static List<String> distinctForms(List<String> list) {
        Map<String, String> distinct = new LinkedHashMap<>();
        for (String form : list) distinct.putIfAbsent(norm(form), form);
        return new ArrayList<>(distinct.values());
    }

    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                current[j] = Math.min(Math.min(current[j - 1], previous[j]) + 1, previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            previous = current;
        }
        return previous[b.length()];
    }

    /** The internal markup (@bold@, $italic$, #abbreviation#, ^sup, _{sub}, %spaced%, 'tonic accent) as HTML. */
    static String toHtml(String markup) {
        return escape(markup)
                .replaceAll("'(\\p{L})", "<span class=\"tonic-accent\">$1</span>")
                .replaceAll("@([^@]*)@", "<b>$1</b>")
                .replaceAll("\\$([^$]*)\\$", "<i>$1</i>")
                .replaceAll("#([^#]*)#", "<abbr class=\"abbrev\">$1</abbr>")
                .replaceAll("\\^\\{([^}]*)\\}|\\^(\\S)", "<sup>$1$2</sup>")
                .replaceAll("_\\{([^}]*)\\}", "<sub>$1</sub>")
                .replaceAll("%([^%]*)%", "<span class=\"spaced\">$1</span>");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
