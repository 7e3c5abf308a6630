/*
 * Plays one won game of Spanzuratoarea through SpanzuratoareaTest's helpers. The app is then
 * brought back to the front so the scores are sent, and the leaderboard is opened from the
 * treasure view. The test checks the server's ranking: ranks run from 1 with no gaps, points never
 * rise down the list, and the signed-in player's row shows this game's result.
 */
package com.torrazo.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.library.R;
import com.raltarex.spanzuratoarea.SpanzuratoareaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    @Test
    public void showsTheServersRankingOfTheScoresTheGameSent() throws Exception {
        ActivityController<Dex_Main> c = SpanzuratoareaTest.open("casă", "ca", 0);
        Dex_Main main = c.get();
        String name = main.global().profileDto.name;
        // a win with no misses: one game won and one treasure
        SpanzuratoareaTest.press(main, "S");
        // the scores go to the server when the app comes back to the front
        c.pause().stop().restart().resume();
        AppHost.settle(30);
        main.findViewById(com.raltarex.library.game.R.id.tvSpanzuratoareaTreasure).performClick();
        // The intent started by the treasure click is used to build the Leaderboard activity,
        // because Robolectric only records started activities and does not launch them.
        Leaderboard board = Robolectric.buildActivity(Leaderboard.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = board.findViewById(R.id.lvLeaderboard);
        AppHost.settleUntil(() -> list.getAdapter() != null);
        // Long.MAX_VALUE as the first bound lets any first row pass the non-increasing check.
        long previous = Long.MAX_VALUE;
        View mine = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view comes straight from the adapter, so rows off screen are checked too.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("" + (i + 1), text(row, R.id.llLeaderboardListRank).trim());
            long points = Long.parseLong(text(row, R.id.tvLeaderboardListTotalPoints));
            assertTrue(points <= previous);
            previous = points;
            if (text(row, R.id.tvLeaderboardListName).equals(name)) mine = row;
        }
        // won - lost + 3 x treasure
        assertEquals("4", text(mine, R.id.tvLeaderboardListTotalPoints));
        assertEquals("1", text(mine, R.id.tvLeaderboardListTreasure));
        assertEquals("1", text(mine, R.id.tvLeaderboardListGamesWon));
        assertEquals("0", text(mine, R.id.tvLeaderboardListGamesLost));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
