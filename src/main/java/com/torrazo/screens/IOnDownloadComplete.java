/*
 * Callback that LeaderboardDatabase posts on the main thread after each download attempt, failed
 * ones included.
 */
package com.torrazo.screens;

public interface IOnDownloadComplete {
    public void onDownloadComplete();
}
