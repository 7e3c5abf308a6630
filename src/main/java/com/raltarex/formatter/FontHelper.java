/*
 * Maps font family preference names either to Android typefaces or to strings for web content.
 * Both switches list the same names, so a new font must be added to each; unknown names fall back
 * to serif in both.
 */
package com.raltarex.formatter;

import android.content.Context;
import android.graphics.Typeface;

public class FontHelper {
    /**
     * Loads the same asset as the "Open Sans" case, creating a new Typeface from assets on every
     * call.
     */
    public static Typeface getOpenSans(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
    }

    /**
     * Three names map to built-in typefaces and eight to bundled asset files; anything else,
     * including an empty string, gives Typeface.SERIF, while a null name makes the switch throw
     * NullPointerException.
     */
    public static Typeface stringToTypeface(Context context, String fontFamilyName) {
        // names must match the font family preference values
        Typeface fontFamilyTypeface;
        switch (fontFamilyName) {
            case "Default":
                fontFamilyTypeface = Typeface.DEFAULT;
                break;
            case "Sans Serif":
                fontFamilyTypeface = Typeface.SANS_SERIF;
                break;
            case "Monospace":
                fontFamilyTypeface = Typeface.MONOSPACE;
                break;
            case "Linux Libertine":
                fontFamilyTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/LinLibertine_R.ttf");
                break;
            case "Honey":
                fontFamilyTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/honey_script.ttf");
                break;
            case "Lato":
                fontFamilyTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
                break;
            case "Roboto":
                fontFamilyTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                break;
            case "Open Sans":
                fontFamilyTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
                break;
            case "Ubuntu":
                fontFamilyTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-Regular.ttf");
                break;
            case "Poppins":
                fontFamilyTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Poppins-Regular.ttf");
                break;
            case "Catamaran":
                fontFamilyTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Catamaran-Regular.ttf");
                break;

            default:
                fontFamilyTypeface = Typeface.SERIF;
        }
        return fontFamilyTypeface;
    }

    /**
     * Reads the font name from the shared formatter and returns either a generic family keyword or
     * an asset-relative font path. Unlike stringToTypeface, "Default" maps to sans-serif here.
     */
    public static String getTypefacePathForWeb(Context context) {
        String path;
        String fontFamilyName = Common.getFormatter(context).getPreferences().getFontFamilyName();
        // names must match the font family preference values
        switch (fontFamilyName) {
            case "Default":
            case "Sans Serif":
                path = "sans-serif";
                break;
            case "Monospace":
                path = "monospace";
                break;
            case "Linux Libertine":
                path = "fonts/LinLibertine_R.ttf";
                break;
            case "Honey":
                path = "fonts/honey_script.ttf";
                break;
            case "Lato":
                path = "fonts/Lato-Regular.ttf";
                break;
            case "Roboto":
                path = "fonts/Roboto-Regular.ttf";
                break;
            case "Open Sans":
                path = "fonts/OpenSans-Regular.ttf";
                break;
            case "Ubuntu":
                path = "fonts/Ubuntu-Regular.ttf";
                break;
            case "Poppins":
                path = "fonts/Poppins-Regular.ttf";
                break;
            case "Catamaran":
                path = "fonts/Catamaran-Regular.ttf";
                break;

            default:
                path = "serif";
        }
        return path;
    }
}
