/*
 * Callback that receives the DefinitionsDownload whose request or parsing failed, so its error can
 * be read.
 */
package com.raltarex.definitions_download;

public interface OnDefinitionsDownloadFailed {
	void onDefinitionsDownloadFailed(DefinitionsDownload definitionsDownload);
}
