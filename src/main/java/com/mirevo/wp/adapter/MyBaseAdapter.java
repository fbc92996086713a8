/*
 * Keeps the rows in mdata, which subclasses read in getView and may edit directly. add, setData,
 * addDataToHead, addDataToTail and clear all notify the list themselves, but direct edits to mdata
 * need a separate notifyDataSetChanged. Row ids are simply positions.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** A list adapter over mdata; subclasses draw the rows. Every change redraws the list. */
public abstract class MyBaseAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<T> mdata = new ArrayList<T>();

    public MyBaseAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /** Shows this list itself (not a copy); null shows nothing. */
    public void setData(List<T> data) {
        // Later changes the caller makes to the list it passed in show up here after the next
        // notify.
        mdata = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mdata;
    }

    public void add(T item, int index) {
        mdata.add(index, item);
        notifyDataSetChanged();
    }

    public void addDataToHead(List<T> data) {
        if (data != null) {
            // Keeps the incoming order at the front: adding [a, b] to [c] gives [a, b, c]. A null
            // list changes nothing and does not notify.
            mdata.addAll(0, data);
            notifyDataSetChanged();
        }
    }

    public void addDataToTail(List<T> data) {
        if (data != null) {
            mdata.addAll(data);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mdata.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mdata == null ? 0 : mdata.size();
    }

    @Override
    public T getItem(int position) {
        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever rows are inserted or removed.
        return position;
    }
}
