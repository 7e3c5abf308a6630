/*
 * Content provider whose behavior comes entirely from LocalFileContentProviderBase, adding
 * nothing.
 */
package com.raltarex;

import com.selnerix.LocalFileContentProviderBase;

public final class LocalFileContentProvider extends LocalFileContentProviderBase{
}
