/*
 * Stand-in for ActiveAndroid's Select query (no release of ActiveAndroid is served by a
 * registry): new Select().from(C) starts a SELECT * on C's table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
