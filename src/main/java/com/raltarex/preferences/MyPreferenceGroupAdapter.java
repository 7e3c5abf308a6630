/*
 * Preference list adapter that applies the app formatter's font size and typeface to each row's
 * title and summary before the default binding runs. Group headers get a bold, smaller title,
 * ordinary preferences use the base size, and summaries are slightly smaller. Dividers are turned
 * off above and below each row.
 */
package com.raltarex.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceViewHolder;

import com.raltarex.formatter.Common;
import com.raltarex.formatter.FormatterPreferences;

public class MyPreferenceGroupAdapter extends PreferenceGroupAdapter {

    private final Context context;

    public MyPreferenceGroupAdapter(Context context, PreferenceGroup preferenceGroup) {
        super(preferenceGroup);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder, int position) {

        FormatterPreferences formatterPreferences = Common.getFormatter(this.context).getPreferences();
        int fontSize = formatterPreferences.getFontSize();
        Typeface fontFamilyTypeface = formatterPreferences.getFontFamilyTypeface();

        // Each row layout must contain views with the standard android title and summary ids, or
        // these lookups return nothing to style.
        TextView tvTitle = (TextView) holder.findViewById(android.R.id.title);
        // Example with base size 16: a group title is 14 and bold, an item title 16, and a summary
        // 15.
        if(getItem(position) instanceof PreferenceGroup){
            tvTitle.setTextSize(fontSize - 2);
            tvTitle.setTypeface(fontFamilyTypeface, Typeface.BOLD);
        } else {
            tvTitle.setTextSize(fontSize);
            tvTitle.setTypeface(fontFamilyTypeface);
        }
        TextView tvSummary = (TextView) holder.findViewById(android.R.id.summary);
        tvSummary.setTextSize(fontSize - 1);
        tvSummary.setTypeface(fontFamilyTypeface);

        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);
        super.onBindViewHolder(holder, position);

    }

}
