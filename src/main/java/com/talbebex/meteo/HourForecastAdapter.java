/*
 * Binds ForecastItem entries to hourly rows inflated from hor_fcst_item. getView fills the text
 * and icon views and turns the item's risk index into a coloured score shown in humidity_tv. It
 * also rotates the wind icon by the item's direction and shows a calm icon instead when the wind
 * text starts with a zero speed.
 */
package com.talbebex.meteo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HourForecastAdapter extends BaseAdapter {
    Context context;
    /**
     * The caller's list, stored by reference and shared with it.
     */
    ArrayList items;
    LayoutInflater inflater;

    /**
     * Empties the list shared with the caller; the adapter does not notify its view itself.
     */
    public void clear() {
        items.clear();
        for (int ih = 0; ih < items.size(); ++ih) {
            items.remove(ih);
        }
    }

    ForecastItem getEntry(int position) {
        return (ForecastItem) getItem(position);
    }

    HourForecastAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        // Only a missing row is inflated; a recycled convertView keeps its views and has every
        // field rewritten below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.hor_fcst_item, parent, false);
        }
        ForecastItem p = getEntry(position);

        // Stays "-" for a "-" index and also for a negative one, since no branch below changes it
        // in those cases.
        String rel_h = "-";

        if (p.riskIndex.equals("-")) {
            ((TextView) convertView.findViewById(R.id.humidity_tv)).setTextColor(Color.BLACK);

        } else { // индекс по шкале из 5 баллов
            // Any index other than "-" must be a decimal integer string, or parseInt throws
            // NumberFormatException.
            int r = Integer.parseInt(p.riskIndex);
            // Worked values: "3" gives red and "3/5", "1" gives orange 0xFFFF8000 and "1/5", and
            // "0" gives green and a bare "0".
            if (r>1) {
                ((TextView) convertView.findViewById(R.id.humidity_tv)).setTextColor(Color.RED);
                rel_h = r + "/5";
            } else if (r>0) {
                ((TextView) convertView.findViewById(R.id.humidity_tv)).setTextColor(0xFFFF8000);
                rel_h = r + "/5";
            } else {
                if (r==0) {
                    ((TextView) convertView.findViewById(R.id.humidity_tv)).setTextColor(0xFF00AA00);
                    rel_h = r + ""; // чтобы отличаться от прочерка
                }
            }
        }

        ((TextView) convertView.findViewById(R.id.timed)).setText(p.time);
        ((TextView) convertView.findViewById(R.id.temperature)).setText(p.temperature);
        ((TextView) convertView.findViewById(R.id.logo)).setText(p.humidity);
        ((TextView) convertView.findViewById(R.id.cloudy)).setText(p.gust);
        ((TextView) convertView.findViewById(R.id.rain)).setText(p.rain);
        ((TextView) convertView.findViewById(R.id.visibility)).setText(p.wind);
        ((TextView) convertView.findViewById(R.id.pre)).setText(p.pressure);
        ((TextView) convertView.findViewById(R.id.humidity_tv)).setText(rel_h);

        ((ImageView) convertView.findViewById(R.id.moon)).setImageResource(p.weatherIcon);
        ((ImageView) convertView.findViewById(R.id.bol)).setImageResource(p.precipIcon);

        // wind icon
        convertView.findViewById(R.id.wind_ih).setRotation(p.windDirection);
        // setRotation above turns the icon by windDirection degrees. indexOf == 0 tests for a
        // prefix, so "0 м/с" picks the calm icon, while "10 м/с" matches only at index 1 and keeps
        // the wind icon.
        if (p.wind.indexOf("0 м/с") == 0 || p.wind.indexOf("0 км/ч") == 0 || p.wind.indexOf("0 км/г") == 0) {
            ((ImageView) convertView.findViewById(R.id.wind_ih)).setImageResource(R.drawable.calm);
        } else {
            ((ImageView) convertView.findViewById(R.id.wind_ih)).setImageResource(R.drawable.wind);
        }


        return convertView;
    }
}
