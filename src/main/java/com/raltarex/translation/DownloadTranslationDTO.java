/*
 * Public fields grouping a context, text to translate and translation callback.
 */
package com.raltarex.translation;

import android.content.Context;

public class DownloadTranslationDTO {
    public Context context;
    public String textToTranslate;
    public IUpdateUiWithDefinitionTranslation iUpdateUiWithDefinitionTranslation;
}
