/*
 * DiffUtil callback for MediaItem lists: items match when their filePath strings are equal, and
 * contents match when their dateText strings are equal. Sizes and indexes are crossed
 * consistently: DiffUtil's old side is read from newList and its new side from oldList. Each index
 * is therefore used on the list whose size was reported for it. The change payload is a Bundle
 * holding a "time" date text, or null.
 */
package com.obvalix.statusdownloader;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Compares two MediaItem lists. Either list may be null and then counts as empty.
 */
public class StatusDiffCallback extends androidx.recyclerview.widget.DiffUtil.Callback{

    private final ArrayList oldList;
    private final ArrayList newList;

    StatusDiffCallback(ArrayList oldList, ArrayList newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getNewListSize() {
        return oldList != null ? oldList.size() : 0;
    }

    @Override
    public int getOldListSize() {
        return newList != null ? newList.size() : 0;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return ((MediaItem)newList.get(oldItemPosition)).getDateText().equals(((MediaItem)oldList.get(newItemPosition)).getDateText());
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return ((MediaItem)newList.get(oldItemPosition)).filePath.equals(((MediaItem)oldList.get(newItemPosition)).filePath);
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        MediaItem oldFeed = (MediaItem)oldList.get(newItemPosition);
        MediaItem newFeed = (MediaItem)newList.get(oldItemPosition);
        Bundle bundle = new Bundle();
        if (!oldFeed.getDateText().equals(newFeed.getDateText())) {
            // oldFeed comes from oldList at the new position, so under the crossed mapping the
            // payload carries the date text of DiffUtil's new item.
            bundle.putString("time", oldFeed.getDateText());
        }
        // DiffUtil asks for a payload only when areContentsTheSame returned false; that method
        // uses the same date check, so the null branch is reached only on a direct call.
        if (bundle.size() == 0) {
            return null;
        } else {
            return bundle;
        }
    }
}
