/*
 * Mood of the feedback, sent to the server as the constant's name.
 */
package com.torrazo.feedback;

public enum Sentiment {
    positive,
    negative,
    unknown
}
