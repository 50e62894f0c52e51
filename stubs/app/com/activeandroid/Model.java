/*
 * Stand-in for ActiveAndroid's Model (no release of ActiveAndroid is served by a registry): a row
 * of the table named by the subclass's @Table, with its @Column fields as columns.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;
import com.activeandroid.util.Log;

import java.util.List;
import java.util.Objects;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row when it has no Id yet, else updates it. A failed insert (a constraint) is
     * logged and leaves the Id at -1.
     */
    public final void save() {
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (mId == null) {
            mId = db.insert(info.getTableName(), null, info.values(this));
            if (mId == -1) {
                Log.e("Failed to insert into " + info.getTableName());
            } else {
                info.cache(this);
            }
        } else {
            db.update(info.getTableName(), info.values(this), "Id=?", new String[] {mId.toString()});
        }
    }

    /**
     * Deletes the row; SQLite's foreign keys cascade to the rows that point at it.
     */
    public final void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.get(getClass());
        ActiveAndroid.getDatabase().delete(info.getTableName(), "Id=?", new String[] {mId.toString()});
        info.uncache(mId);
    }

    /**
     * Deletes the row of type with this Id, if there is one.
     */
    public static void delete(Class<? extends Model> type, long id) {
        Model model = load(type, id);
        if (model != null) {
            model.delete();
        }
    }

    /**
     * The row with this Id (the object already loaded for it, if any), or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> T load(Class<T> type, long id) {
        T model = (T) TableInfo.get(type).cached(id);
        return model != null ? model : new Select().from(type).where("Id=?", id).executeSingle();
    }

    /**
     * The rows of type whose foreignKey column points at this row, in Id order.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type)
                .where(TableInfo.get(type).getTableName() + "." + foreignKey + "=?", getId())
                .execute();
    }

    /**
     * Saved rows are equal when they have the same Id in the same table.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (mId == null || !(obj instanceof Model)) {
            return false;
        }
        Model other = (Model) obj;
        return mId.equals(other.mId)
                && TableInfo.get(getClass()).getTableName().equals(TableInfo.get(other.getClass()).getTableName());
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : Objects.hash(TableInfo.get(getClass()).getTableName(), mId);
    }
}
