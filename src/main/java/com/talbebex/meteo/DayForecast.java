/*
 * Holds one day's forecast values as package-visible fields, six strings and two ints, all set
 * once by the constructor.
 */
package com.talbebex.meteo;

/**
 * One day row shown by DayForecastAdapter.
 */
public class DayForecast {

    String day;
    String temperature;
    String minTemperature;
    int skyIcon;
    String rain;
    int windIcon;
    String wind;
    String gust;

    /**
     * Copies each argument into the field of the same name without any check, so null strings pass
     * straight through.
     */
    DayForecast(String day, String temperature, String minTemperature, int skyIcon, String rain, int windIcon,
                String wind, String gust) {
        this.day = day;
        this.temperature = temperature;
        this.minTemperature = minTemperature;
        this.skyIcon = skyIcon;
        this.rain = rain;
        this.windIcon = windIcon;
        this.wind = wind;
        this.gust = gust;
    }

}
