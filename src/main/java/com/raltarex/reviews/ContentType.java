/*
 * Declares the three row kinds that the reviews list renders.
 */
package com.raltarex.reviews;

public class ContentType {
    enum Content {Description, Header, Review}
}
