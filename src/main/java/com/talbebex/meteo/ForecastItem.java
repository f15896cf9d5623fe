/*
 * Holds one hour's forecast values as package-visible fields, eight strings and three ints, all
 * filled by the constructor and read directly by code in the same package.
 */
package com.talbebex.meteo;

/**
 * One hourly row shown by HourForecastAdapter.
 */
public class ForecastItem {

    String time;
    String rain;
    String pressure;
    int weatherIcon;
    String temperature;
    int precipIcon;
    String wind;
    int windDirection;
    String riskIndex;
    String gust;
    String humidity;

    /**
     * Stores each argument unchecked in the field of the same name; the eleven parameters are
     * positional, so every caller must keep exactly this order.
     */
    ForecastItem(String time, String rain, String pressure, int weatherIcon, String temperature, int precipIcon,
                 String wind, int windDirection, String riskIndex, String gust, String humidity) {
        this.time = time;
        this.rain = rain;
        this.pressure = pressure;
        this.weatherIcon = weatherIcon;
        this.temperature = temperature;
        this.precipIcon = precipIcon;
        this.wind = wind;
        this.windDirection = windDirection;
        this.riskIndex = riskIndex;
        this.gust = gust;
        this.humidity = humidity;
    }

}
