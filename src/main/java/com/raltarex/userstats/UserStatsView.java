/*
 * Enum with two constants, self and other, and no fields or behaviour.
 */
package com.raltarex.userstats;

public enum UserStatsView {
    self,
    other,
}
