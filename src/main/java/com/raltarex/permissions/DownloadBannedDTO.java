/*
 * Passes DownloadBannedSetFlagTask one flag: whether a lookup that finds no ban should clear the
 * stored ban.
 */
package com.raltarex.permissions;

public class DownloadBannedDTO {
    boolean resetFlagIntention;
}
