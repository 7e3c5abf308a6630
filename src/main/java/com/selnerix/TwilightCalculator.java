package com.selnerix;

/**
 * Sunrise and sunset for a place and moment, by the sunrise equation (accurate to a few minutes).
 * After calculateTwilight, mState is DAY between sunrise and sunset and NIGHT otherwise. In polar
 * day or night both times are -1.
 */
public class TwilightCalculator {

    public static final int DAY = 0;
    public static final int NIGHT = 1;

    private static final double DAY_MILLIS = 24 * 60 * 60 * 1000;
    /** Julian date of 1970-01-01 00:00 UTC. */
    private static final double JULIAN_UNIX_EPOCH = 2440587.5;
    /** Julian date of 2000-01-01 12:00 UTC. */
    private static final double J2000 = 2451545.0;
    /** The sun's centre is this far below the horizon at sunrise: refraction and its radius. */
    private static final double SUNRISE_ALTITUDE = Math.toRadians(-0.833);
    private static final double EARTH_OBLIQUITY = Math.toRadians(23.44);

    public int mState;
    public long mSunrise;
    public long mSunset;

    /**
     * Uses the solar day whose noon is nearest to timeMillis. Longitude is positive east.
     */
    public void calculateTwilight(long timeMillis, double latitude, double longitude) {
        double days = timeMillis / DAY_MILLIS + JULIAN_UNIX_EPOCH - J2000;
        double solarNoonEstimate = Math.round(days - 0.0009 + longitude / 360) + 0.0009 - longitude / 360;

        double meanAnomaly = Math.toRadians((357.5291 + 0.98560028 * solarNoonEstimate) % 360);
        double center = Math.toRadians(1.9148 * Math.sin(meanAnomaly) + 0.0200 * Math.sin(2 * meanAnomaly) + 0.0003 * Math.sin(3 * meanAnomaly));
        double eclipticLongitude = meanAnomaly + center + Math.toRadians(180 + 102.9372);
        double solarNoon = solarNoonEstimate + 0.0053 * Math.sin(meanAnomaly) - 0.0069 * Math.sin(2 * eclipticLongitude);

        double declination = Math.asin(Math.sin(eclipticLongitude) * Math.sin(EARTH_OBLIQUITY));
        double lat = Math.toRadians(latitude);
        double cosHourAngle = (Math.sin(SUNRISE_ALTITUDE) - Math.sin(lat) * Math.sin(declination)) / (Math.cos(lat) * Math.cos(declination));

        if (cosHourAngle >= 1 || cosHourAngle <= -1) {
            mState = cosHourAngle >= 1 ? NIGHT : DAY;
            mSunrise = -1;
            mSunset = -1;
            return;
        }
        double halfDay = Math.acos(cosHourAngle) / (2 * Math.PI);
        mSunrise = Math.round((solarNoon - halfDay + J2000 - JULIAN_UNIX_EPOCH) * DAY_MILLIS);
        mSunset = Math.round((solarNoon + halfDay + J2000 - JULIAN_UNIX_EPOCH) * DAY_MILLIS);
        mState = mSunrise < timeMillis && timeMillis < mSunset ? DAY : NIGHT;
    }
}
