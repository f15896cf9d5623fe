/*
 * Binds a list of DayForecast entries to rows inflated from day_fcst_item for a list view. The
 * constructor keeps the caller's list and reads the theme's text colour once. getView then fills
 * each row and paints the day label red for weekend days or in that theme colour otherwise.
 */
package com.talbebex.meteo;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DayForecastAdapter extends BaseAdapter {
    Context context;
    /**
     * The caller's own list, stored by reference, so changes made through either the caller or
     * clear are seen by both.
     */
    ArrayList items;
    LayoutInflater inflater;
    int textColor;

    /**
     * Empties the list shared with the caller; the adapter does not notify its view itself.
     */
    public void clear() {
        items.clear();
        for (int ih = 0; ih < items.size(); ++ih) {
            items.remove(ih);
        }
    }

    DayForecast getEntry(int position) {
        return (DayForecast) getItem(position);
    }

    DayForecastAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TypedValue typedValue = new TypedValue();

        // With resolveRefs true a colour reference is followed, so data holds the colour value
        // that weekday rows use.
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

        if (convertView == null) {
            // A recycled row is reused as it is; only a missing one is inflated, and it is not
            // attached to parent because the list view does that.
            convertView = inflater.inflate(R.layout.day_fcst_item, parent, false);
        }

        DayForecast p = getEntry(position);

        String df= p.day;

        // indexOf returns -1 for no match and 0 for a match at the very start, so only an
        // abbreviation found from the second character on turns the label red: "12 сб" gives index
        // 3 and red, while "сб 12" gives 0 and keeps the theme colour.
        int cl;

        // сокращения выходных дней набраны кириллицей: вс, сб, нд
        if(df.indexOf("вс") > 0 || df.indexOf("сб") > 0 || df.indexOf("нд") > 0)
            cl = Color.RED; // если выходной
        else
            cl = this.textColor;

        TextView ds = convertView.findViewById(R.id.day_item_timed);
        // The colour is set on every bind, in both branches, because a recycled convertView may
        // still carry red from an earlier weekend row.
        ds.setTextColor(cl);

        ((TextView) convertView.findViewById(R.id.day_item_timed)).setText(p.day);
        ((TextView) convertView.findViewById(R.id.day_item_tempe)).setText(p.temperature);
        ((TextView) convertView.findViewById(R.id.day_item_logo)).setText(p.minTemperature);
        ((TextView) convertView.findViewById(R.id.day_item_boltxt)).setText(p.wind);
        ((TextView) convertView.findViewById(R.id.day_item_rain)).setText(p.rain);
        ((TextView) convertView.findViewById(R.id.day_item_visibility)).setText(p.gust);

        ((ImageView) convertView.findViewById(R.id.day_item_moon)).setImageResource(p.skyIcon);
        ((ImageView) convertView.findViewById(R.id.day_item_bol)).setImageResource(p.windIcon);

        return convertView;
    }
}
