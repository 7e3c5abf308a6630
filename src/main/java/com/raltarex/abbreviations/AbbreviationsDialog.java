/*
 * Reacts to touched words. A click on a known abbreviation opens a themed popup listing its
 * meanings, and a long click opens the full Abbreviations screen. Other words go to the dictionary
 * search, or are echoed in a toast when no fragment callback is set. The popup's rows are bound
 * through a bare Abbreviations instance acting only as the adapter's binder.
 */
package com.raltarex.abbreviations;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selnerix.UiUtil;
import com.selnerix.list.GenericAdapter;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.wordtouch.IWordTouched;

import java.util.List;

public class AbbreviationsDialog implements IWordTouched {
  private final Context context;
  private final ICommunicationWithFragments iCommunicationWithFragments;
  
  public AbbreviationsDialog(Context context, ICommunicationWithFragments iCommunicationWithFragments) {
    this.context                     = context;
    this.iCommunicationWithFragments = iCommunicationWithFragments;
  }
  
  /**
   * Returns without showing anything when the lowercased word has no entries, so no empty popup
   * appears.
   */
  public void show(Context context, String word) {
    final List<AbbreviationsHolder> list = AbbreviationsReader.getHolderList(context, word);
    if (list == null || list.size() == 0)
      return;
    
    AlertDialog.Builder builder = ThemeUtil.createAlertDialogBuilder(context);
    
    LayoutInflater inflater = LayoutInflater.from(context);
    final View view = inflater.inflate(R.layout.layout_abbreviations_list, null);
    builder.setView(view);
    
    GenericAdapter<AbbreviationsHolder> adapter;
    // This instance is never started as an activity. Its binder reads the context from each row
    // view, so none of the activity's own state is needed.
    Abbreviations iSetDataForHolder = new Abbreviations();
    adapter = new GenericAdapter<>(context,
                                   R.layout.layout_abbreviations_list_item,
                                   list,
                                   iSetDataForHolder);
    
    ListView listView;
    listView = (ListView)view.findViewById(R.id.lvAbbreviations);
    listView.setDivider(null);
    listView.setAdapter(adapter);
    
    final LinearLayout llAbbreviationsParent = (LinearLayout)view.findViewById(R.id.llAbbreviationsParent);
    ThemeUtil.setBackgroundColorForDrawableShapeToPrimary(llAbbreviationsParent);
    
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    // Margins of 8dp left and right and 10dp at the bottom inset the colored panel inside the
    // dialog window.
    layoutParams.setMargins(UiUtil.dp2px(context, 8), 0, UiUtil.dp2px(context, 8), UiUtil.dp2px(context, 10));
    llAbbreviationsParent.setLayoutParams(layoutParams);
    
    final AlertDialog dialog = builder.create();
    Window dialogWindow = dialog.getWindow();
    // A wrap-content window with a transparent decor background leaves only the panel's
    // primary-colored background visible.
    dialogWindow.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    dialogWindow.getDecorView().setBackgroundResource(android.R.color.transparent);
    
    // Tapping a row or anywhere on the root view closes the popup; nothing else acts on the
    // selection.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
      }
    });
    
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    
    dialog.show();
  }

  @Override
  public void onWordTouchedAbbreviations(String word, boolean isClick) {
    if (isClick) {
      show(context, word);
    }
    else {
      Intent intent = new Intent(context, Abbreviations.class);
      context.startActivity(intent);
    }
  }

  @Override
  public void onWordTouchedNotAbbreviations(String word, boolean isClick) {
    // Without a fragment callback, the word and the gesture type are only shown in a short toast.
    if (iCommunicationWithFragments != null) {
      iCommunicationWithFragments.gotoDexAndSearchWordFromFragment(word);
    }
    else {
      Toast toast = Toast.makeText(context, word + " " + (isClick ? "click" : "long click"), Toast.LENGTH_SHORT);
      toast.show();
    }
  }
}
