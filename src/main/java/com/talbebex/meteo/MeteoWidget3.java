/*
 * Empty subclass of MeteoWidget; all of its behaviour is inherited.
 */
package com.talbebex.meteo;

public class MeteoWidget3 extends MeteoWidget {
}
