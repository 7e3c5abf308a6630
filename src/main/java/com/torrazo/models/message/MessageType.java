/*
 * Integer codes for message kinds; MessageDto returns its type as a Long, so compare by value.
 */
package com.torrazo.models.message;

abstract class MessageType {
    public static final int chatMessage = 1;
    public static final int statsAfterStopQuadrant = 2;
    public static final int statsDailyProgress = 3;

    public static final int singleLineImageUrl = 4;
}
