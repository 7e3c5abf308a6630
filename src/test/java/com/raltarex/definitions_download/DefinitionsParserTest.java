package com.raltarex.definitions_download;

import static org.junit.Assert.assertEquals;

import com.raltarex.DefinitionHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefinitionsParserTest {

    @Test
    public void pipeRecordsFollowOneAnotherWithNoSeparator() {
        String text = "1|7|DEX '09|42|11|@CASĂ@ ◼loc2|6|DOOM 2|43|4|casă";
        List<DefinitionHolder> defs = DefinitionsParser.parseDefinitions(RuntimeEnvironment.getApplication(), null, new StringBuilder(text), "casa");
        assertEquals(2, defs.size());
        assertEquals("_DEX '09", defs.get(0).source);
        assertEquals(42, defs.get(0).id);
        assertEquals("@CASĂ@ loc", defs.get(0).definition);
        assertEquals(2, defs.get(1).sourceId);
        assertEquals("casă", defs.get(1).definition);
    }

    @Test
    public void aBrokenRecordBecomesTheParseErrorRow() {
        List<DefinitionHolder> defs = DefinitionsParser.parseDefinitions(RuntimeEnvironment.getApplication(), null, new StringBuilder("1|3|DEX|x|"), "casa");
        assertEquals(1, defs.size());
        assertEquals(998877675L, defs.get(0).id);
    }
}
