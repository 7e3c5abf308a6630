/*
 * Drives the About page of Dex_Main under Robolectric. The first test reads the page's texts and
 * links, follows the privacy policy and developer mail taps, then cuts the network and checks the
 * offline message. The second test counts taps on the app icon to reach the debug code prompt.
 * Each test reaches the page through open, which selects the drawer's About item and settles.
 * enterCode and findEditText work together to type into whichever prompt dialog is showing.
 */
package com.raltarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltarex.debuginfo.DebugInfo;
import com.selnerix.ApplicationVersion;
import com.selnerix.Debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheVersionOpensThePrivacyPolicyMailsTheLogAndTellsWhenThereIsNoDictionaryOffline() {
        // The controller is kept, not just the activity, so the same activity can be paused and
        // resumed later in the test.
        ActivityController<Dex_Main> c = AppHost.start(null);
        Dex_Main main = open(c.get());
        assertEquals("DEX " + ApplicationVersion.getVersionName(main), ((TextView) main.findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.layoutForNoDatabaseMessage).getVisibility());
        // The text must carry exactly three URLSpans; links casts it to Spanned, so plain unstyled
        // text would fail with a ClassCastException rather than a count mismatch.
        assertEquals(3, links(main, R.id.tvDexOnline).length);
        assertEquals("https://dex.author.example", links(main, R.id.tvOfficialLinkText)[0].getURL());

        main.findViewById(R.id.tvPrivacyPolicy).performClick();
        // Robolectric only records started activities, so the policy intent is taken from the
        // queue and handed to a PrivacyPolicy activity built here.
        Intent policy = shadowOf(main).getNextStartedActivity();
        PrivacyPolicy policyScreen = Robolectric.buildActivity(PrivacyPolicy.class, policy).setup().get();
        WebView text = policyScreen.findViewById(com.raltarex.library.R.id.wvPrivacyPolicy);
        // The policy is put into the WebView as data, so the check reads the last loaded data for
        // its title element.
        assertTrue(shadowOf(text).getLastLoadData().data.contains("<title>Politica de confidențialitate</title>"));

        main.findViewById(R.id.tvEmailDeveloper).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, so it is unwrapped before its
        // address and attachment are read.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("developer@dex.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a FileProvider content URI for a zip in the cache folder.
        assertEquals("content://com.raltarex.fileprovider/cache/log.zip", log.toString());

        // Offline, with no dictionary downloaded, the page says so.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Pausing and resuming gives the page its chance to notice the lost network before the
        // check below.
        c.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutForNoDatabaseMessage).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.tvNoDatabase1)).getText().toString().startsWith("Nu există o bază de date offline."));
    }

    @Test
    public void theSixthTapOnTheIconAsksForTheDebugCodeAndOnlyTheRightOneOpensDebugInfo() {
        Dex_Main main = open(AppHost.start(null).get());
        // The right code is the remote config value between a fixed leading 1 and trailing 6, read
        // as the app reads it.
        String code = "1" + FirebaseRemoteConfig.getInstance().getString("aboutLauncher") + "6";
        View icon = main.findViewById(R.id.ivAboutAppIcon);
        // The latest dialog is recorded before tapping, so the same object afterwards shows that
        // five taps opened nothing.
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 5; i++) {
            icon.performClick();
        }
        assertEquals(before, ShadowDialog.getLatestDialog());
        // enterCode's own tap is the sixth; the extra 0 makes the code wrong, so debug stays off
        // and nothing starts.
        enterCode(icon, code + "0");
        assertFalse(Debug.isEnabledFromAbout());
        assertNull(shadowOf(main).getNextStartedActivity());
        // One more tap brings the prompt back, so a wrong code does not restart the count of six.
        enterCode(icon, code);
        assertTrue(Debug.isEnabledFromAbout());
        // Once enabled, a single tap opens DebugInfo directly instead of asking again.
        icon.performClick();
        assertEquals(DebugInfo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static URLSpan[] links(Dex_Main main, int id) {
        CharSequence text = ((TextView) main.findViewById(id)).getText();
        return ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
    }

    /**
     * Assumes one tap shows the prompt, which is then the latest dialog; settle(1) lets the
     * confirm's effects run.
     */
    private static void enterCode(View icon, String code) {
        icon.performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(prompt.getWindow().getDecorView());
        input.setText(code);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1);
    }

    /**
     * Depth-first in child order, returning the first EditText met, or null when the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Selects the About item as a drawer tap would, then settles 5 steps of 100 ms so the page is
     * in place.
     */
    private static Dex_Main open(Dex_Main main) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(R.id.nav_about));
        AppHost.settle(5);
        return main;
    }
}
