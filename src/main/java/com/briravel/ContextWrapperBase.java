/*
 * Builds a context whose resources resolve against a chosen locale. changeLanguage copies the
 * caller's current configuration and sets the locale on the copy. It then derives a new context
 * from the copy through createConfigurationContext and wraps that context. Only the copy is
 * edited, so the caller's own Resources stay unchanged.
 */
package com.briravel;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class ContextWrapperBase extends ContextWrapper {
    public ContextWrapperBase(Context base) {
        super(base);
    }

    public static ContextWrapper changeLanguage(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration configuration = new Configuration(res.getConfiguration());
        Context newContext = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            // This also replaces the process-wide default locale list, not just the locale list of
            // the new context.
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            newContext = context.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(locale);
            newContext = context.createConfigurationContext(configuration);
        }
        return new ContextWrapper(newContext);
    }
}
