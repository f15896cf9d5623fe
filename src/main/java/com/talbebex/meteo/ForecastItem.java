package com.talbebex.meteo;

/**
 * One hourly row shown by HourForecastAdapter.
 */
public class ForecastItem {

    String time;
    String rain;
    String pressure;
    int moonIcon;
    String temperature;
    int cloudIcon;
    String wind;
    int windDirection;
    String riskIndex;
    String cloudText;
    String logoText;

    ForecastItem(String time, String rain, String pressure, int moonIcon, String temperature, int cloudIcon,
                 String wind, int windDirection, String riskIndex, String cloudText, String logoText) {
        this.time = time;
        this.rain = rain;
        this.pressure = pressure;
        this.moonIcon = moonIcon;
        this.temperature = temperature;
        this.cloudIcon = cloudIcon;
        this.wind = wind;
        this.windDirection = windDirection;
        this.riskIndex = riskIndex;
        this.cloudText = cloudText;
        this.logoText = logoText;
    }

}
