/*
 * Dialog fragment for a DynamicPreference that swaps the standard single-choice list for a custom
 * layout whose rows show an icon and the entry label. onPrepareDialogBuilder inflates that layout
 * and binds a GenericAdapter over the preference's entries, with this fragment as the row binder,
 * so each row is filled through setViewValueForHolder. Icons are found by a naming convention, and
 * text style follows the app formatter's font settings. Closing the dialog runs no result
 * handling, because onDialogClosed is empty.
 */
package com.raltarex.preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreferenceDialogFragmentCompat;

import com.selnerix.list.GenericAdapter;
import com.selnerix.list.ISetViewValueForHolder;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DynamicListPreferencesFragment extends ListPreferenceDialogFragmentCompat implements ISetViewValueForHolder<CharSequence> {

    public static final String TAG = "DynamicListPreferencesFragment";

    /**
     * The key goes under ARG_KEY, which the superclass reads to resolve getPreference().
     */
    public static DynamicListPreferencesFragment newInstance(String key) {
        final DynamicListPreferencesFragment fragment = new DynamicListPreferencesFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.layout_preferences_flags_list, null);
        builder.setView(inflatedView);

        // The cast requires the hosting preference to be a DynamicPreference; the adapter is built
        // over the display entries.
        DynamicPreference preference = (DynamicPreference) getPreference();
        CharSequence[] entries = preference.getEntries();
        List<CharSequence> entriesList = new ArrayList<>(Arrays.asList(entries));
        CharSequence[] entryValues = preference.getEntryValues();
        List<CharSequence> entryValuesList = new ArrayList<>(Arrays.asList(entryValues));
        GenericAdapter<CharSequence> adapter = new GenericAdapter(getContext(), R.layout.layout_preferences_flags_list_item, entriesList, this);
        ListView lv = inflatedView.findViewById(R.id.lvPreferencesFlags);
        lv.setAdapter(adapter);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }


    @Override
    public void setViewValueForHolder(int position, View convertView, CharSequence item) {
        ImageView iv = (ImageView) convertView.findViewById(R.id.ivPreferencesFlagsImage);
        // The icon name comes from the entry label, e.g. entry "de" looks up drawable ic_list_de;
        // an id of 0 means no such drawable, so the fallback icon is shown.
        String resName = "ic_list_" + item;
        int id = getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
        if(id > 0){
            iv.setImageResource(id);
        } else {
            iv.setImageResource(R.drawable.google_translate);
        }

        TextView tv = convertView.findViewById(R.id.tvPreferencesFlagsText);
        tv.setText(item);
        // Passing false selects the larger size, the formatter font size plus 2.
        setTextViewAppearance(tv, false);
    }

    private void setTextViewAppearance(TextView tv, boolean small) {
        int fontSize = Common.getFormatter(getContext()).getPreferences().getFontSize();
        int textSize = fontSize;
        // Example: a formatter size of 14 gives 14 when small and 16 otherwise.
        if(!small) textSize = fontSize + 2;
        tv.setTextSize(textSize);
        tv.setTypeface(Common.getFormatter(getContext()).getPreferences().getFontFamilyTypeface());
    }
}
