/*
 * Five distinct public int constants, 222 to 226, one for each named category.
 */
package com.raltarex;

public class NotificationId {
	public static final int BLOG = 224;
  public static final int CHAT = 223;
  public static final int FCM_COMMUNITY = 225;
  public static final int FCM_UNKNOWN = 226;
 	public static final int WOTD = 222;
}
