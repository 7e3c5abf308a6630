/*
 * Shows the full abbreviation list as a screen and holds the row-binding code that
 * AbbreviationsDialog reuses. onCreate loads the formatter preferences and theme first, then reads
 * every CSV entry through AbbreviationsReader into a GenericAdapter whose rows are filled by
 * setViewValueForHolder. Rows take their font family and size from the shared formatter, so the
 * screen and the popup render rows alike.
 */
package com.raltarex.abbreviations;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selnerix.PreferencesHelper;
import com.selnerix.list.GenericAdapter;
import com.selnerix.list.ISetViewValueForHolder;
import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class Abbreviations extends AppCompatActivityBase
                          implements
                          ISetViewValueForHolder<AbbreviationsHolder> {
  public static final String INTENT_WORD  = "INTENT_WORD";
  
  private GenericAdapter<AbbreviationsHolder> adapter;
  private ListView list;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Formatter and theme are set before super.onCreate and setContentView so the layout inflates
    // with the chosen theme; Pref is created first because the formatter is read from it.
    if (Pref == null)
      Pref = new PreferencesHelper(this);
    Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
    ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());
    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.abbreviations);
    
    TextView tvTitle = (TextView)findViewById(R.id.tvAbbreviationsTitle);
    tvTitle.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
    
    list = (ListView)findViewById(R.id.lvAbbreviations);
    
    List<AbbreviationsHolder> holders = new AbbreviationsReader().readAbbreviationsFromCSVIntoList(this);
    reinitializeListAdapter(holders);
  }
  
  /**
   * Swaps in an adapter over an empty list, clearing the visible rows.
   */
  void reinitializeListAdapter() {
    reinitializeListAdapter(new ArrayList<>());
  }
  
  /**
   * A null list becomes an empty one. The parameter shadows the ListView field, hence this.list
   * below.
   */
  private void reinitializeListAdapter(List<AbbreviationsHolder> list) {
    if (list == null)
      list = new ArrayList<>();
    adapter = new GenericAdapter<>(this,
                                R.layout.layout_abbreviations_list_item,
                                list,
                                this);

    this.list.setAdapter(adapter);
  }
  
  private static void setTextViewAppearance(Context context, TextView textView) {
    setTextViewAppearance(context, textView, false);
  }
  /**
   * Empty text hides the view and skips styling. A title gets the accent color and two points over
   * the preference size, so 16 becomes 18. The regular typeface set here is overridden to bold by
   * the caller.
   */
  private static void setTextViewAppearance(Context context, TextView textView, boolean isTitle) {
    if (textView.getText().length() == 0) {
      textView.setVisibility(View.GONE);
      return;
    }
    
    textView.setVisibility(View.VISIBLE);
    int fontSize = Common.getFormatter(context).getPreferences().getFontSize();
    
    if (isTitle) {
      fontSize += 2;
      textView.setTextColor(ThemeUtil.getThemeAccentColor(context));
    }
      
    textView.setTextSize(fontSize);
    textView.setTypeface(Common.getFormatter(context).getPreferences().getFontFamilyTypeface());
  }
  
  @Override
  public void setViewValueForHolder(int position, View view, final AbbreviationsHolder holder) {
    setViewValueForHolderStatic(position, view.getContext(), view, holder);
  }
  
  /**
   * Static so a row can be bound without a running activity; the instance method passes the row
   * view's own context.
   */
  public static void setViewValueForHolderStatic(int position, Context context, View view, final AbbreviationsHolder holder) {
    final String hairSpace = context.getString(R.string.global_hair_space);
    
    TextView textView;
    
    textView = (TextView)view.findViewById(R.id.tvAbbreviationsAbbreviation);
    textView.setText(holder.abbreviation);
    setTextViewAppearance(context, textView, true);
    // Re-applied because setTextViewAppearance has just reset the typeface to the regular style.
    textView.setTypeface(Common.getFormatter(context).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

    textView = (TextView)view.findViewById(R.id.tvAbbreviationsDescription);
    
    SpannableStringBuilder ssb = Common.getFormatter(context).formatStartSSB(holder.description, null, null, null, Formatter.FORMAT_TO.NO_FORMAT_SIMPLE_TEXT);
    // Each newline becomes a space. Replacing one char with one keeps the length and indices
    // unchanged, so the loop needs no adjustment.
    for (int i=0; i<ssb.length(); i++)
      if (ssb.charAt(i) == '\n')
        ssb.replace(i, i+1, " ");
    
    textView.setText(ssb);
    // Descriptions use one point above the preference size, one point below the title.
    textView.setTextSize(Common.getFormatter(context).getPreferences().getFontSize()+1);
    textView.setTypeface(Common.getFormatter(context).getPreferences().getFontFamilyTypeface());
  }
  
}
