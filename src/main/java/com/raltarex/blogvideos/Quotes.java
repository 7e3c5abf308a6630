/*
 * A holder for a list of Quote objects, created empty.
 */
package com.raltarex.blogvideos;

import java.util.ArrayList;

public class Quotes {
    public ArrayList<Quote> quotes;

    public Quotes() {
        quotes = new ArrayList<>();
    }
}
