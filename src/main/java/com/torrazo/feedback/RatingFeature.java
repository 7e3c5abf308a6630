/*
 * Which app feature the feedback concerns, sent as its name.
 */
package com.torrazo.feedback;

public enum RatingFeature {
    search,
    paradigm
}
