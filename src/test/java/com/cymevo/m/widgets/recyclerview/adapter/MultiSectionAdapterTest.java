/*
 * Robolectric tests that put a MultiSectionAdapter with two sections into a laid-out RecyclerView,
 * read the rows on screen, and record the adapter's notifications. They check that positions given
 * relative to a section are turned into adapter positions by adding the section's start, and that
 * an optional refresh row at the top shifts every position by one.
 */
package com.cymevo.m.widgets.recyclerview.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymevo.m.widgets.recyclerview.section.Section;
import com.cymevo.m.widgets.recyclerview.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiSectionAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MultiSectionAdapter adapter = new MultiSectionAdapter();
    /**
     * Section a has view type 1 and two items, section b has type 2 and three; each row shows
     * "type:item", so row order and section membership can both be read from the text.
     */
    private final Section a = section(1, "a0", "a1");
    private final Section b = section(2, "b0", "b1", "b2");
    private final List<String> events = new ArrayList<>();
    private RecyclerView list;

    private Section section(int viewType, String... items) {
        // The anonymous section only creates a plain TextView holder that binds the item and the
        // holder's view type.
        Section s = new Section(viewType) {
            @Override
            public BaseViewHolder onCreateViewHolder(ViewGroup parent) {
                return new BaseViewHolder(new TextView(parent.getContext())) {
                    @Override
                    public void onBindViewHolder(Object data) {
                        ((TextView) itemView).setText(getItemViewType() + ":" + data);
                    }
                };
            }
        };
        s.getItems().addAll(Arrays.asList(items));
        return s;
    }

    /** The list on screen, top to bottom; the adapter's notifications are recorded from here on. */
    private List<String> show() {
        if (list == null) {
            // Sections and the observer are set up only on the first call. The observer is added
            // after setAdapter, so the attach is not recorded; only the ct notifications made by
            // the test are.
            adapter.getSectionManager().addSection(a);
            adapter.getSectionManager().addSection(b);
            list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity));
            list.setAdapter(adapter);
            activity.setContentView(list);
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                public void onItemRangeChanged(int start, int count) { events.add("changed " + start + " " + count); }
                public void onItemRangeInserted(int start, int count) { events.add("inserted " + start + " " + count); }
                public void onItemRangeRemoved(int start, int count) { events.add("removed " + start + " " + count); }
                public void onItemRangeMoved(int from, int to, int count) { events.add("moved " + from + " " + to); }
            });
        }
        // An explicit 320x2000 measure and layout lays out every row; children then come in
        // top-to-bottom order.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    @Test
    public void sectionsAfterRefreshRowWithShiftedNotifications() {
        TextView refresh = new TextView(activity);
        refresh.setText("refresh");
        adapter.setRefreshView(refresh);
        assertEquals(Arrays.asList("refresh", "1:a0", "1:a1", "2:b0", "2:b1", "2:b2"), show());
        b.getItems().add(1, "bx");
        // With the refresh row, a starts at 1 and b at 3, so b's item 1 is adapter position 4. The
        // later calls only notify and change no items, so b keeps start 3: item 2 is 5, range 4..6
        // is inserted at 7, and the move 0 to 3 becomes 3 to 6.
        adapter.ctNotifyItemInserted(b, 1);
        assertEquals(Arrays.asList("refresh", "1:a0", "1:a1", "2:b0", "2:bx", "2:b1", "2:b2"), show());
        adapter.ctNotifyItemChanged(b, 2);
        adapter.ctNotifyItemRangeChanged(a, 1, 2);
        adapter.ctNotifyItemRangeInserted(b, 4, 3);
        adapter.ctNotifyItemRemoved(a, 0);
        adapter.ctNotifyItemRangeRemoved(b, 1, 2);
        adapter.ctNotifyItemMoved(b, 0, 3);
        assertEquals(Arrays.asList("inserted 4 1", "changed 5 1", "changed 2 2", "inserted 7 3", "removed 1 1",
                "removed 4 2", "moved 3 6"), events);
    }

    @Test
    public void sectionsFromTopWithoutRefreshRow() {
        assertEquals(Arrays.asList("1:a0", "1:a1", "2:b0", "2:b1", "2:b2"), show());
        // Without a refresh row, b starts at 2, so b's range 1..2 is removed at 3; a starts at 0,
        // so its move keeps the positions 1 to 0.
        adapter.ctNotifyItemRangeRemoved(b, 1, 2);
        adapter.ctNotifyItemMoved(a, 1, 0);
        assertEquals(Arrays.asList("removed 3 2", "moved 1 0"), events);
    }
}
