/*
 * Binds a list of NavDrawerItem to rows of a layout the caller picks, with the view ids inside
 * that layout passed to the constructor, so one adapter can serve any row design. getView fills
 * each row's label and icon and hides its counter.
 */
package com.ixvino.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows drawer items in the given row layout, in its icon and label views; the counter view stays
 * hidden.
 */
public class NavDrawerListAdapter extends BaseAdapter {
    private final Context context;
    private final List<NavDrawerItem> items;
    private final int rowLayoutId;
    private final int iconViewId;
    private final int labelViewId;
    private final int counterViewId;

    public NavDrawerListAdapter(Context context, List<NavDrawerItem> items, int rowLayoutId, int iconViewId, int labelViewId, int counterViewId) {
        this.context = context;
        this.items = items;
        this.rowLayoutId = rowLayoutId;
        this.iconViewId = iconViewId;
        this.labelViewId = labelViewId;
        this.counterViewId = counterViewId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row; inflating with attach false keeps the parent's layout params
        // without adding the row to it.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        NavDrawerItem item = items.get(position);

        ((TextView) row.findViewById(labelViewId)).setText(item.getTitle());
        ImageView icon = (ImageView) row.findViewById(iconViewId);
        if (item.getIcon() != -1) {
            icon.setImageResource(item.getIcon());
            icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so labels stay aligned.
            icon.setVisibility(View.INVISIBLE);
        }
        // Set again on every bind, since a recycled row may carry any visibility.
        row.findViewById(counterViewId).setVisibility(View.GONE);
        return row;
    }
}
