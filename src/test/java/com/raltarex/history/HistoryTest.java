package com.raltarex.history;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private static Intent search(String word) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word).setClassName("com.raltarex", "com.raltarex.Dex_Main");
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.start(search("casă"));
        AppHost.settle(30);
        Dex_Main main = c.get();
        ListView lv = main.findViewById(R.id.lvMain);
        System.out.println("EXPLORE rows " + lv.getAdapter().getCount());
        print(lv);
        com.raltarex.database.DbHistory db = new com.raltarex.database.DbHistory(main, com.torrazo.Global.getNewInstance(main, false, "t"));
        System.out.println("EXPLORE dbcount " + db.count());
        c.newIntent(search("apă"));
        AppHost.settle(30);
        c.newIntent(search("masă"));
        AppHost.settle(30);
        NavigationView nav = main.findViewById(R.id.nav_view_left);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history));
        AppHost.settle(5);
        ListView h = main.findViewById(R.id.lvHistory);
        System.out.println("EXPLORE history " + h.getAdapter().getCount());
        print(h);
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("EXPLORE " + ((TextView) view).getText() + " shown=" + view.isShown());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
