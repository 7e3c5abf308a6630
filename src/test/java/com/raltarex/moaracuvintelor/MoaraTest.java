package com.raltarex.moaracuvintelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.library.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoaraTest {

    private static void answer(Dex_Main main, boolean right) {
        ListView list = main.findViewById(R.id.lvMoara);
        for (int i = 0; i < list.getCount(); i++) {
            if (((AnswerHolder) list.getItemAtPosition(i)).isCorrect == right) {
                list.performItemClick(list.getChildAt(i), i, i);
                AppHost.settle(2);
                return;
            }
        }
    }

    private static long score(Dex_Main main, int key) {
        return main.global().scoreDatabase.getLocalBalance(main, key);
    }

    @Test
    public void answersScoreAndMoveOn() throws Exception {
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.start(null);
        Dex_Main main = c.get();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Moara()).commitNow();
        AppHost.settle(20);
        ListView list = main.findViewById(R.id.lvMoara);
        TextView word = main.findViewById(R.id.tvMoaraWord);
        assertEquals(4, list.getCount());
        String first = word.getText().toString();
        answer(main, true);
        assertEquals(1, score(main, R.string.moara_pref_games_won_key_0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.settle(2);
        assertTrue(!first.equals(word.getText().toString()));
        answer(main, false);
        assertEquals(1, score(main, R.string.moara_pref_games_lost_key_0));
    }
}
