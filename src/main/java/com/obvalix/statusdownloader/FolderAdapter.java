/*
 * Adapts a list of MediaItem entries for a ListView-style widget, showing each entry's file name,
 * a count badge and a selection mark. Selection is kept in a SparseBooleanArray keyed by row
 * position and changed through toggleSelection or clearSelection. Each change triggers a full
 * redraw with notifyDataSetChanged. Rows are recycled through a FolderHolder stored as the view
 * tag.
 */
package com.obvalix.statusdownloader;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvalix.statusmaster.R;

import java.util.ArrayList;

class FolderAdapter extends ArrayAdapter{
    private final LayoutInflater inflater;
    /**
     * Holds only true entries, because deselected positions are deleted, so get() falls back to
     * false; keys are positions, not items, so a mark stays on its position if the list is
     * reordered.
     */
    private SparseBooleanArray selection;
    public Context context;
    private final ArrayList items;
    private final int layoutRes;

    FolderAdapter(Context context, int layoutRes, ArrayList items) {
        super(context, layoutRes, items);
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;
        selection = new SparseBooleanArray();
        inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setSelected(int position, boolean isSelected) {
        if (isSelected) {
            selection.put(position, true);
        } else {
            selection.delete(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Replacing the array rather than clearing it in place drops every mark at once before the
     * redraw.
     */
    void clearSelection() {
        selection = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Flips one position: an unmarked position 2 reads false, so it is set true; calling again
     * deletes it.
     */
    void toggleSelection(int position) {
        setSelected(position, !selection.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        FolderHolder holder;
        if (view == null) {
            holder = new FolderHolder();
            // Inflating with a null parent means the row root's layout params from the XML are not
            // applied.
            view = inflater.inflate(layoutRes, null);
            holder.selectedMark = view.findViewById(R.id.imageView);
            holder.title = view.findViewById(R.id.textView);
            holder.count = view.findViewById(R.id.textViewCount);

            view.setTag(holder);
        } else {
            holder = (FolderHolder) view.getTag();
        }

        // The selectedMark view shows only on selected rows.
        if(!selection.get(position)) {
            holder.selectedMark.setVisibility(View.GONE);
        } else {
            holder.selectedMark.setVisibility(View.VISIBLE);
        }
        // The badge shows the item's index value capped for display: 150 shows "99+", 7 shows "7",
        // and 0 hides the badge.
        int count = 0;
        holder.count.setVisibility(View.VISIBLE);
        count = ((MediaItem) items.get(position)).getIndex();
        String text = null;
        if(count > 99){
            text = "99+";
        }else if(count == 0){
            holder.count.setVisibility(View.GONE);
        }else{
            text =  "" + count;
        }
        // In the zero case text is still null and "" + null becomes "null", but the badge was just
        // hidden, so that text is not seen.
        holder.count.setText("".concat("" + text));
        holder.title.setText(((MediaItem) items.get(position)).getFileName());
        return view;
    }

    private static class FolderHolder {
        ImageView selectedMark;
        TextView title;
        TextView count;
    }
}
