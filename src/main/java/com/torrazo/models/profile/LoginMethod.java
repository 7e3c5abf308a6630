/*
 * String values for a profile's login method; migration in ProfileDatabase stores android.
 */
package com.torrazo.models.profile;

public class LoginMethod {
    public static final String android = "android";
    public static final String huawei = "huawei";
    public static final String ios = "ios";
}
