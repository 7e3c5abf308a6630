/*
 * Action taking a Context, run by ButtonAnimation when its click animation starts or ends.
 */
package com.raltarex.animation;

import android.content.Context;

public interface IRun
{
    void run(Context context);
}
