package com.selnerix.list;

import android.view.View;

/**
 * Fills a list row's view from the item at position.
 */
public interface ISetViewValueForHolder<T> {

    void setViewValueForHolder(int position, View view, T holder);
}
