/*
 * Checks the random-definition home-screen widget through Robolectric's ShadowAppWidgetManager:
 * the widget is created while Dex_Main runs, its rendered views are read with text and driven with
 * click, and dex.dict is copied in midway so the widget moves from its no-dictionary message to
 * random definitions. The last part changes a widget preference from the settings page and resends
 * the update from the application context so it reaches this widget.
 */
package com.raltarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.raltarex.preferences.PreferenceFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DexWidgetProviderTest {

    /**
     * getViewFor renders the widget's current RemoteViews into a view, so every call reads the
     * latest update.
     */
    private static String text(ShadowAppWidgetManager widgets, int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private static void click(ShadowAppWidgetManager widgets, int widget, int id) {
        widgets.getViewFor(widget).findViewById(id).performClick();
        // One settle lets the click's broadcast reach the provider and its update be applied.
        AppHost.settle(1);
    }

    @Test
    public void showsRandomDefinitionsOnceTheDictionaryIsThereStepsThroughThemAndOpensTheWord() throws Exception {
        Application app = AppHost.prepare();
        File dict = new File(Environment.getExternalStorageDirectory(), "dex.dict");
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            int id = widgets.createWidget(DexWidgetProvider.class, R.layout.widget_layout);
            // The expected message is the resource string with each <br> turned into a newline and
            // %s replaced by the dictionary path.
            String noDatabase = app.getString(R.string.widget_no_database).replace("<br>", "\n").replace("%s", dict.getPath());
            assertEquals(noDatabase, text(widgets, id, R.id.tv_description));

            dict.getParentFile().mkdirs();
            Files.copy(new File("stubs/server/data/dex.dict").toPath(), dict.toPath());
            // The button is pressed only after the copy, so the widget now finds dex.dict.
            click(widgets, id, R.id.buttonRight);
            String first = text(widgets, id, R.id.tv_title);
            assertTrue(text(widgets, id, R.id.tv_description).length() >= 50);
            click(widgets, id, R.id.buttonRight);
            String second = text(widgets, id, R.id.tv_title);
            // Left then right must give back the same two titles, so the widget steps through
            // definitions already shown instead of drawing new ones.
            click(widgets, id, R.id.buttonLeft);
            assertEquals(first, text(widgets, id, R.id.tv_title));
            click(widgets, id, R.id.buttonRight);
            assertEquals(second, text(widgets, id, R.id.tv_title));

            click(widgets, id, R.id.tv_title);
            // Tapping the title starts Dex_Main with the shown word under WIDGET_WORD_ACTION.
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(Dex_Main.class.getName(), open.getComponent().getClassName());
            assertEquals(second, open.getStringExtra(DexWidgetProvider.WIDGET_WORD_ACTION));

            // A look preference asks for an update broadcast. Robolectric keeps widgets per
            // context's AppWidgetManager, so the page's broadcast lists none: it is sent again
            // from the context that holds this one, as the phone's single manager would list it.
            assertNotEquals("", text(widgets, id, R.id.tvWidgetfooter));
            PreferenceFragmentTest.choose(PreferenceFragmentTest.openPreferences(c.get()), R.string.pref_widget_footer_key, false);
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> b.hasExtra(DexWidgetProvider.WIDGET_IDS_KEY)));
            // Sent from the application context, the update reaches the manager that holds this
            // widget.
            DexWidgetProvider.callUpdateOnWidget(app);
            AppHost.settle(1);
            assertEquals("", text(widgets, id, R.id.tvWidgetfooter));
        }
    }
}
