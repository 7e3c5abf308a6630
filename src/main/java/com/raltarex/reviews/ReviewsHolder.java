/*
 * Immutable row data for the reviews list. The full constructor builds review rows, and the
 * two-argument constructor builds description and header rows, which carry only a content type and
 * a title.
 */
package com.raltarex.reviews;

import androidx.annotation.NonNull;

import com.raltarex.reviews.ContentType.Content;

public class ReviewsHolder {

    /**
     * Selects which section Reviews.setViewValueForHolder fills for this row.
     */
    public final Content contentType;
    public final String title;
    public final String description;
    public final String username;
    public final int rating;
    public final String imageUrl;
    public final String hashedImageName;

    public ReviewsHolder(Content contentType, String title, String description, String username, int rating, String imageUrl, String hashedImageName) {
        this.contentType = contentType;
        this.title = title;
        this.description = description;
        this.username = username;
        this.rating = rating;
        this.imageUrl = imageUrl;
        this.hashedImageName = hashedImageName;
    }

    public ReviewsHolder(Content contentType, String title) {
        this.contentType = contentType;
        this.title = title;
        this.description = null;
        this.username = null;
        // -1 marks a row with no rating; Reviews reads rating only for Review rows.
        this.rating = -1;
        this.imageUrl = null;
        this.hashedImageName = null;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out description, username and rating.
        return "contentType:" + contentType + " title:" + title + " imageUrl:" + imageUrl + " hashedImageName:" + hashedImageName;
    }
}
