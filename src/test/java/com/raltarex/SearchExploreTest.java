package com.raltarex;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchExploreTest {

    static void rows(String tag, Dex_Main main) {
        ListView lv = main.findViewById(R.id.lvMain);
        System.out.println("EXPLORE " + tag + " rows=" + (lv.getAdapter() == null ? -1 : lv.getAdapter().getCount()) + " children=" + lv.getChildCount()
                + " shortcuts=" + main.findViewById(R.id.layoutDexShortcuts).getVisibility());
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            DefinitionHolder d = (DefinitionHolder) lv.getAdapter().getItem(i);
            System.out.println("EXPLORE   item " + d.id + " src=" + d.source + " word=" + d.word + " def=" + (d.definition == null ? null : d.definition.substring(0, Math.min(80, d.definition.length()))));
        }
        for (int i = 0; i < lv.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            text(lv.getChildAt(i), sb);
            System.out.println("EXPLORE   view " + i + ": " + sb.toString().replace('\n', ' '));
        }
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            StringBuilder sb = new StringBuilder();
            text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
            System.out.println("EXPLORE   dialog: " + sb);
        }
        System.out.println("EXPLORE   toast: " + ShadowToast.getTextOfLatestToast());
    }

    static void text(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), sb);
    }

    static void enter(Dex_Main main, String word) {
        TextView et = main.findViewById(R.id.etSearchWord);
        et.setText(word);
        AppHost.settle(2);
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppHost.settle(20);
    }

    static View row(Dex_Main main, long id) {
        ListView lv = main.findViewById(R.id.lvMain);
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (((DefinitionHolder) lv.getAdapter().getItem(lv.getFirstVisiblePosition() + i)).id == id) return lv.getChildAt(i);
        }
        return null;
    }

    static void menu(Dex_Main main, int index) {
        row(main, 10701).findViewById(R.id.ivListItemDefinitionShare).performClick();
        AppHost.settle(1);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ListView menu = d.findViewById(R.id.lvImageMenu);
        StringBuilder sb = new StringBuilder();
        text(menu, sb);
        System.out.println("EXPLORE menu " + sb);
        try {
            menu.getChildAt(index).findViewById(R.id.llImageMenu).performClick();
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        AppHost.settle(5);
        android.content.Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        System.out.println("EXPLORE menu item " + index + " toast=" + ShadowToast.getTextOfLatestToast() + " started=" + next
                + (next == null ? "" : " extras=" + ((android.content.Intent) next.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getExtras()));
        d.dismiss();
    }

    @Test
    public void actions() throws Exception {
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.start(null);
        Dex_Main main = c.get();
        ShadowDialog.getLatestDialog().dismiss();
        enter(main, "casă");
        for (int i = 0; i < 6; i++) menu(main, i);
        android.content.ClipboardManager cm = (android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        System.out.println("EXPLORE clip " + (cm.getPrimaryClip() == null ? null : cm.getPrimaryClip().getItemAt(0).getText()));
        System.out.println("EXPLORE tts " + org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance());
        // source
        View src = row(main, 10701).findViewById(R.id.tvListItemDefinitionSource);
        src.performClick();
        AppHost.settle(2);
        rows("source dialog", main);
        ShadowDialog.getLatestDialog().dismiss();
        src.performLongClick();
        System.out.println("EXPLORE source long " + org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
        // paradigm
        ListView lv = main.findViewById(R.id.lvMain);
        lv.performItemClick(row(main, 998877668), 1, 998877668);
        AppHost.settle(2);
        System.out.println("EXPLORE paradigm " + org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
        // word touch: abbreviation and word
        ViewGroup dyn = row(main, 10701).findViewById(R.id.llListItemDefinitionDynamic);
        TextView first = (TextView) dyn.getChildAt(0);
        android.text.Spannable sp = (android.text.Spannable) first.getText();
        String t = sp.toString();
        System.out.println("EXPLORE first line '" + t + "' " + sp.getClass());
        for (android.text.style.ForegroundColorSpan fs : sp.getSpans(0, sp.length(), android.text.style.ForegroundColorSpan.class)) {
            System.out.println("EXPLORE  span " + sp.getSpanStart(fs) + "-" + sp.getSpanEnd(fs) + " " + Integer.toHexString(fs.getForegroundColor()) + " grey=" + Integer.toHexString(com.raltarex.theme.ThemeUtil.getColorTextGrey()));
        }
        int s = t.indexOf("s. f.");
        android.text.Selection.setSelection(sp, s, s + 1);
        first.performClick();
        AppHost.settle(2);
        rows("abbr dialog", main);
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        first.performLongClick();
        System.out.println("EXPLORE abbr long " + org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
        TextView second = (TextView) dyn.getChildAt(1);
        android.text.Spannable sp2 = (android.text.Spannable) second.getText();
        int w = sp2.toString().indexOf("locuință");
        android.text.Selection.setSelection(sp2, w, w + 8);
        second.performClick();
        AppHost.settle(10);
        rows("word touched", main);
        // translate
        main.getSharedPreferences(main.getPackageName() + "_preferences", 0).edit().putString(main.getString(R.string.translation_language1_key), "en").commit();
        enter(main, "apă");
        View tr = row(main, 32102).findViewById(R.id.ivListItemDefinitionTranslate1);
        System.out.println("EXPLORE translate visible " + tr.isShown());
        tr.performClick();
        AppHost.settle(20);
        rows("translated", main);
        // delete button, previous, back
        main.findViewById(R.id.btnPreviousDefinition).performClick();
        AppHost.settle(20);
        rows("previous", main);
        main.onBackPressed();
        AppHost.settle(20);
        rows("back", main);
        main.findViewById(R.id.btnDeleteWord).performClick();
        AppHost.settle(20);
        rows("delete", main);
        main.findViewById(R.id.btnSpeakWordSouth).performClick();
        AppHost.settle(5);
        rows("mic", main);
    }

    @Test
    public void online() throws Exception {
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.start(null);
        Dex_Main main = c.get();
        rows("start", main);
        enter(main, "casă");
        rows("casă", main);
        enter(main, "apă");
        rows("apă", main);
        enter(main, "xyzqw");
        rows("xyzqw", main);
        enter(main, "");
        rows("empty", main);
        enter(main, "masă");
        ListView lv = main.findViewById(R.id.lvMain);
        lv.getChildAt(0).findViewById(R.id.tvSearchTypeSynthesis).performClick();
        AppHost.settle(30);
        rows("synthesis", main);
        lv.getChildAt(0).findViewById(R.id.tvSearchTypeDefinitionsText).performClick();
        AppHost.settle(30);
        rows("text", main);
    }
}
