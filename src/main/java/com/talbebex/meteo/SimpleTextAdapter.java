package com.talbebex.meteo;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter showing LabelValue pairs as label and value rows. It shares the caller's list.
 */
public class SimpleTextAdapter extends BaseAdapter {
    Context context;
    ArrayList items;
    LayoutInflater inflater;
    int textColor;

    /**
     * After items.clear() the list is empty, so the loop body never runs.
     */
    public void clear() {
        items.clear();
        for (int ih = 0; ih < items.size(); ++ih) {
            items.remove(ih);
        }
    }

    LabelValue getEntry(int position) {
        return (LabelValue) getItem(position);
    }

    SimpleTextAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TypedValue typedValue = new TypedValue();

        context.getTheme().resolveAttribute(android.R.attr.textColor, typedValue, true);
        this.textColor = typedValue.data;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused and both texts are overwritten on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.single_text_item, parent, false);
        }
        LabelValue p = getEntry(position);

        ((TextView) convertView.findViewById(R.id.lable)).setText(p.label);
        ((TextView) convertView.findViewById(R.id.value)).setText(p.value);

        return convertView;
    }
}
