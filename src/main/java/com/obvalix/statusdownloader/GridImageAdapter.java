/*
 * Supplies a grid with cells built from two parallel arrays, one label and one drawable resource
 * id per position. The count comes from the label array, so the image array must be at least as
 * long, or getView throws ArrayIndexOutOfBoundsException. Cells are recycled through a GridHolder
 * stored as the view tag.
 */
package com.obvalix.statusdownloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvalix.statusmaster.R;

class GridImageAdapter extends BaseAdapter{
    public Context context;
    private final int[] imageResIds;
    private final String[] texts;
    private final int layoutRes;
    private final LayoutInflater inflater;

    GridImageAdapter(Context context, int layoutRes, int[] imageResIds, String[] texts){
        this.context = context;
        this.layoutRes = layoutRes;
        this.imageResIds = imageResIds;
        this.texts = texts;
        inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return texts.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself boxed as an Integer rather than any data from the arrays.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        GridHolder holder;
        if (view == null) {
            holder = new GridHolder();
            // A null parent means the cell layout's root params from the XML are not applied.
            view = inflater.inflate(layoutRes, null);
            holder.imageView = view.findViewById(R.id.imageView);
            holder.textView = view.findViewById(R.id.textView);

            view.setTag(holder);
        } else {
            holder = (GridHolder) view.getTag();
        }
        holder.textView.setText(texts[position]);
        // Recycled cells get both label and image reset on every call, so no stale content carries
        // over.
        holder.imageView.setImageResource(imageResIds[position]);
        return view;
    }

    private static class GridHolder {
        TextView textView;
        ImageView imageView;
    }
}
