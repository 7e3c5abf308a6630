/*
 * Feeds a list of string pairs to a ListView. getView reuses a recycled row or inflates layoutId,
 * then hands the row and its pair to the ISetViewValueForPair callback, which does all of the
 * binding.
 */
package com.raltarex.debuginfo;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.raltarex.ISetViewValueForPair;

import java.util.List;

public class DebugInfo_Adapter
extends ArrayAdapter<Pair<String, String>>
{
    /**
     * The same list passed to ArrayAdapter; getView reads rows from it directly.
     */
    private final List<Pair<String, String>> listOfPairs;
    private final int layoutId;
    private final Activity context;
    private final ISetViewValueForPair iSetViewValueForPair;
    
    public DebugInfo_Adapter(
    		Activity context, 
            int layoutId,
    		List<Pair<String, String>> listOfPairs,
            ISetViewValueForPair iSetViewValueForPair)
    {
        super(context, layoutId, listOfPairs);
        this.context = context;
        this.layoutId = layoutId;
        this.listOfPairs = listOfPairs;
        this.iSetViewValueForPair = iSetViewValueForPair;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
    	// Reuses the recycled row when one is given. Inflating with a null parent ignores the root
    	// layout parameters of layoutId.
    	View rowView = view;
    			
        if (rowView == null) 
        {
            // Inflate the view.
            rowView = context.getLayoutInflater().inflate(layoutId, null);
        }

        // Fill the view with the <String, String> item.
        iSetViewValueForPair.setViewValueForPair(rowView, listOfPairs.get(position));
        
        return rowView;
    }
}
