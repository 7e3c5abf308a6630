package com.selnerix.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter whose rows are inflated from one layout and filled by the binder. Rows are recycled,
 * so the binder sets every value on each call.
 */
public class GenericAdapter<T> extends ArrayAdapter<T> {

    private final int layoutResId;
    private final ISetViewValueForHolder<T> binder;

    public GenericAdapter(Context context, int layoutResId, List<T> items, ISetViewValueForHolder<T> binder) {
        super(context, layoutResId, items);
        this.layoutResId = layoutResId;
        this.binder = binder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        binder.setViewValueForHolder(position, view, getItem(position));
        return view;
    }
}
