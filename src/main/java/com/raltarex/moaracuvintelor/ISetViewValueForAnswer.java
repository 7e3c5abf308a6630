/*
 * Callback that writes one AnswerHolder's values into one row view.
 */
package com.raltarex.moaracuvintelor;

import android.view.View;

public interface ISetViewValueForAnswer {
    void setViewValueForAnswer(View view, AnswerHolder word);
}
