/*
 * Checks that a connectivity-change broadcast downloads today's word of the day only when none is
 * stored. The first broadcast fills the empty store. Then an entry dated today is saved by hand,
 * and a second broadcast must leave it as the most recent word.
 */
package com.raltarex.cuvinteledexonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.raltarex.AppHost;
import com.raltarex.DefinitionHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SilentDownloadsTest {

    @Test
    public void networkChangeDownloadsTodaysWordOnlyWhenNoneIsStored() throws Exception {
        stubserver.StubServer.start();
        Application app = AppHost.prepare();
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");

        app.sendBroadcast(change);
        AppHost.settle(30);
        DbWordOfTheDay db = new DbWordOfTheDay(app);
        assertTrue(db.hasWot_());

        LocalDate today = LocalDate.now();
        ArrayList<DefinitionHolder> stored = new ArrayList<>();
        // The hand-made entry carries today's year, month and day, so the second broadcast finds a
        // word for today already stored.
        stored.add(new DefinitionHolder(0L, "păstrat", "@PĂSTRAT@", "", -1L, "_DEX", today.getYear(), today.getMonthValue(), today.getDayOfMonth(), "", "", "", ""));
        db.insertUpdate(stored);
        // The connection is closed before the broadcast and reopened afterwards, so the check
        // reads what the receiver wrote.
        db.close();
        app.sendBroadcast(change);
        AppHost.settle(30);
        db = new DbWordOfTheDay(app);
        assertEquals("păstrat", db.getMostRecentWordOfTheDay().word);
        db.close();
    }
}
