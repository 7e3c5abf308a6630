package com.raltarex.cuvinteledexonline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.library.cuvinteledexonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WordOfTheDayTest {

    @Test
    public void explore() throws Exception {
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.start(null);
        Dex_Main main = c.get();
        WordOfTheDay f = new WordOfTheDay();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        AppHost.settle(30);
        View page = f.getView();
        ListView list = page.findViewById(R.id.lvWordOfThe_);
        dump("start", page, list);
        page.findViewById(R.id.btnWordOfThe_More).performClick();
        AppHost.settle(30);
        dump("more", page, list);
        page.findViewById(R.id.btnWordOfThe_Delete).performClick();
        AppHost.settle(10);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(10);
        dump("deleted", page, list);
        page.findViewById(R.id.btnWordOfThe_Delete).performClick();
        AppHost.settle(40);
        dump("redownload", page, list);
        View row = list.getChildAt(0);
        TextView copy = row.findViewById(R.id.tvWordOfThe_Copy);
        System.out.println("XX copy " + copy.getVisibility() + " " + copy.getText());
        copy.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("XX copy intent " + next);
        row.findViewById(R.id.ivListItemDefinitionShare).performClick();
        AppHost.settle(5);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("XX menu " + d + " " + d.isShowing());
        ListView menu = findList(d.getWindow().getDecorView());
        for (int i = 0; i < menu.getChildCount(); i++) dump("menu" + i, menu.getChildAt(i), null);
        for (int i = 1; i < menu.getCount(); i++) {
            row.findViewById(R.id.ivListItemDefinitionShare).performClick();
            AppHost.settle(5);
            menu = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            View item = menu.getChildAt(i);
            try {
                item.performClick();
                AppHost.settle(5);
                System.out.println("XX item " + i + " -> " + shadowOf(main).getNextStartedActivity());
            } catch (Throwable t) {
                System.out.println("XX item " + i + " threw " + t);
                t.printStackTrace(System.out);
            }
        }
        android.content.ClipboardManager cm = (android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        System.out.println("XX clip " + cm.getPrimaryClip());
    }

    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    public static void dump(String label, View page, ListView list) {
        System.out.println("XX ---- " + label + (list == null ? "" : " count " + list.getAdapter().getCount()));
        print(page);
    }

    static void print(View v) {
        if (v instanceof TextView && v.isShown()) System.out.println("XX  " + ((TextView) v).getText());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) print(((android.view.ViewGroup) v).getChildAt(i));
    }
}
