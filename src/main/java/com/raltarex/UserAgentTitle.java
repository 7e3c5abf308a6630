/*
 * Holds one public fixed string constant, TITLE, for other code to share.
 */
package com.raltarex;

public class UserAgentTitle {
	public static final String TITLE = "Android_DEX";
}
