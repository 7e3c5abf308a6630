/*
 * Tests both definition parsers. DefinitionsParser.parseDefinitions reads a pipe-separated stream
 * in which each record is sourceId|length|source|id|length|text, and the next record follows with
 * no separator. DefinitionsParserJson turns a JSON reply, or an HTML page of suggestions, into
 * DefinitionHolder rows. Sources come back with a leading underscore, and the JSON path decodes
 * HTML entities.
 */
package com.raltarex.definitions_download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.raltarex.DefinitionHolder;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefinitionsParserTest {

    @Test
    public void pipeRecordsFollowOneAnotherWithNoSeparator() {
        // "DEX '09" is 7 characters and "@CASĂ@ ◼loc" is 11, so the text ends at "loc" and the "2"
        // after it starts the next record.
        String text = "1|7|DEX '09|42|11|@CASĂ@ ◼loc2|6|DOOM 2|43|4|casă";
        List<DefinitionHolder> defs = DefinitionsParser.parseDefinitions(RuntimeEnvironment.getApplication(), null, new StringBuilder(text), "casa");
        assertEquals(2, defs.size());
        assertEquals("_DEX '09", defs.get(0).source);
        assertEquals(42, defs.get(0).id);
        // The ◼ mark is dropped from the stored definition.
        assertEquals("@CASĂ@ loc", defs.get(0).definition);
        assertEquals(2, defs.get(1).sourceId);
        assertEquals("casă", defs.get(1).definition);
    }

    @Test
    public void aDefinitionWithCharactersOutsideTheBasicPlaneKeepsTheRecordsAfterIt() {
        // Each of the five letters takes two UTF-16 chars, so the length 8 counts code points (5
        // letters, a space and "ab"), not the 13 chars.
        String text = "1|3|DEX|42|8|𝔸𝔹𝔻𝔼𝔽 ab2|6|DOOM 2|43|4|casă";
        List<DefinitionHolder> defs = DefinitionsParser.parseDefinitions(RuntimeEnvironment.getApplication(), null, new StringBuilder(text), "casa");
        assertEquals(2, defs.size());
        assertEquals("𝔸𝔹𝔻𝔼𝔽 ab", defs.get(0).definition);
        assertEquals("casă", defs.get(1).definition);
    }

    @Test
    public void aBrokenRecordBecomesTheParseErrorRow() {
        // The id field "x" is not a number and the text is missing, so the whole result is a
        // single error row.
        List<DefinitionHolder> defs = DefinitionsParser.parseDefinitions(RuntimeEnvironment.getApplication(), null, new StringBuilder("1|3|DEX|x|"), "casa");
        assertEquals(1, defs.size());
        // The error row is recognised by this fixed id.
        assertEquals(998877675L, defs.get(0).id);
    }

    @Test
    public void jsonDefinitionsComeOutOfHtmlAndAMissingFieldFails() throws Exception {
        String json = "{\"definitions\":[{\"id\":7,\"sourceName\":\"DEX &#39;09\",\"internalRep\":\"@CAS&#258;@ &lt;loc&gt;\"}]}";
        List<DefinitionHolder> defs = DefinitionsParserJson.parseDefinitions(new JSONObject(json), "casă");
        assertEquals(1, defs.size());
        assertEquals(7, defs.get(0).id);
        assertEquals("_DEX '09", defs.get(0).source);
        assertEquals("@CASĂ@ <loc>", defs.get(0).definition);
        // A definition without sourceName and internalRep makes the parser throw instead of
        // skipping it.
        assertThrows(JSONException.class, () -> DefinitionsParserJson.parseDefinitions(new JSONObject("{\"definitions\":[{\"id\":7}]}"), "casă"));
    }

    @Test
    public void theSuggestionsPageBecomesOneLetteredRow() throws Exception {
        // Each span becomes a lettered suggestion, trimmed, and all are joined into one row.
        List<DefinitionHolder> defs = DefinitionsParserJson.parseSuggestions("<div class=\"entryList\"><span>casă</span> <span> case </span></div>", "cas");
        assertEquals(1, defs.size());
        assertEquals(123321L, defs.get(0).id);
        assertEquals("@Sugestii@ Cuvântul @cas@ nu a fost găsit. Iată câteva sugestii: @a)@ casă @b)@ case", defs.get(0).definition);
        // A page with no entryList yields an empty list.
        assertEquals(0, DefinitionsParserJson.parseSuggestions("<h3>Niciun rezultat</h3>", "cas").size());
    }
}
