/*
 * Renders a definition row in a ListView. It first runs the inherited base rendering, then hands
 * the row's footer layout and position to the inherited configureTranslation.
 */
package com.raltarex.renderdefinition;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.raltarex.DefinitionHolder;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.library.R;

public class SetViewValueForDefinition_Dex_ListView extends SetViewValueForDefinition {

    public SetViewValueForDefinition_Dex_ListView(Context context,
                                                  ICommunicationWithFragments iCommunicationWithFragments,
                                                  ListView listView,
                                                  View.OnClickListener listenerActionButton,
                                                  View.OnClickListener listenerDictionaryBadgeButton,
                                                  View.OnLongClickListener listenerDictionaryBadgeButtonLong) {
        super(context, iCommunicationWithFragments, listView, listenerActionButton, listenerDictionaryBadgeButton, listenerDictionaryBadgeButtonLong);
    }

    /**
     * The base rendering runs before the footer step, and the footer is found inside this row's
     * view by R.id.llListItemDefinitionFooter.
     */
    @Override
    protected void setViewValueForDefinitionCore(Position position, View view, DefinitionHolder holder) {

        super.setViewValueForDefinitionCore(position, view, holder);

        LinearLayout llListItemDefinitionFooter = view.findViewById(R.id.llListItemDefinitionFooter);

        configureTranslation(llListItemDefinitionFooter, position);
    }
}
