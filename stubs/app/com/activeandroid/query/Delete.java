/*
 * Stand-in for ActiveAndroid's Delete query (no release of ActiveAndroid is served by a
 * registry): new Delete().from(C).where(...).execute() deletes rows of C's table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
