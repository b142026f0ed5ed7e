package com.obvalix.statusdownloader;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Compares two FeedItem lists. Either list may be null and then counts as empty.
 */
public class StatusDiffCallback extends androidx.recyclerview.widget.f_2.b_2{

    private final ArrayList oldList;
    private final ArrayList newList;

    StatusDiffCallback(ArrayList oldList, ArrayList newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int d() {
        return oldList != null ? oldList.size() : 0;
    }

    @Override
    public int e() {
        return newList != null ? newList.size() : 0;
    }

    @Override
    public boolean a(int oldItemPosition, int newItemPosition) {
        return ((FeedItem)newList.get(oldItemPosition)).getDateText().equals(((FeedItem)oldList.get(newItemPosition)).getDateText());
    }

    @Override
    public boolean b(int oldItemPosition, int newItemPosition) {
        return ((FeedItem)newList.get(oldItemPosition)).filePath.equals(((FeedItem)oldList.get(newItemPosition)).filePath);
    }

    @Override
    public Object c(int oldItemPosition, int newItemPosition) {
        FeedItem oldFeed = (FeedItem)oldList.get(newItemPosition);
        FeedItem newFeed = (FeedItem)newList.get(oldItemPosition);
        Bundle bundle = new Bundle();
        if (!oldFeed.getDateText().equals(newFeed.getDateText())) {
            bundle.putString("time", oldFeed.getDateText());
        }
        if (bundle.size() == 0) {
            return null;
        } else {
            return bundle;
        }
    }
}
