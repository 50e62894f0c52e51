/*
 * Part of the stand-in for ActiveAndroid (no release of ActiveAndroid is served by a registry):
 * the table of one Model class, read from its annotations, and the identity cache of its rows.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<>();

    private final Class<? extends Model> type;
    private final String tableName;
    /** The annotated fields of the class and its superclasses. */
    private final List<Field> fields = new ArrayList<>();
    /** Rows already loaded, by Id, so that one row is always one object. */
    private final Map<Long, Model> cache = new HashMap<>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        this.type = type;
        this.tableName = table.name();
        for (Class<?> c = type; c != Model.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    sqlType(field.getType());
                    fields.add(field);
                }
            }
        }
    }

    public static TableInfo get(Class<? extends Model> type) {
        return TABLES.computeIfAbsent(type, t -> new TableInfo(type));
    }

    public String getTableName() {
        return tableName;
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
            if (Model.class.isAssignableFrom(field.getType())) {
                @SuppressWarnings("unchecked")
                Class<? extends Model> target = (Class<? extends Model>) field.getType();
                // ON UPDATE is always NO ACTION and the NOT NULL and UNIQUE conflict actions are
                // always FAIL in this stub, while ActiveAndroid's @Column lets each of them be
                // chosen.
                sql.append(" REFERENCES ").append(get(target).getTableName()).append("(Id) ON DELETE ")
                        .append(column.onDelete().name().replace('_', ' ')).append(" ON UPDATE NO ACTION");
            }
            if (column.notNull()) {
                sql.append(" NOT NULL ON CONFLICT FAIL");
            }
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT FAIL");
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        } else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        } else if (t == String.class) {
            return "TEXT";
        }
        // Other field types, such as byte, short, char, byte[] and enums, throw in this stub,
        // while ActiveAndroid maps them to columns too.
        throw new IllegalArgumentException("no column type for " + t.getName());
    }

    /** The column values of a row to insert or update; booleans as 1/0, models as their Id. */
    ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value instanceof Model) {
                    value = ((Model) value).getId();
                }
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else {
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Turns the cursor's rows into objects: a row already loaded refills the cached object,
     * Model-typed columns are loaded at once (through the cache).
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> ArrayList<T> rows(Cursor cursor) {
        ArrayList<T> rows = new ArrayList<>(cursor.getCount());
        int idIndex = cursor.getColumnIndexOrThrow("Id");
        int[] indexes = new int[fields.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = cursor.getColumnIndexOrThrow(fields.get(i).getAnnotation(Column.class).name());
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                Model model = cached(id);
                if (model == null) {
                    model = type.getDeclaredConstructor().newInstance();
                    model.setId(id);
                    cache(model);
                }
                for (int i = 0; i < indexes.length; i++) {
                    Field field = fields.get(i);
                    field.set(model, read(cursor, indexes[i], field.getType()));
                }
                rows.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Object read(Cursor cursor, int index, Class<?> t) {
        boolean isNull = cursor.isNull(index);
        if (t == int.class || t == Integer.class) {
            return isNull ? (t == int.class ? 0 : null) : cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return isNull ? (t == long.class ? 0L : null) : cursor.getLong(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return isNull ? (t == boolean.class ? false : null) : cursor.getInt(index) != 0;
        } else if (t == double.class || t == Double.class) {
            return isNull ? (t == double.class ? 0d : null) : cursor.getDouble(index);
        } else if (t == float.class || t == Float.class) {
            return isNull ? (t == float.class ? 0f : null) : cursor.getFloat(index);
        } else if (t == String.class) {
            return isNull ? null : cursor.getString(index);
        }
        return isNull ? null : Model.load((Class<? extends Model>) t, cursor.getLong(index));
    }

    Model cached(long id) {
        synchronized (cache) {
            return cache.get(id);
        }
    }

    void cache(Model model) {
        synchronized (cache) {
            cache.put(model.getId(), model);
        }
    }

    void uncache(long id) {
        synchronized (cache) {
            cache.remove(id);
        }
    }

    static void clearCaches() {
        for (TableInfo info : TABLES.values()) {
            synchronized (info.cache) {
                info.cache.clear();
            }
        }
    }
}
