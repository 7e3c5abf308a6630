/*
 * One list section: either a titled set of parsed videos or a single quote.
 */
package com.raltarex.blogvideos;

import java.util.ArrayList;

public class Group {
    public Quote quote;

    public String id;
    public int index;
    public String title;
    public String thumbnail;
    public ArrayList<Video> videos;

    public Group() {
        videos = new ArrayList<>();
    }
}
