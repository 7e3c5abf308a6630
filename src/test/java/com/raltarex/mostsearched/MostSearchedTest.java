package com.raltarex.mostsearched;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.library.mostsearched.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MostSearchedTest {

    @Test
    public void explore() throws Exception {
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.start(null);
        Dex_Main main = c.get();
        MostSearched f = new MostSearched();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        AppHost.settle(30);
        View page = f.getView();
        ListView list = page.findViewById(R.id.lvMostSearched);
        System.out.println("XX count " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("XX " + list.getAdapter().getItem(i));
        com.raltarex.cuvinteledexonline.WordOfTheDayTest.dump("page", page, null);
        new java.net.URL("https://definitions.example/getd1.aspx?word=apa").openStream().close();
        new java.net.URL("https://definitions.example/getd1.aspx?word=apa").openStream().close();
        page.findViewById(R.id.btnMostSearchedRefresh).performClick();
        AppHost.settle(30);
        for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("XX " + list.getAdapter().getItem(i));
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppHost.settle(30);
        androidx.viewpager.widget.ViewPager pager = main.findViewById(com.raltarex.R.id.container);
        System.out.println("XX pager " + pager.getCurrentItem() + " " + ((TextView) main.findViewById(com.raltarex.R.id.etSearchWord)).getText());
    }
}
