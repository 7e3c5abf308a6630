/*
 * Month-kind view of the shared word table, where flag 0 makes the base class keep one row per
 * month.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;

public class DbWordOfTheMonth extends DbWordOfThe_Base {

    public DbWordOfTheMonth(Context context) {
        super(context);
    }

    @Override
    int is_wotd_not_wotm() {
        return 0;
    }
}
