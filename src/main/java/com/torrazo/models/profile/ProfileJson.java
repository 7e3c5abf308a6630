/*
 * Holds, as string constants, the key names used when profile data is written as JSON or as a map.
 * Each constant's value is the same as its name, and changing a value changes the key that
 * ProfileDto.toMap writes. ProfileDto.toMap takes most of its keys from this class, but
 * loginMethod, versionCode and createdDate are literal strings there instead.
 */
package com.torrazo.models.profile;

/**
 * json keys of the profile
 */
public class ProfileJson {
    public static final String fileContent = "fileContent";

    public static final String id = "id";
    public static final String email = "email";
    public static final String name = "name";
    public static final String photoUrl = "photoUrl";

    public static final String firebaseEmail = "firebaseEmail";
    public static final String firebaseName = "firebaseName";
    public static final String firebasePhotoUrl = "firebasePhotoUrl";

    public static final String gender = "gender";
    /** value for gender if female */
    public static final String genderFemaleValue = "genderFemaleValue";
    /** value for gender if male */
    public static final String genderMaleValue = "genderMaleValue";

    public static final String courseTrack = "courseTrack";

    public static final String ip = "ip";
    // from where the user is
    public static final String continentCode = "continentCode";
    public static final String continentName = "continentName";
    public static final String countryName = "countryName";
    public static final String countryCode2 = "countryCode2";
    public static final String countryCode3 = "countryCode3";
    public static final String stateOrProvince = "stateOrProvince";
    public static final String district = "district";
    public static final String city = "city";
    /**
     * In ProfileDto.toMap the value under this key is the text true or false.
     */
    public static final String isEU = "isEU";
    public static final String languages = "languages";
    public static final String flag = "flag";
    public static final String curCode = "curCode";
    public static final String curName = "curName";
    public static final String curSymbol = "curSymbol";
}
