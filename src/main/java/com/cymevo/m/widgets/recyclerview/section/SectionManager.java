package com.cymevo.m.widgets.recyclerview.section;

import android.view.ViewGroup;

import com.cymevo.m.widgets.recyclerview.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a list, one after another: maps a list position to its section and the
 * position inside it, and back.
 */
public class SectionManager {

    private final List<Section> sections = new ArrayList<>();

    public void addSection(Section section) {
        sections.add(section);
    }

    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += section.getItems().size();
        }
        return count;
    }

    public int getItemViewType(int position) {
        return sectionAt(position).getViewType();
    }

    /** The holder of the first section with this view type. */
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (Section section : sections) {
            if (section.getViewType() == viewType) {
                return section.onCreateViewHolder(parent);
            }
        }
        throw new IllegalArgumentException("no section has view type " + viewType);
    }

    public void onBindViewHolder(BaseViewHolder holder, int position) {
        Section section = sectionAt(position);
        holder.onBindViewHolder(section.getItems().get(position - getPositionInAdapter(section, 0)));
    }

    /** The list position of a position inside the section. */
    public int getPositionInAdapter(Section section, int position) {
        int start = 0;
        for (Section s : sections) {
            if (s == section) {
                return start + position;
            }
            start += s.getItems().size();
        }
        throw new IllegalArgumentException("section not added");
    }

    private Section sectionAt(int position) {
        int start = 0;
        for (Section section : sections) {
            int size = section.getItems().size();
            if (position >= start && position < start + size) {
                return section;
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + start);
    }
}
