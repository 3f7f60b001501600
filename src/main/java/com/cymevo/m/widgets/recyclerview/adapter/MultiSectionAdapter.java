/*
 * Adapts a SectionManager to a RecyclerView and can put one refresh view ahead of all section
 * items. When a refresh view is set, each adapter position is shifted down by one before it
 * reaches the SectionManager. The ct* notify methods do the reverse: they ask the SectionManager
 * where a section-relative position sits in the combined list, then add one for the refresh row.
 * Callers change section data through getSectionManager and then call the matching ct* method, so
 * RecyclerView receives positions that count the refresh row.
 */
package com.cymevo.m.widgets.recyclerview.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.cymevo.m.widgets.recyclerview.section.Section;
import com.cymevo.m.widgets.recyclerview.section.SectionManager;
import com.cymevo.m.widgets.recyclerview.viewholder.BaseViewHolder;

public class MultiSectionAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Serves both as the view type of the refresh row and as that row's shifted position: with a
     * refresh view set, adapter position 0 minus one gives -1.
     */
    private final static int REFRESH_VIEW_TYPE = -1;

    private SectionManager sectionManager = new SectionManager();
    /**
     * Null means there is no refresh row; a non-null view takes adapter position 0.
     */
    private View refreshView;//刷新视图

    @Override
    public int getItemViewType(int position) {
        // Example: with a refresh view and three section items, position 0 becomes -1 and is the
        // refresh row, while position 2 becomes 1 and is the second section item.
        int realPosition = position;
        if (refreshView != null) {//有刷新视图
            realPosition -= 1;
        }
        if (REFRESH_VIEW_TYPE == realPosition) {
            Log.d("MultiSectionAdapter", "getItemViewType:-1");
            return REFRESH_VIEW_TYPE;
        }
        Log.d("MultiSectionAdapter", "getItemViewType:" + sectionManager.getItemViewType(realPosition));
        return sectionManager.getItemViewType(realPosition);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder result = null;
        if (REFRESH_VIEW_TYPE == viewType) {
            // The refresh row shows refreshView itself and has no data, so its bind method is
            // empty.
            result = new BaseViewHolder(refreshView) {
                @Override
                public void onBindViewHolder(Object data) {
                }
            };
        } else {
            result = sectionManager.onCreateViewHolder(parent, viewType);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        Log.d("lwj_ChatActivity", "system onBindViewHolder");
        int realPosition = position;
        if (refreshView != null) {//有刷新视图
            realPosition -= 1;
        }
        // The refresh row has nothing to bind, so it returns before reaching the SectionManager.
        if (REFRESH_VIEW_TYPE == realPosition) {
            return;
        }
        sectionManager.onBindViewHolder(holder, realPosition);
    }

    @Override
    public int getItemCount() {
        // With three section items and a refresh view, this gives 4.
        int result = 0;
        if (refreshView != null) {//有刷新视图
            result += 1;
        }
        result += sectionManager.getItemCount();
        Log.d("MultiSectionAdapter", "getItemCount:" + result);
        return result;
    }

    public SectionManager getSectionManager() {
        return sectionManager;
    }

    /**
     * Only stores the view; nothing here notifies RecyclerView, yet getItemCount and the position
     * shift change at once.
     */
    public void setRefreshView(View refreshView) {
        if (this.refreshView == refreshView) {
            return;
        }
        this.refreshView = refreshView;
    }

    /**
     * Converts a position inside the section to a position in the section list, then to an adapter
     * position; item counts in the range variants are passed as given.
     */
    public void ctNotifyItemChanged(Section section, int position) {
        int realPosition = sectionManager.getPositionInAdapter(section, position);
        notifyItemChanged(getPositionContainsRefreshView(realPosition));
    }

    public void ctNotifyItemRangeChanged(Section section, int positionStart, int itemCount) {
        int realPosition = sectionManager.getPositionInAdapter(section, positionStart);
        notifyItemRangeChanged(getPositionContainsRefreshView(realPosition), itemCount);
    }

    public void ctNotifyItemInserted(Section section, int position) {
        int realPosition = sectionManager.getPositionInAdapter(section, position);
        notifyItemInserted(getPositionContainsRefreshView(realPosition));
    }

    public void ctNotifyItemRangeInserted(Section section, int positionStart, int itemCount) {
        int realPosition = sectionManager.getPositionInAdapter(section, positionStart);
        notifyItemRangeInserted(getPositionContainsRefreshView(realPosition), itemCount);
    }

    public void ctNotifyItemRemoved(Section section, int position) {
        int realPosition = sectionManager.getPositionInAdapter(section, position);
        notifyItemRemoved(getPositionContainsRefreshView(realPosition));
    }

    public void ctNotifyItemRangeRemoved(Section section, int positionStart, int itemCount) {
        int realPosition = sectionManager.getPositionInAdapter(section, positionStart);
        notifyItemRangeRemoved(getPositionContainsRefreshView(realPosition), itemCount);
    }

    public void ctNotifyItemMoved(Section section, int fromPosition, int toPosition) {
        int realFromPosition = sectionManager.getPositionInAdapter(section, fromPosition);
        int realToPosition = sectionManager.getPositionInAdapter(section, toPosition);
        notifyItemMoved(getPositionContainsRefreshView(realFromPosition), getPositionContainsRefreshView(realToPosition));
    }

    /**
     * Inverse of the shift in getItemViewType: section-list position 0 becomes 1 when a refresh
     * view is set.
     */
    private int getPositionContainsRefreshView(int realPosition) {
        if (refreshView != null) {//有刷新视图
            return realPosition + 1;
        }
        return realPosition;
    }
}
