/*
 * Declares an empty class in this package; it holds no fields or methods.
 */
package com.raltarex.definitions_download;

public class DefinitionsDownload_AlarmService {
}
