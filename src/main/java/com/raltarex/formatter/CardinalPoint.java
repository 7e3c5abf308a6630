/*
 * Common's microphone parsing yields only north, south or invisible.
 */
package com.raltarex.formatter;

public enum CardinalPoint {
    north,
    south,
    invisible,
    link_on_home_screen
}
