/*
 * Carries the Context for the download and an optional Service to stop afterwards.
 */
package com.raltarex.mostsearched;

import android.app.Service;
import android.content.Context;

public class DownloadMostSearchedDTO {
    public Context context;
    public Service service;
}
