/*
 * Declares an empty public class with no fields or methods.
 */
package com.raltarex.services;

public class AppIndexingService {
}
