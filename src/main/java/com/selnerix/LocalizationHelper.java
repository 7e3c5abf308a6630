package com.selnerix;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the process default locale and the resources of the held context between Romanian
 * and English.
 */
public class LocalizationHelper {

    private static final Locale RO = new Locale("ro");

    private final Context context;

    public LocalizationHelper(Context context) {
        this.context = context;
    }

    public void setLocaleRO() {
        setLocale(RO);
    }

    public void setLocaleEN() {
        setLocale(Locale.ENGLISH);
    }

    /**
     * Only "English" selects English; any other value, null included, gives Romanian.
     */
    public void setLocaleFromPreference(String prefLanguage) {
        if ("English".equals(prefLanguage))
            setLocaleEN();
        else
            setLocaleRO();
    }

    /**
     * Whether the device (not the app, which may have been switched already) is set to Romanian.
     */
    public boolean isCurrentLocaleRo() {
        return RO.getLanguage().equals(Resources.getSystem().getConfiguration().locale.getLanguage());
    }

    private void setLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
