/*
 * Parses the dictionary_sources.csv asset into DictionarySourcesHolder rows, one line per source
 * with "|"-separated fields. getHolder keeps a static cache, loaded on the first lookup, and
 * searches it by abbreviation for the dialog. readDictionarySourcesHtml parses an HTML table asset
 * into holders, sorts them with a Romanian collator and logs each one under a temporary log tag.
 */
package com.raltarex.dictionarysources;

import android.content.Context;

import com.selnerix.FileUtil;
import com.selnerix.Out;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DictionarySourcesReader {

    /**
     * Shared by all callers. If the CSV yields no rows, the cache stays empty and every lookup
     * reads the asset again.
     */
    private static List<DictionarySourcesHolder> list = new ArrayList<DictionarySourcesHolder>();

    public static DictionarySourcesHolder getHolder(Context c,String abbreviation) {
        if (abbreviation == null) return null;

        if (list == null || list.size() == 0) {
            list = new DictionarySourcesReader().readDictionarySourcesCsv(c);
        }

        // Uses an exact, case-sensitive linear match; with duplicate abbreviations, the first row
        // wins.
        for (int i = 0; i < list.size(); i++) {
           if (abbreviation.equals(list.get(i).abbreviation)) return list.get(i);
        }

        return null;
    }
    public ArrayList<DictionarySourcesHolder> readDictionarySourcesCsv(Context c) {
        ArrayList<DictionarySourcesHolder> list = new ArrayList<DictionarySourcesHolder>();

        // try-with-resources closes the reader. Any exception is logged, and the rows parsed
        // before it are still returned.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(c.getAssets().open("dictionary_sources.csv")))) {

            // read line by line until end of file
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                // The pipe is escaped because split takes a regex. Trailing empty fields are
                // dropped, so "A|B||" gives two words and the last three fields default to "". A
                // line without a second field throws, which stops reading at that line.
                String[] words = mLine.split("\\|");
                String abbreviation = words[0];
                String name = words[1];
                String authors=  "";
                if (words.length > 2) authors = words[2];
                String publisher= "";
                if (words.length > 3) publisher = words[3];
                String year =  "";
                if (words.length > 4) year = words[4];

                DictionarySourcesHolder holder = new DictionarySourcesHolder(abbreviation, name, authors, publisher, year);

                list.add(holder);
            }
        } catch (Exception ex) {
            Out.ex(ex);
        }

        return list;
    }

    private void readDictionarySourcesHtml(Context c) {
        // The current log tag is saved so it can be restored after the parse logging.
        final String existingTag = Out.TAG;
        String html = FileUtil.readFromAssets(c, "dictionary_sources.html");
        List<DictionarySourcesHolder> list = new ArrayList<DictionarySourcesHolder>();

        if (html != null && html.length() > 0) {
            Document doc = Jsoup.parse(html);
            Elements tableRows = doc.select("tr");

            Out.TAG = "com.raltarex.dictionarysources";
            for(Element element:tableRows) {

                Elements tds = element.select("td");

                // Each table row is expected to hold the abbreviation in a span of its first cell,
                // and the name and a popover description in its second cell.
                String abbreviation = tds.get(0).select("span").first().text();
                Element tdSource = tds.get(1);

                String name = tdSource.select("h3").first().text();

                String description = tdSource.select("div[class='popover-content']").first().text();
                // Author, publisher and year are cut out of the description text between its fixed
                // label strings, using fixed offsets past each label.
                String authors = description.substring(description.indexOf("Autor") + 7, description.indexOf("Editur\u0103")).trim();
                String publisher = description.substring(description.indexOf("Editur\u0103")+9, description.indexOf("Anul apari\u021biei")).trim().replace("Editura", "").trim();
                // A lone "-" publisher becomes empty, which the binder treats as missing.
                if (publisher.equals("-")) publisher = "";
                String year = description.substring(description.indexOf("Anul apari\u021biei")+15).trim();
                DictionarySourcesHolder holder = new DictionarySourcesHolder(abbreviation, name, authors, publisher, year);

                list.add(holder);
            }

            final Collator collator = Collator.getInstance(new Locale("ro"));

            // The collator compares abbreviations by Romanian alphabetical order.
            Collections.sort(list, new Comparator<DictionarySourcesHolder>() {
                @Override
                public int compare(DictionarySourcesHolder a1, DictionarySourcesHolder a2) {
                    return collator.compare(a1.abbreviation, a2.abbreviation);
                }
            });
        }

        // Logs each holder in its pipe-joined toString form.
        for(int i = 0; i < list.size(); i++) {
            Out.d("" + list.get(i));
        }

        Out.TAG = existingTag;
    }

}
