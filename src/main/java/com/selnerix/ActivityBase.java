package com.selnerix;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that gives its subclasses string resources through Res.
 */
public class ActivityBase extends Activity {

    protected ResourcesHelper Res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Res = new ResourcesHelper(this);
    }
}
