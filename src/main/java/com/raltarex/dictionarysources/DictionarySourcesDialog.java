/*
 * Shows the details of one dictionary source in a dialog when an abbreviation TextView is tapped,
 * and opens the full DictionarySources list on a long press. show looks the abbreviation up
 * through DictionarySourcesReader's cached list. It inflates the same row layout the list uses and
 * fills it with the shared static binder. It then adds labels, margins, a transparent window
 * background and full-width sizing; tapping the content dismisses the dialog.
 */
package com.raltarex.dictionarysources;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selnerix.UiUtil;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;

public class DictionarySourcesDialog implements View.OnClickListener, View.OnLongClickListener{

    public DictionarySourcesDialog() {
    }

    public void show(final Context c, String abbreviation) {
        DictionarySourcesHolder holder = DictionarySourcesReader.getHolder(c, abbreviation);

        // An abbreviation with no matching source opens nothing.
        if (holder == null) return;
        AlertDialog.Builder alertDialogBuilder = ThemeUtil.createAlertDialogBuilder(c);

        LayoutInflater factory = LayoutInflater.from(c);
        View dialogView = factory.inflate(R.layout.layout_dictionary_sources, null);
        alertDialogBuilder.setView(dialogView);
        // -1 marks that this view is not a list row.
        DictionarySources.setViewValueForHolderStatic(-1, c, dialogView, holder);

        TextView parameter = (TextView) dialogView.findViewById(R.id.tvDictionarySourceAuthor);
        // Runs after the binder, so the label is prefixed to the text it set. Visibility was
        // already decided, so an empty author view stays hidden.
        parameter.setText(c.getString(R.string.dictionary_sources_authors) + ": " + parameter.getText() );

        parameter = (TextView) dialogView.findViewById(R.id.tvDictionarySourcePublisher);
        parameter.setText(c.getString(R.string.dictionary_sources_publisher) + " " + parameter.getText() );

        ThemeUtil.setBackgroundColorForDrawableShapeToPrimary((LinearLayout) dialogView.findViewById(R.id.llDictionarySourceContainer));
        LinearLayout ll = (LinearLayout) dialogView.findViewById(R.id.llDictionarySource);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Margins of 15, 19, 15 and 20 dp are converted to pixels for the device density.
        params.setMargins(UiUtil.dp2px(c,15), UiUtil.dp2px(c, 19), UiUtil.dp2px(c,15), UiUtil.dp2px(c, 20));
        ll.setLayoutParams(params);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        Window window = alertDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent decor leaves only the themed container's own background visible.
        window.getDecorView().setBackgroundResource(android.R.color.transparent);

        dialogView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        // Copies the shown window's current attributes so that only width and height change.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(lp);
    }

    /**
     * One instance can serve many TextViews because each click reads the abbreviation from the
     * clicked view.
     */
    public void setTextViewShortAndLongClick(TextView view) {
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }
    @Override
    public void onClick(View view) {
        // The clicked view must be a TextView; its whole text is used as the lookup key.
        show(view.getContext(), ((TextView) view).getText().toString());
    }


    @Override
    public boolean onLongClick(View view) {
        Context c = view.getContext();
        c.startActivity(new Intent(c, DictionarySources.class));
        // Returning true consumes the long press, so a normal click is not also delivered.
        return true;
    }
}
