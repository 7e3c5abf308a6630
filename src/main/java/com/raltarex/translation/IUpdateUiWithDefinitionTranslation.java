/*
 * Callback that receives a translation with the list position and animator passed to the task.
 */
package com.raltarex.translation;

import android.animation.ObjectAnimator;

public interface IUpdateUiWithDefinitionTranslation {
    void updateDefinitionWithTranslation(int position, ObjectAnimator objectAnimator, String definitionText, String translation);
}
