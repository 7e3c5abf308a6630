/*
 * List adapter for word-of-the-day and word-of-the-month rows. getView reuses the recycled row or
 * inflates layoutId, then hands the row, its position and the holder at that position to the
 * injected ISetViewValueForWordOfThe_, which does all the filling.
 */
package com.raltarex.cuvinteledexonline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.raltarex.DefinitionHolder;

import java.util.List;

public class WordOfThe_Adapter extends ArrayAdapter<DefinitionHolder> {
    private final Activity context;
    private final int layoutId;
    /**
     * This is the same list given to the superclass. getView reads items through this reference,
     * so it must stay in step with the adapter's contents.
     */
    private final List<DefinitionHolder> listOfDefinitions;
    private final ISetViewValueForWordOfThe_ iSetViewValueForWordOfThe_;

    public WordOfThe_Adapter(
            Activity context,
            int layoutId,
            List<DefinitionHolder> listOfDefinitions,
            ISetViewValueForWordOfThe_ iSetViewValueForWordOfThe_) {
        super(context, layoutId, listOfDefinitions);

        this.context = context;
        this.layoutId = layoutId;
        this.listOfDefinitions = listOfDefinitions;
        this.iSetViewValueForWordOfThe_ = iSetViewValueForWordOfThe_;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated with no parent, so the root layout parameters from the XML are not applied.
            rowView = inflater.inflate(layoutId, null);
        }

        iSetViewValueForWordOfThe_.setViewValueForWordOfThe_(position, rowView, listOfDefinitions.get(position));

        return rowView;
    }
}
