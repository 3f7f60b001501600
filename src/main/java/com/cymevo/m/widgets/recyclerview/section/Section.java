package com.cymevo.m.widgets.recyclerview.section;

import android.view.ViewGroup;

import com.cymevo.m.widgets.recyclerview.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a list: its items, shown with one view type and made by its own holders.
 * Change the items through getItems(), then tell the adapter (MultiSectionAdapter.ctNotify*).
 */
public abstract class Section {

    private final int viewType;
    private final List<Object> items = new ArrayList<>();

    /**
     * @param viewType this section's view type; -1 is MultiSectionAdapter's refresh row
     */
    public Section(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public List<Object> getItems() {
        return items;
    }

    public abstract BaseViewHolder onCreateViewHolder(ViewGroup parent);
}
