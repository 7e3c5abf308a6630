/*
 * Adapts a list of definitions to an expandable list in which each definition is one group with
 * exactly one child. The group and its child both resolve to the same DefinitionHolder. Views are
 * inflated from the group or item layout only when no recycled view is given, and the two callback
 * interfaces fill in the content. The list is kept by reference, so removeById and any outside
 * change to it alter the same data the adapter shows.
 */
package com.raltarex.wordlist;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.raltarex.DefinitionHolder;
import com.raltarex.R;

import java.util.List;

public class ExpandableListAdapterWordList extends BaseExpandableListAdapter {
    private final Context context;
    private final List<DefinitionHolder> listOfDefinitions;

    private final ISetViewValueForDefinitionWordList iSetViewValueForDefinitionWordList;
    private final ISetViewValueForDefinitionHeaderWordList iSetViewValueForDefinitionHeaderWordList;

    public ExpandableListAdapterWordList(Context context, List<DefinitionHolder> listOfDefinitions,
                                         ISetViewValueForDefinitionWordList iSetViewValueForDefinitionWordList,
                                         ISetViewValueForDefinitionHeaderWordList iSetViewValueForDefinitionHeaderWordList) {
        this.context = context;
        this.listOfDefinitions = listOfDefinitions;
        this.iSetViewValueForDefinitionWordList = iSetViewValueForDefinitionWordList;
        this.iSetViewValueForDefinitionHeaderWordList = iSetViewValueForDefinitionHeaderWordList;
    }


    @Override
    public DefinitionHolder getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because each group has one child, which is the group's own
        // definition.
        return this.listOfDefinitions.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Always 0 in practice, since getChildrenCount allows only child position 0.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final DefinitionHolder definitionHolder = getChild(groupPosition, childPosition);

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(this.context);
            // A null parent inflates without layout params; the callback then fills the inflated
            // or recycled view in place.
            v = vi.inflate(R.layout.layout_list_item_definition, null);
        }

        this.iSetViewValueForDefinitionWordList.setViewValueForDefinitionWordList(groupPosition, childPosition, v, definitionHolder);

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child per definition, used for the expanded body of each header row.
        return 1;
    }

    @Override
    public DefinitionHolder getGroup(int groupPosition) {
        return this.listOfDefinitions.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listOfDefinitions.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds below returns false: they shift when
        // an item is removed.
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final DefinitionHolder definitionHolder = getGroup(groupPosition);

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(this.context);
            v = vi.inflate(R.layout.layout_list_wordlist_group, null);
        }

        // Recycled views keep their old content, so the callback must overwrite every field it
        // uses.
        iSetViewValueForDefinitionHeaderWordList.setViewValueForDefinitionHeaderWordList(groupPosition, v, definitionHolder);

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }


    /**
     * Removes only the first entry whose id matches, then stops; no match leaves the list
     * unchanged. The adapter does not announce the change itself.
     */
    public void removeById(long id) {
        for (int i = 0; i < listOfDefinitions.size(); i++) {
            if (listOfDefinitions.get(i).id == id) {
                listOfDefinitions.remove(i);
                break;
            }
        }
    }
}
