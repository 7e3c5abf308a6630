/*
 * Key names for the feature, sentiment and text fields of feedback JSON.
 */
package com.torrazo.feedback;

public class FeedbackJson {
    public static final String feature = "feature";
    public static final String sentiment = "sentiment";
    public static final String text = "text";
}
