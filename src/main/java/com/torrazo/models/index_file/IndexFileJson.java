/*
 * Short keys of the index file map; IndexFile reads only the user, score and blogVideos entries.
 */
package com.torrazo.models.index_file;

public class IndexFileJson {
    public static final String user = "u";
    public static final String score = "s";
    public static final String wordlist = "w";
    public static final String history = "h";
    public static final String blogVideos = "bv";
}
