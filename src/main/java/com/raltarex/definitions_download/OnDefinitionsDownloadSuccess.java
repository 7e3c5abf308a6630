/*
 * Callback that receives the finished DefinitionsDownload, whose parsed definitions can then be
 * read.
 */
package com.raltarex.definitions_download;

public interface OnDefinitionsDownloadSuccess {
	void onDefinitionsDownloadSuccess(DefinitionsDownload definitionsDownload);
}
