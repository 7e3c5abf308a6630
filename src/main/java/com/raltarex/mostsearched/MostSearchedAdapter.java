/*
 * Array adapter that inflates rows from the given layout and passes each row view, with its
 * holder, to the ISetViewValueForMostSearched callback, which does all the binding. Recycled views
 * are reused as they are, so the callback has to set every view state a row depends on.
 */
package com.raltarex.mostsearched;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class MostSearchedAdapter extends ArrayAdapter<MostSearchedHolder> {

	private final Activity context;
	private final int layoutId;
	private final List<MostSearchedHolder> listOfHolders;
	private final ISetViewValueForMostSearched iSetViewValueForMostSearched;

	public MostSearchedAdapter(Activity context, int layoutId, List<MostSearchedHolder> listOfHolders, ISetViewValueForMostSearched iSetViewValueForMostSearched) {

		super(context, layoutId, listOfHolders);
		
		this.context = context;
		this.layoutId = layoutId;
		this.listOfHolders = listOfHolders;
		this.iSetViewValueForMostSearched = iSetViewValueForMostSearched;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			// Inflated without a parent, so the layout root's layout parameters are not applied.
			convertView = inflater.inflate(layoutId, null);
		}

		iSetViewValueForMostSearched.setViewValueForMostSearched(convertView, listOfHolders.get(position));
		return convertView;
	}

}
