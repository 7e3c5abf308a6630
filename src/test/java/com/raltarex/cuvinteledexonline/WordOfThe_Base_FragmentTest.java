/*
 * Checks how WordOfThe_Base_Fragment.readFromJsoupIntoArrayListAndAddToDatabase stores parsed
 * word-of-the-day and word-of-the-month XML records into the database it is given. wotd builds one
 * record, and words flattens a cursor into "word+day" tokens so a whole table can be compared as
 * one string. The single test runs its steps in order: a batch that fails, then re-inserts on one
 * date, then a month table built on the same context.
 */
package com.raltarex.cuvinteledexonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordOfThe_Base_FragmentTest {

    /**
     * With withCredit false the imgCopyName child is left out of the record, and the parser cannot
     * handle that record.
     */
    private static String wotd(int year, int month, int day, String word, boolean withCredit) {
        return "<wotd><year>" + year + "</year><month>" + month + "</month><day>" + day + "</day><word>" + word
                + "</word><source2>DEX '09</source2><definition>@" + word + "@ def</definition><description>d</description>"
                + "<imagesrcdexonline>https://dexservices.example/img/" + word + ".png</imagesrcdexonline><imagename>" + word
                + ".png</imagename><imgCopyLink>https://dexservices.example/img/" + word + ".png</imgCopyLink>"
                + (withCredit ? "<imgCopyName>autor</imgCopyName>" : "") + "</wotd>";
    }

    private static String words(Cursor c) {
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            // Each row becomes word_with_dia followed directly by its day, so "lac" on day 2 gives
            // "lac2".
            s.append(c.getString(c.getColumnIndexOrThrow("word_with_dia"))).append(c.getInt(c.getColumnIndexOrThrow("day"))).append(' ');
        }
        // The cursor is closed here, so each assertion fetches a fresh one.
        c.close();
        return s.toString().trim();
    }

    @Test
    public void aMissingChildAbortsTheBatchAndTheSameDateIsUpdated() {
        Context context = RuntimeEnvironment.getApplication();
        DbWordOfThe_Base days = new DbWordOfTheDay(context);
        try {
            // The second record lacks imgCopyName, so the call throws NullPointerException, and
            // the empty table afterwards shows that the first, valid record was not kept either.
            WordOfThe_Base_Fragment.readFromJsoupIntoArrayListAndAddToDatabase(wotd(2026, 3, 2, "apa", true) + wotd(2026, 3, 1, "foc", false), days);
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals("", words(days.getCursor()));

        WordOfThe_Base_Fragment.readFromJsoupIntoArrayListAndAddToDatabase(wotd(2026, 3, 2, "apa", true), days);
        // "lac" on day 2 replaces "apa" instead of adding a row, so the table reads "lac2 foc1".
        WordOfThe_Base_Fragment.readFromJsoupIntoArrayListAndAddToDatabase(wotd(2026, 3, 2, "lac", true) + wotd(2026, 3, 1, "foc", true), days);
        assertEquals("lac2 foc1", words(days.getCursor()));

        // a month is one row whatever the day, stored as day 1, apart from the days
        DbWordOfThe_Base months = new DbWordOfTheMonth(context);
        WordOfThe_Base_Fragment.readFromJsoupIntoArrayListAndAddToDatabase(wotd(2026, 3, 2, "nor", true) + wotd(2026, 3, 9, "vis", true), months);
        // Both month records collapse into one row stored with day 1, and the later record, "vis",
        // is the one kept.
        assertEquals("vis1", words(months.getCursor()));
        assertEquals("lac2 foc1", words(days.getCursor()));
    }
}
