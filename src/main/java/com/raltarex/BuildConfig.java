package com.raltarex;

/**
 * Build configuration.
 */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
