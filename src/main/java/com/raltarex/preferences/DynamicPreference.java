/*
 * ListPreference subclass whose list dialog is supplied by DynamicListPreferencesFragment; the
 * only behavior it adds is painting its own row background yellow after the default binding.
 */
package com.raltarex.preferences;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class DynamicPreference extends ListPreference {

    public DynamicPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicPreference(Context context) {
        super(context);
    }

    /**
     * Both layout setters only forward to ListPreference, so the default layouts apply.
     */
    @Override
    public void setDialogLayoutResource(int dialogLayoutResId) {
        super.setDialogLayoutResource(dialogLayoutResId);
    }

    @Override
    public void setWidgetLayoutResource(int widgetLayoutResId) {
        super.setWidgetLayoutResource(widgetLayoutResId);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        //make sure the original onBindViewHolder() is called first.
        super.onBindViewHolder(holder);
        // The background is set after super so the library's own binding cannot overwrite it.
        holder.itemView.setBackgroundColor(Color.YELLOW);


    }

    private ListAdapter adapter(){
        ListAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.select_dialog_singlechoice);
        return  adapter;
    }

    private CharSequence[] entries() {
        CharSequence[] entries = {"a", "b"};
        return entries;
    }
    private CharSequence[] entryValues() {
        CharSequence[] entries = {"c", "d"};
        return entries;
    }
}
