/*
 * Displays every dictionary source from the bundled CSV as a scrolling list. onCreate loads the
 * formatter preferences and theme, inflates the layout, then binds the parsed rows through a
 * GenericAdapter that calls back into setViewValueForHolder for each row. That callback delegates
 * to a static binder, which DictionarySourcesDialog also uses to fill a single source view. The
 * binder hides empty fields and sizes and colours each field relative to the preferred font size.
 */
package com.raltarex.dictionarysources;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selnerix.PreferencesHelper;
import com.selnerix.list.GenericAdapter;
import com.selnerix.list.ISetViewValueForHolder;
import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class DictionarySources extends AppCompatActivityBase implements ISetViewValueForHolder<DictionarySourcesHolder> {
    private ListView list;
    private GenericAdapter<DictionarySourcesHolder> adapter;
    private ArrayList<DictionarySourcesHolder> listOfDictionarySourcesHolder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The formatter and theme are set before super.onCreate and setContentView, so the layout
        // below is inflated with the chosen theme already in place.
        if (Pref == null) Pref = new PreferencesHelper(this);
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dictionary_sources);
      
        TextView tvTitle = (TextView) findViewById(R.id.tvDictionarySourcesTitle);
        // The title keeps the preferred font family but is forced to bold.
        tvTitle.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        list = (ListView) findViewById(R.id.lvDictionarySources);

        // readDictionarySourcesCsv returns an empty list rather than null when the asset cannot be
        // read, so the screen then shows no rows.
        reinitializeListAdapter(new DictionarySourcesReader().readDictionarySourcesCsv(this));
    }
    /**
     * Clears the list by binding a fresh empty list.
     */
    void reinitializeListAdapter() {
        reinitializeListAdapter(new ArrayList<DictionarySourcesHolder>());
    }
    /**
     * Each call builds a new adapter instead of updating the old one. A null list is treated as
     * empty, so the adapter always receives a list.
     */
    private void reinitializeListAdapter(List<DictionarySourcesHolder> listOfData) {
        if (listOfData == null) listOfData = new ArrayList<DictionarySourcesHolder>();
        this.adapter = new GenericAdapter<DictionarySourcesHolder>(this, R.layout.layout_dictionary_sources, listOfData, this);
        this.list.setAdapter(adapter);
    }


    private static void setTextViewAppearance(Context c, TextView textView) {
        setTextViewAppearance(c, textView, false);
    }
    /**
     * Empty text makes the view GONE and returns before any styling. Non-empty text is set back to
     * VISIBLE so a view hidden by an earlier bind shows again.
     */
    private static void setTextViewAppearance(Context c, TextView textView, boolean isAbbreviation) {
        if (textView.getText().length() == 0) {
            textView.setVisibility(View.GONE);
            return;
        } else {
            textView.setVisibility(View.VISIBLE);
        }
        int fontSize = Common.getFormatter((c)).getPreferences().getFontSize();
        if (isAbbreviation) {
            // Abbreviations are drawn 2 units larger in the theme accent colour; for example, a
            // preferred size of 14 gives 16.
            fontSize += 2;
            textView.setTextColor(ThemeUtil.getThemeAccentColor(c));
        }
        textView.setTextSize(fontSize);
        textView.setTypeface(Common.getFormatter((c)).getPreferences().getFontFamilyTypeface());
    }

    public void setViewValueForHolder(int position, View view, DictionarySourcesHolder holder) {
        DictionarySources.setViewValueForHolderStatic(position, view.getContext(), view, holder);
    }
    /**
     * Static so the dialog can bind one inflated layout without an activity instance. Sizes set
     * after setTextViewAppearance replace its base size: name +1, author and publisher −1, year
     * −2. With a base of 14 these become 15, 13 and 12.
     */
    public static void setViewValueForHolderStatic(int position, Context c, View view, DictionarySourcesHolder holder) {
        String space = c.getString(R.string.global_hair_space);

        TextView parameter = (TextView) view.findViewById(R.id.tvDictionarySourceAbbreviation);
        parameter.setText(holder.abbreviation);
        setTextViewAppearance(c, parameter, true);
        // Replaces the plain typeface that setTextViewAppearance just applied with the bold
        // variant.
        parameter.setTypeface(Common.getFormatter(c).getPreferences().getFontFamilyTypeface(), Typeface.BOLD );
            
        parameter = (TextView) view.findViewById(R.id.tvDictionarySourceName);
        parameter.setText(holder.name);
        setTextViewAppearance(c, parameter);
        parameter.setTextSize(Common.getFormatter(c).getPreferences().getFontSize() + 1);

        parameter = (TextView) view.findViewById(R.id.tvDictionarySourceAuthor);
        parameter.setText(holder.author);
        setTextViewAppearance(c, parameter);
        parameter.setTextColor(ThemeUtil.getColorTextGrey());
        parameter.setTextSize(Common.getFormatter(c).getPreferences().getFontSize() - 1);

        parameter = (TextView) view.findViewById(R.id.tvDictionarySourcePublisher);
        parameter.setText(holder.publisher);
        setTextViewAppearance(c, parameter);
        parameter.setTextColor(ThemeUtil.getColorTextGrey());
        parameter.setTextSize(Common.getFormatter(c).getPreferences().getFontSize() - 1);

        parameter = (TextView) view.findViewById(R.id.tvDictionarySourceYear);
        // The hair-space string resource is appended after the year before the emptiness check
        // runs on the view.
        parameter.setText(holder.year + space);
        setTextViewAppearance(c, parameter);
        parameter.setTextColor(ThemeUtil.getColorTextGrey());
        parameter.setTextSize(Common.getFormatter(c).getPreferences().getFontSize() - 2);

        // The footer is hidden only when both holder fields are empty; this tests the raw holder
        // values, not the view text.
        View footer = view.findViewById(R.id.llDictionarySourceFooter);
        if (holder.publisher.length() == 0 && holder.year.length() == 0) {
            footer.setVisibility(View.GONE);
        } else {
            footer.setVisibility(View.VISIBLE);
        }
    }
}
