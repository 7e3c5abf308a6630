package com.raltarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class DexWidgetProviderTest {

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRandomDefinitionsStepsThroughThemAndOpensTheWord() throws Exception {
        Application app = AppHost.prepare();
        File dict = new File(Environment.getExternalStorageDirectory(), "dex.dict");
        dict.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/dex.dict").toPath(), dict.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            long t = System.currentTimeMillis();
            int id = widgets.createWidget(DexWidgetProvider.class, R.layout.widget_layout);
            System.out.println("widget first batch ms " + (System.currentTimeMillis() - t));
            View widget = widgets.getViewFor(id);
            String first = text(widget, R.id.tv_title);
            System.out.println("widget title " + first + " / " + text(widget, R.id.tv_description));
            widget.findViewById(R.id.buttonRight).performClick();
            AppHost.settle(1);
            widget = widgets.getViewFor(id);
            String second = text(widget, R.id.tv_title);
            System.out.println("widget next " + second);
            widget.findViewById(R.id.buttonLeft).performClick();
            AppHost.settle(1);
            widget = widgets.getViewFor(id);
            assertEquals(first, text(widget, R.id.tv_title));
            widget.findViewById(R.id.tv_title).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            System.out.println("widget opens " + open);
            assertEquals(first, open.getStringExtra(DexWidgetProvider.WIDGET_WORD_ACTION));
        }
    }
}
