/*
 * Maps translation language numbers 1 to 3 to a preference key string resource and a translate
 * icon view id, and maps those view ids back to their numbers.
 */
package com.raltarex.renderdefinition;

import androidx.core.util.Pair;

import com.raltarex.library.R;

public class TranslationButtonsHelpers {

    /**
     * Language 2 yields the pair (translation_language2_key, ivListItemDefinitionTranslate2), and
     * any number other than 1, 2 or 3 throws a RuntimeException.
     */
    public static Pair<Integer, Integer> getPreferenceKeyAndWidgetIdForTranslationLanguage(int languageNumber) {
        int preferenceKey;
        int resourceId;
        switch (languageNumber) {
            case 1:
                preferenceKey = R.string.translation_language1_key;
                resourceId = R.id.ivListItemDefinitionTranslate1;
                break;
            case 2:
                preferenceKey = R.string.translation_language2_key;
                resourceId = R.id.ivListItemDefinitionTranslate2;
                break;
            case 3:
                preferenceKey = R.string.translation_language3_key;
                resourceId = R.id.ivListItemDefinitionTranslate3;
                break;

            default:
                throw new RuntimeException("preferenceKey not expected: -1");
        }
        return new Pair<>(preferenceKey, resourceId);
    }

    /**
     * Inverse of the view id half of the method above: ivListItemDefinitionTranslate3 gives 3, and
     * any other id throws.
     */
    public static int getLanguageIndexByViewId(int viewId) {
        if (viewId == R.id.ivListItemDefinitionTranslate1) return 1;
        else if (viewId == R.id.ivListItemDefinitionTranslate2) return 2;
        else if (viewId == R.id.ivListItemDefinitionTranslate3) return 3;
        else
            throw new RuntimeException("viewId not expected: " + viewId);
    }
}
