/*
 * Supplies history rows to a ListView. It inflates the row layout when no recycled view is given
 * and hands all value binding to the ISetViewValueForHistory callback. The list is given to
 * ArrayAdapter as its backing store, so removals through the adapter also change what getView
 * reads.
 */
package com.raltarex.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<HistoryHolder> {
	private final Activity context;
	private final int layoutId;
	private final ISetViewValueForHistory iSetViewValueForHistory;
	private final List<HistoryHolder> list;

	public HistoryAdapter(Activity context, int layoutId, List<HistoryHolder> list, ISetViewValueForHistory iSetViewValueForHistory) {
		super(context, layoutId, list);
		this.context = context;
		this.layoutId = layoutId;
		this.list = list;
		this.iSetViewValueForHistory = iSetViewValueForHistory;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflator = context.getLayoutInflater();
			view = inflator.inflate(layoutId, null, false);
		}
		iSetViewValueForHistory.setViewValueForHistory(position, view, list.get(position));
		return view;
	}
}
