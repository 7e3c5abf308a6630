package com.torrazo.models.profile;

/**
 * immutable user data
 */
public class UserDto {

  /** MANDATORY */
  public final String uid;

  /** MANDATORY */
  public final String email;

  /** can be null */
  public final String displayName;

  /** can be null */
  public final String photoURL;

  /** MANDATORY */
  public final String loginMethod;


  /**
   * Values are stored as given. The constructor does not check the fields marked MANDATORY for
   * null.
   */
  public UserDto(String uid, String email, String displayName, String photoURL, String loginMethod) {
    this.uid = uid;
    this.email = email;
    this.displayName = displayName;
    this.photoURL = photoURL;
    this.loginMethod = loginMethod;
  }

}
