/*
 * Loads abbreviations.csv from the app assets in one of two forms. Word lookups use a static cache
 * grouped by lowercase abbreviation, and the full screen uses a flat list. Each line holds an
 * abbreviation and a description separated by a pipe. A separate maintenance routine builds that
 * file from a database export: it unquotes fields, drops duplicates, sorts the entries and writes
 * the result to external storage.
 */
package com.raltarex.abbreviations;

import android.content.Context;

import com.selnerix.Out;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AbbreviationsReader {
  /**
   * Shared lookup cache, filled lazily by getHolderList and kept for the life of the process.
   */
  private static Map<String, List<AbbreviationsHolder>> map;
  private List<AbbreviationsHolder> list;  
  
  public static List<AbbreviationsHolder> getHolderList(Context context, String word) {
    if (word == null)
      return null;
    
    word = word.toLowerCase();
    // An empty map is rebuilt too, so a failure to open the asset is retried on the next lookup.
    if (map == null || map.size() == 0)
      map = new AbbreviationsReader().readAbbreviationsFromCSVIntoMap(context);

    return map.get(word);
  }
  
  
  
  private Map<String, List<AbbreviationsHolder>> readAbbreviationsFromCSVIntoMap(Context context) {
    BufferedReader br;
    
    // Assigned to the static cache directly; 3_000 is only an initial capacity.
    map = new HashMap<>(3_000);
    try {
      InputStream is;
      is = context.getAssets().open("abbreviations.csv");
      br = new BufferedReader(new InputStreamReader(is));
    }
    catch (Exception e) {
      Out.ex(e);
      return map;
    }
    
    String line;
    List<AbbreviationsHolder> holders;
    try {
      while ((line = br.readLine()) != null) {
        // The pipe is escaped because split takes a regex: "a.|an" gives the key "a." and the
        // description "an". The abbreviation is stored lowercased in the holder as well.
        String[] split = line.split("\\|");
        String abbreviation = split[0].toLowerCase();
        String description  = split[1];
        
        AbbreviationsHolder holder = new AbbreviationsHolder(abbreviation, description);
        
        // Entries sharing an abbreviation accumulate in one list, in file order.
        holders = map.get(abbreviation);
        if (holders == null)
          holders = new ArrayList<>();
        
        holders.add(holder);
        map.put(abbreviation, holders);
      }
      br.close();
    }
    catch (Exception e) {
      Out.ex(e);
    }
    
    return map;
  }
  
  public List<AbbreviationsHolder> readAbbreviationsFromCSVIntoList(Context context) {
    BufferedReader br;
    
    List<AbbreviationsHolder> list = new ArrayList<>(3_000);
    try {
      InputStream is;
      is = context.getAssets().open("abbreviations.csv");
      br = new BufferedReader(new InputStreamReader(is));
    }
    catch (Exception e) {
      Out.ex(e);
      return list;
    }
    
    String line;
    try {
      // Same parsing as the map reader but without grouping, keeping every line in file order.
      while ((line = br.readLine()) != null) {
        String[] split = line.split("\\|");
        String abbreviation = split[0].toLowerCase();
        String description  = split[1];
        
        AbbreviationsHolder holder = new AbbreviationsHolder(abbreviation, description);
        
        list.add(holder);
      }
      br.close();
    }
    catch (Exception e) {
      Out.ex(e);
    }
    
    return list;
  }
  
  
  
  // reads the database export asset, removes duplicates, sorts it and writes abbreviations.csv
  public static void readAbbreviationsFromDatabaseCSV(Context context) {
    // Out.TAG is swapped for this routine's tag and restored on both return paths.
    String oldTAG = Out.TAG;
    Out.TAG = "com.raltarex.abbreviations";

    List<AbbreviationsHolder> list = new ArrayList<>();
    
    BufferedReader br;
    
    try {
      InputStream is;
      is = context.getAssets().open("abbreviations.export.csv");
      br = new BufferedReader(new InputStreamReader(is));
    }
    catch (Exception e) {
      Out.ex(e);
      Out.TAG = oldTAG;
      return;
    }

    String line;
    try {
      while ((line = br.readLine()) != null) {
        // Fields are quoted and comma separated, so splitting on quote-comma-quote separates them
        // and leaves stray outer quotes, which are stripped below.
        String[] split  = line.split("\",\"");
        String abbrev   = split[0];
        
        if (abbrev.contains("{") || abbrev.contains("^"))
          continue;
        
        String mean     = split[1];
        
        // Doubled quotes are parked as "|||" while single quotes are stripped, then restored:
        // "a""b becomes "a|||b, then a|||b, then a"b.
        abbrev   = abbrev.replace("\"\"", "|||").replace("\"", "").replace("|||", "\"");
        mean     = mean.replace("\"\"", "|||").replace("\"", "").replace("|||", "\"");
        
        AbbreviationsHolder holder = new AbbreviationsHolder(abbrev, mean);
        
        // Linear scan, case-insensitive on both fields; the first occurrence is kept.
        boolean alreadyExists = false;
        for (AbbreviationsHolder h : list) {
          if (h.abbreviationLowercase.equals(holder.abbreviationLowercase) && h.descriptionLowercase.equals(holder.descriptionLowercase)) {
            alreadyExists = true;
            break;
          }
        }
        
        if (alreadyExists)
          continue;
        
        list.add(holder);
      }
      br.close();
      
      // Sorted with a Romanian collator by abbreviation, then by description, so accented letters
      // follow that language's order.
      final Collator collator = Collator.getInstance(new Locale("ro"));
      Collections.sort(list, new Comparator<AbbreviationsHolder>() {
        @Override
        public int compare(AbbreviationsHolder object1, AbbreviationsHolder object2) {        
          int result = collator.compare(object1.abbreviation, object2.abbreviation);
          if (result != 0)
            return result;
          
          return collator.compare(object1.description, object2.description);
        }
      });
      
      StringBuilder builder = new StringBuilder(600_000);
      for (int i=0; i<list.size(); i++) {
        AbbreviationsHolder h = list.get(i);
        // Written in the abbreviation|description form that both readers parse.
        builder.append(h.abbreviation).append("|").append(h.description).append("\n");
      }
      
      File file = new File("/sdcard" + "/abbreviations.csv");
      FileWriter fw = null;
      fw = new FileWriter(file);
      fw.write(builder.toString());
      fw.close();

      Out.d("Number of abbreviations: " + list.size());
    }
    catch (Exception e) {
      Out.ex(e);
    }
    finally {
      try {
        br.close();
      }
      catch (Exception e) {
        Out.ex(e);
      }
    }
    
    Out.TAG = oldTAG;
  }

}
