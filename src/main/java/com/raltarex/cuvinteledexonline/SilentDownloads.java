/*
 * Packs the caller's arguments into a SilentDTO and starts a DownloadIfNeededNewWordOfThe_Silent
 * task with it through execute, so callers never build the transfer object themselves.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;

public class SilentDownloads {

    public static void DownloadIfNeededNewWordOfThe_(Context context, int isWotDNotWotM, DbWordOfThe_Base dbWordOfThe_base, boolean shouldDownloadImages, String linkForStaticDownload) {
        // dh is left null on this path.
        SilentDTO silentDTO = new SilentDTO();

        silentDTO.context = context;
        silentDTO.isWotDNotWotM = isWotDNotWotM;
        silentDTO.dbWordOfThe_base = dbWordOfThe_base;
        silentDTO.shouldDownloadImages = shouldDownloadImages;
        silentDTO.linkForStaticDownload = linkForStaticDownload;

        // Download the new word if needed
        new DownloadIfNeededNewWordOfThe_Silent().execute(silentDTO);
    }
}
