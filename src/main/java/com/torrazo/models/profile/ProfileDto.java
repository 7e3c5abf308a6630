/*
 * Holds a user's profile as public mutable fields: account identity, sign-in data, location
 * details and client info. toMap flattens it into string pairs keyed mostly by ProfileJson
 * constants and leaves out null fields, while toString gives a short id, name and email line.
 */
package com.torrazo.models.profile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Don't forget to add new members in toMap().
 */
public class ProfileDto {

    public String id;
    public String email;
    public String name;
    public String photoUrl;
    public String loginMethod;

    public String firebaseEmail;
    public String firebaseName;
    public String firebasePhotoUrl;

    // from where the user is
        public String ip;
        public String continentCode;
        public String continentName;
        public String countryName;
        public String countryCode2;
        public String countryCode3;
        public String stateOrProvince;
        public String district;
        public String city;
        public Boolean isEU;
        public String languages;
        public String flag;
        public String curCode;
        public String curName;
        public String curSymbol;

    // client
    public int versionCode;
    public Date createdDate;



    /**
     * Skips null values, so the map holds only fields that are set and never maps a key to null.
     */
    private void add(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * null members will not be added
     */
    public Map<String, String> toMap() {
        // A HashMap, so iterating the result does not follow the field order below.
        Map<String, String> map = new HashMap<>();
        add(map, ProfileJson.id, id);
        add(map, ProfileJson.email, email);
        add(map, ProfileJson.name, name);
        add(map, ProfileJson.photoUrl, photoUrl);
        add(map, ProfileJson.firebaseEmail, firebaseEmail);
        add(map, ProfileJson.firebaseName, firebaseName);
        add(map, ProfileJson.firebasePhotoUrl, firebasePhotoUrl);
        // Uses a literal key because ProfileJson declares no loginMethod constant.
        add(map, "loginMethod", loginMethod);

            // from where the user is
        add(map, ProfileJson.ip, ip);
        add(map, ProfileJson.continentCode, continentCode);
        add(map, ProfileJson.continentName, continentName);
        add(map, ProfileJson.countryName, countryName);
        add(map, ProfileJson.countryCode2, countryCode2);
        add(map, ProfileJson.countryCode3, countryCode3);
        add(map, ProfileJson.stateOrProvince, stateOrProvince);
        add(map, ProfileJson.district, district);
        add(map, ProfileJson.city, city);
        // The Boolean is stored as the text true or false; a null isEU leaves the key out.
        add(map, ProfileJson.isEU, isEU == null ? null : String.valueOf(isEU));
        add(map, ProfileJson.languages, languages);
        add(map, ProfileJson.flag, flag);
        add(map, ProfileJson.curCode, curCode);
        add(map, ProfileJson.curName, curName);
        add(map, ProfileJson.curSymbol, curSymbol);

        // client
        add(map, "versionCode", String.valueOf(versionCode));
        // Stored as Date.toString text in the default time zone, not as epoch milliseconds.
        add(map, "createdDate", createdDate != null ? createdDate.toString() : null);

        return map;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, so an empty profile gives "null null null".
        return id + " " + name + " " + email;
    }
}
