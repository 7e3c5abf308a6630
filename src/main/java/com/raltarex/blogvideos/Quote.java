/*
 * Text and author of one quote, each empty when absent from the JSON.
 */
package com.raltarex.blogvideos;

public class Quote {
    public String text;
    public String author;
}
