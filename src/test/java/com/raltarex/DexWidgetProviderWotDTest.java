/*
 * Checks the word-of-the-day widget: one full run of Dex_Main against the StubServer fills
 * DbWordOfTheDay, a widget created afterwards must show the newest word in capitals, and its tap
 * must start Dex_Main with the WIDGET_WOTD_ACTION extra, which opens the pager on a set page.
 */
package com.raltarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raltarex.cuvinteledexonline.DbWordOfTheDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class DexWidgetProviderWotDTest {

    @Test
    public void showsTheNewestWordOfTheDayAndItsTapOpensThePage() throws Exception {
        stubserver.StubServer.start();
        // Creating and destroying the activity, then settling, lets the word-of-the-day data be
        // stored before the database is read.
        AppHost.start(null).pause().stop().destroy();
        AppHost.settle(20);
        Application app = AppHost.prepare();
        DbWordOfTheDay db = new DbWordOfTheDay(app);
        String word = db.getMostRecentWordOfTheDay().word;
        db.close();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidget(DexWidgetProviderWotD.class, R.layout.widget_wotd_layout));
        TextView definition = widget.findViewById(R.id.tvWidgetWotdDefinition);
        assertTrue(definition.getText().toString().startsWith(word.toUpperCase()));

        definition.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The extra carries its own key as its value.
        assertEquals(DexWidgetProviderWotD.WIDGET_WOTD_ACTION, open.getStringExtra(DexWidgetProviderWotD.WIDGET_WOTD_ACTION));
        ViewPager pager = AppHost.start(open).get().findViewById(R.id.container);
        AppHost.settle(3);
        // The start must leave the pager on item 9.
        assertEquals(9, pager.getCurrentItem());
    }
}
