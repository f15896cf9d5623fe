/*
 * Pairs one label string with its value for a SimpleTextAdapter row.
 */
package com.talbebex.meteo;

public class LabelValue {

    String label;
    String value;

    LabelValue(String label, String value) {
        this.label = label;
        this.value = value;
    }

}
