/*
 * Callback the adapter fires three seconds after a video row is tapped.
 */
package com.raltarex.blogvideos;

public interface IWatchVideo {
    void onTap(Group group, Video video);
}
