/*
 * Mutable bundle of the arguments a silent word download needs. SilentDownloads fills every field
 * except dh.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;

import com.raltarex.DefinitionHolder;

public class SilentDTO {
    public Context context;
    public int isWotDNotWotM;
    public DefinitionHolder dh;
    public String linkForStaticDownload;
    public DbWordOfThe_Base dbWordOfThe_base;
    public boolean shouldDownloadImages;
}
