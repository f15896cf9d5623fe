/*
 * Subclasses MeteoWidget with no members of its own.
 */
package com.talbebex.meteo;

public class MeteoWidget4 extends MeteoWidget {
}
