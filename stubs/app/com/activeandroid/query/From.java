/*
 * Stand-in for ActiveAndroid's From clause (no release of ActiveAndroid is served by a registry):
 * the table part of a Select or Delete, with an optional where clause and order.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private String[] args = new String[0];
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    /**
     * The arguments are bound as strings: a Model as its id, a Boolean as 1 or 0.
     */
    public From where(String clause, Object... args) {
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Model) {
                arg = ((Model) arg).getId();
            } else if (arg instanceof Boolean) {
                arg = (Boolean) arg ? 1 : 0;
            }
            this.args[i] = arg == null ? null : arg.toString();
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * A Select gives an ArrayList of the matching rows, in Id order unless orderBy was given.
     * A Delete deletes the matching rows and gives null.
     */
    public <T extends Model> List<T> execute() {
        if (delete) {
            String sql = "DELETE FROM " + TableInfo.get(type).getTableName()
                    + (where == null ? "" : " WHERE " + where);
            ActiveAndroid.getDatabase().execSQL(sql, args);
            return null;
        }
        return query("");
    }

    /**
     * The first matching row, or null when none matches.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = query(" LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T extends Model> List<T> query(String limit) {
        TableInfo info = TableInfo.get(type);
        String sql = "SELECT * FROM " + info.getTableName()
                + (where == null ? "" : " WHERE " + where)
                + " ORDER BY " + (orderBy == null ? "Id" : orderBy) + limit;
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args)) {
            return info.rows(cursor);
        }
    }
}
