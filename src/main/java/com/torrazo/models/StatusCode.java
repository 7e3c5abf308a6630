/*
 * Lists integer result codes, grouped by area, plus a small holder that pairs a code with an error
 * message. The negative codes and 0 sit next to OK, and the codes from 1000 upward come in
 * separate numeric bands.
 */
package com.torrazo.models;

public class StatusCode {

  /**
   * Package-private and final, so they are set only by the constructor.
   */
  final int    statusCode;
  final String errorMessage;

  /**
   * Package-private, so only classes in this package can create instances.
   */
  StatusCode(int statusCode, String errorMessage) {
    this.statusCode  = statusCode;
    this.errorMessage = errorMessage;
  }

  public static final int OK                   = 0;
  public static final int NO_NETWORK           = -100;
  public static final int UNEXPECTED_ERROR    = -2000;
  public static final int NO_USER_SIGNED_IN = -3000;

  // These are raised by client
  public static final int DO_NOT_KNOW_HOW_TO_HANDLE_JSON_RESPONSE = -500;

  /**
   * Codes are grouped in bands of the same thousand. For example, items use 20000–20040, follow
   * uses 70020–70030, and AEOL uses 10000–10020.
   */
  public static final int OLD_VERSION             = 1000;
  public static final int USER_AGENT_IS_NULL      = 1010;
  public static final int USER_AGENT_IS_INCORRECT = 1020;

  public static final int JSON_COULD_NOT_DECODE = 3000;

  // Items
  public static final int ITEM_ID_INVALID        = 20000;
  public static final int ITEM_ID_CHAPTER_NOT_FOUND = 20010;
  public static final int ITEM_ID_LESSON_NOT_FOUND  = 20020;
  public static final int ITEM_ID_NO_PRICE       = 20030;
  public static final int ITEM_ID_INVALID_PRICE     = 20040;

  // Follow
  public static final int FOLLOW_ALREADY_CONNECTED  = 70020;
  public static final int FOLLOW_START_FOLLOW_SUCCESSFUL = 70030;

  // AEOL
  public static final int AEOL_ZERO = 10000;
  public static final int AEOL_NOT_ENOUGH            = 10010;
  public static final int AEOL_COURSE_ITEM_ALREADY_OWNED = 10020;

  public static final int PURCHASE_ALREADY_TAKEN              = 30000;

}
