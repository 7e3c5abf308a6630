/*
 * One parsed video; link and thumbnail get base URLs prefixed unless they contain "tp:".
 */
package com.raltarex.blogvideos;

public class Video {
    public String id;
    public String link;
    public long index;
    public String title;
    public String length;
    public String thumbnail;
    public String description;
}
