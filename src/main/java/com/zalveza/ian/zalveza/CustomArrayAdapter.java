/*
 * Fills each list row from a CustomListViewLine, setting the row title's text and colour and the
 * details text, on whatever row layout the adapter was built with.
 */
package com.zalveza.ian.zalveza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each CustomListViewLine's title in its colour and its details on the given row layout.
 */
public class CustomArrayAdapter extends ArrayAdapter<CustomListViewLine> {

    private final int mLayout;

    /**
     * The layout is kept because getView inflates rows from it itself rather than relying on
     * ArrayAdapter's default view.
     */
    public CustomArrayAdapter(Context context, int layout, ArrayList<CustomListViewLine> lines) {
        super(context, layout, lines);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is, and a new one is inflated only when none is passed
        // in.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        CustomListViewLine line = getItem(position);
        TextView title = (TextView) view.findViewById(R.id.rowTitle);
        title.setText(line.title);
        title.setTextColor(line.colour);
        ((TextView) view.findViewById(R.id.rowDetails)).setText(line.details);
        return view;
    }
}
