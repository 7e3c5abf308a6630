/*
 * JSON key names read from the geolocation reply when ProfileDatabase fills a profile's location
 * fields. The last three keys are looked up inside the nested object stored under curContainer,
 * not at the top level.
 */
package com.torrazo.models.profile;

public class LocationServiceJson {
    public static final String continentCode = "continent_code";
    public static final String continentName = "continent_name";
    public static final String countryName = "country_name";
    public static final String countryCode2 = "country_code2";
    public static final String countryCode3 = "country_code3";
    public static final String city = "city";
    public static final String ip = "ip";
    public static final String stateOrProvince = "state_prov";
    public static final String district = "district";

    public static final String isEU = "is_eu";
    public static final String languages = "languages";
    public static final String flag = "country_flag";

    public static final String curContainer = "currency";
    public static final String curCode = "code";
    public static final String curName = "name";
    public static final String curSymbol = "symbol";
}
