/*
 * Converts the JSON server's reply into DefinitionHolder entries. When a word has no results, it
 * scrapes an HTML page's entryList spans into a single suggestions entry.
 */
package com.raltarex.definitions_download;

import android.os.Build;
import android.text.Html;

import com.raltarex.DefinitionHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DefinitionsParserJson {
	public static List<DefinitionHolder> parseDefinitions(JSONObject definitionDataJson, String searchWord) throws JSONException {
		List<DefinitionHolder> parsedDefinitions = new ArrayList<> ();
		
		// Missing keys or wrong types throw JSONException to the caller; an empty array gives an
		// empty list.
		JSONArray jsonDefinitions = definitionDataJson.getJSONArray("definitions");
		
		for (int i = 0; i < jsonDefinitions.length(); i++) {
			JSONObject jsonObject = jsonDefinitions.getJSONObject(i);
			
			DefinitionHolder def = new DefinitionHolder();
			def.word = searchWord;
			
			def.definition = fromHtml (jsonObject.getString ("internalRep"));
			def.id         = jsonObject.getInt ("id");
			// HTML in definitions and source names is reduced to plain text; the source gets the
			// same leading underscore that the text parser adds.
			def.source     = "_" + fromHtml (jsonObject.getString ("sourceName"));
			
			parsedDefinitions.add (def);
		}
		
		return parsedDefinitions;
	}

	private static String fromHtml (String htmlString) {
		// Both branches use legacy HTML handling; the form with a flag exists only from API 24.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY).toString();
		} else {
			return Html.fromHtml(htmlString).toString();
		}
	}

	public static List<DefinitionHolder> parseSuggestions (String html, String wordThatHadNoResult) throws JSONException {
		List<DefinitionHolder> parsedDefinitions = new ArrayList<> ();

		// Only the first entryList element is used; with no such element, or no spans inside it,
		// the list comes back empty.
		Elements spans = Jsoup.parse(html).getElementsByClass("entryList");
		if (spans.size() > 0) {
			spans = spans.get(0).select("span");
			if (spans.size() > 0) {
				String definition = "@Sugestii@ Cuv\u00e2ntul @" + wordThatHadNoResult + "@ nu a fost g\u0103sit. Iat\u0103 c\u00e2teva sugestii: ";
				int currentSuggestionIndex = 0;
				for (Element suggestion : spans) {
					String words = suggestion.text();
					if (currentSuggestionIndex != 0) {
						definition += " ";
					}
					// Spans "casa" and "cosa" become "@a)@ casa @b)@ cosa" after the fixed lead-in
					// that names the missing word.
					definition += "@" + toLetters(currentSuggestionIndex++) + ")@ " + words.trim();
				}
				DefinitionHolder def = new DefinitionHolder();
				def.word = wordThatHadNoResult;
				def.definition = definition;

				def.id = 123321L;
				def.source = "none";

				parsedDefinitions.add (def);
			}
		}

		return parsedDefinitions;
	}

	// 0 -> "a", 25 -> "z", 26 -> "aa", ...
	private static String toLetters( int number ) {
		String ret = "";
		if( number >= 0 ) {
			// Bijective base 26: for 27, the call recurses on 0 to get "a" and appends 'B', giving
			// "ab". Negative input ends the recursion with "".
			ret = toLetters( number / 26 - 1 ) + ( (char) ( 65 + number % 26 ) );
		}
		return ret.toLowerCase();
	}
}
