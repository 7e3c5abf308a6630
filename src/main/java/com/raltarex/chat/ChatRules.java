/*
 * An activity that shows the chat rules. It reads the user's preferences into the shared formatter
 * and applies the theme before inflating the layout, then fills a title and three rule texts from
 * HTML string resources. It uses the preferred font family and size, with the second rule one
 * point larger and in the theme's accent color.
 */
package com.raltarex.chat;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.selnerix.Out;
import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.library.chat.R;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.util.UserNameUtil;

import java.text.MessageFormat;

public class ChatRules extends AppCompatActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Out.TAG is a static field, so this changes the tag for every later Out call, not only
        // this activity's.
        Out.TAG = "ChatRules";
        // The theme is applied after this but before setContentView, so views inflated from the
        // layout pick it up.
        super.onCreate(savedInstanceState);

        //Load preferences
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));

        //Apply theme
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());

        //Show this activity
        setContentView(R.layout.chat_rules);

        //Title
        TextView tvTitle = (TextView) findViewById(R.id.tvChatRulesTitle);
        // Bold variant of the preferred font family; size is left at the layout's value.
        tvTitle.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD); //Set custom font

        //Rules1
        TextView tvRules1 = (TextView) findViewById(R.id.tvChatRules1);
        // MessageFormat fills the {0} placeholder with the greeting name before Html parses the
        // markup; MessageFormat treats a single quote as an escape, so apostrophes in this string
        // must be doubled.
        tvRules1.setText(Html.fromHtml(MessageFormat.format(
                getResources().getString(R.string.chat_rules1),
                UserNameUtil.dearNameOrFriend(this, global())
        ))); //Translation contains html formatting code
        setTextViewAppearance(tvRules1);

        //Rules2
        TextView tvRules2 = (TextView) findViewById(R.id.tvChatRules2);
        tvRules2.setText(Html.fromHtml(getResources().getString(R.string.chat_rules2)));
        setTextViewAppearance(tvRules2);
        // Must follow setTextViewAppearance, which would otherwise reset the size; a preferred
        // size of 14 gives 15 here.
        tvRules2.setTextSize(Common.getFormatter(this).getPreferences().getFontSize() + 1);
        tvRules2.setTextColor(ThemeUtil.getThemeAccentColor(this));

        //Rules3
        TextView tvRules3 = (TextView) findViewById(R.id.tvChatRules3);
        tvRules3.setText(Html.fromHtml(getResources().getString(R.string.chat_rules3)));
        setTextViewAppearance(tvRules3);
    }

    /**
     * Reads the formatter's preferences on each call, so it reflects whatever Common.setFormatter
     * last stored.
     */
    private void setTextViewAppearance(TextView t) {
        t.setTextSize(Common.getFormatter(this).getPreferences().getFontSize());
        t.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());
    }
}
