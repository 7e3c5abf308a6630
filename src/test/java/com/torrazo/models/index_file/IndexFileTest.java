/*
 * Checks syncing between two devices of one account through the stub server. The first device
 * signs in, adds a favourite and marks a video watched, then restarts so its history and score go
 * up too. Each database's update index reaching 1 marks its upload. After app data is cleared,
 * signing in with the same e-mail brings all four back. A delete posted straight to the server is
 * then taken at the next start, which moves the word-list index to 2.
 */
package com.torrazo.models.index_file;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.raltarex.database.DbHistory;
import com.raltarex.database.DbWordList;
import com.torrazo.Global;
import com.torrazo.models.Json;
import com.torrazo.models.NetUtilsModels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IndexFileTest {

    @Test
    public void anotherDeviceOfTheAccountGetsFavouritesHistoryScoresAndLaterChanges() throws Exception {
        stubserver.StubServer.start();
        // A fresh e-mail per run means the server holds nothing for this account at the start.
        String email = "sync" + System.nanoTime() + "@example.com";
        ActivityController<Dex_Main> c = AppHost.signIn(AppHost.start(null), email);
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "floare").setClassName("com.raltarex", "com.raltarex.Dex_Main"));
        AppHost.settle(20);
        addToFavourites(c.get().findViewById(R.id.lvMain));
        // the favourite and a watched video go up at once; the history and the score at the next start
        Global first = c.get().global();
        first.blogVideosDatabase.setVideoViewed(c.get(), false, new HashMap<>(Map.of("groupId", "g1", "videoIndex", 3L)));
        // Update index 1 on both the word list and the videos marks each first change as uploaded.
        AppHost.settleUntil(() -> first.wordlistLocalDatabase.getUpdateIndex() == 1 && first.blogVideosDatabase.getUpdateIndex() == 1);
        // The first activity is ended before a new one starts, because the history and score go up
        // only at that next start.
        c.pause().stop().destroy();
        c = AppHost.start(null);
        Global next = c.get().global();
        AppHost.settleUntil(() -> next.historyLocalDatabase.getUpdateIndex() == 1 && next.scoreDatabase.getUpdateIndex() == 1);
        c.pause().stop().destroy();

        // Clearing the data makes this the second device: nothing is local, so every value must
        // come from the server.
        AppHost.clearData();
        c = AppHost.signIn(AppHost.start(null), email);
        Dex_Main main = c.get();
        Global global = main.global();
        // All three values are waited for together, since they can arrive in any order.
        AppHost.settleUntil(() -> favourites(main) == 1 && global.scoreDatabase.getLocalBalance("scoreSearches") == 1
                && global.blogVideosDatabase.getCountOfVideosViewed() == 1);
        assertEquals(1, favourites(main));
        DbHistory history = new DbHistory(main, global);
        assertEquals(1, history.count());
        history.close();
        assertEquals(1, global.scoreDatabase.getLocalBalance("scoreSearches"));
        assertEquals(1, global.blogVideosDatabase.getCountOfVideosViewed());

        // the first device deletes the favourite; this one takes the change at its next start
        DbWordList wordList = new DbWordList(main, global);
        // The single favourite's hash is what the server's delete script needs to find it.
        Cursor row = wordList.getCursorSortByDate();
        row.moveToFirst();
        String hash = row.getString(row.getColumnIndexOrThrow("hash"));
        wordList.close();
        // Posting the delete straight to the server plays the part of the other device; the
        // response is closed unread.
        NetUtilsModels.makeNetworkPost(main, "wordListDeleteScript", Json.toString(Map.of("gz", true,
                "clientId", global.profileDto.id, "list", List.of(Map.of("hash", hash))))).close();
        c.pause().stop().destroy();
        Dex_Main restarted = AppHost.start(null).get();
        AppHost.settleUntil(() -> favourites(restarted) == 0);
        assertEquals(0, favourites(restarted));
        // This second change to the word list moves its update index from 1 to 2.
        assertEquals(2, global.wordlistLocalDatabase.getUpdateIndex());
    }

    private static long favourites(Dex_Main main) {
        // Each count opens and closes its own handle, so repeated polling leaves no database open.
        DbWordList wordList = new DbWordList(main, main.global());
        long count = wordList.count();
        wordList.close();
        return count;
    }

    /** The "add to favourites" item of the first result's menu. */
    private static void addToFavourites(View root) {
        AppHost.firstShown(root, R.id.ivListItemDefinitionShare).performClick();
        AppHost.settle(1);
        AppHost.tapMenuItem(2);
        AppHost.settle(10);
    }

}
