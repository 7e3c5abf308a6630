/*
 * Pairs a group id with a video index for one viewed video.
 */
package com.raltarex.blogvideos;

public class GroupIdVideoIndex {
    public String groupId;
    public long videoIndex;

    @Override
    public String toString() {
        return "'" + groupId + "' " + videoIndex;
    }
}
