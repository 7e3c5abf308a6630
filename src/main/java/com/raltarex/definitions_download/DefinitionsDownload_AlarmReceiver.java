/*
 * Declares an empty class in the definitions download package, with no members.
 */
package com.raltarex.definitions_download;

public class DefinitionsDownload_AlarmReceiver {
}
