package com.talbebex.meteo;

/**
 * One day row shown by DayForecastAdapter.
 */
public class DayForecast {

    String day;
    String temperature;
    String logoText;
    int moonIcon;
    String rain;
    int cloudIcon;
    String cloudText;
    String visibility;

    DayForecast(String day, String temperature, String logoText, int moonIcon, String rain, int cloudIcon,
                String cloudText, String visibility) {
        this.day = day;
        this.temperature = temperature;
        this.logoText = logoText;
        this.moonIcon = moonIcon;
        this.rain = rain;
        this.cloudIcon = cloudIcon;
        this.cloudText = cloudText;
        this.visibility = visibility;
    }

}
