package com.torrazo.screens;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.library.R;
import com.torrazo.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    @Test
    public void showsTheCachedRankingOfTheGameAtOnce() throws Exception {
        Dex_Main main = AppHost.start(null).get();
        Intent open = new Intent(main, Leaderboard.class).putExtra(Leaderboard.INTENT_TAG_SCREEN, "spanzuratoarea");
        ActivityController<Leaderboard> screen = Robolectric.buildActivity(Leaderboard.class, open);
        // The screens' Global is static: a new one on this run's files, as a new process would have.
        screen.get().reinitialize(main, false, "LeaderboardTest");
        File cache = new File(Global.applicationDocumentsDirectory, "leaderboard/leaderboard.txt");
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), ("{\"spanzuratoarea\":[{\"name\":\"Ana\",\"countryCode2\":\"RO\",\"totalPoints\":7,"
                + "\"spanzuratoarea_pref_treasure_key\":2,\"spanzuratoarea_pref_games_won_key\":3,\"spanzuratoarea_pref_games_lost_key\":2},"
                + "{\"name\":\"Ion\",\"totalPoints\":1}],\"moara\":[]}").getBytes(StandardCharsets.UTF_8));
        Leaderboard board = screen.create().get();
        ListView list = board.findViewById(R.id.lvLeaderboard);
        assertEquals(2, list.getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(" 1", text(first, R.id.llLeaderboardListRank));
        assertEquals("Ana", text(first, R.id.tvLeaderboardListName));
        assertEquals("2", text(first, R.id.tvLeaderboardListTreasure));
        assertEquals("3", text(first, R.id.tvLeaderboardListGamesWon));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
