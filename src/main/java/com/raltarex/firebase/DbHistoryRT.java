/*
 * Declares an empty public class with no declared members.
 */
package com.raltarex.firebase;

public class DbHistoryRT {
}
