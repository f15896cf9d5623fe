/*
 * Subclasses MeteoWidget without adding or overriding any member.
 */
package com.talbebex.meteo;

public class MeteoWidget1 extends MeteoWidget {

}
