/*
 * Stand-in for ActiveAndroid's entry point (no release of ActiveAndroid is served by a registry):
 * opens "Application.db" (or the AA_DB_NAME meta-data), version 1, with a table for every class
 * listed in the application's AA_MODELS meta-data, foreign keys on.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {
    private static Helper helper;

    private ActiveAndroid() {
    }

    /**
     * Opens the database; does nothing when it is already open.
     */
    public static synchronized void initialize(Context context) {
        if (helper != null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Bundle metaData = null;
        try {
            metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("No application info: " + e);
        }
        String name = metaData != null ? metaData.getString("AA_DB_NAME", "Application.db") : "Application.db";
        List<Class<? extends Model>> models = new ArrayList<>();
        String list = metaData != null ? metaData.getString("AA_MODELS") : null;
        // Without AA_MODELS this stub creates no tables, while ActiveAndroid then scans the app's
        // classes for Model subclasses itself.
        if (list == null) {
            Log.e("No AA_MODELS meta-data: no tables are created");
        } else {
            for (String className : list.split(",")) {
                if (className.trim().isEmpty()) {
                    continue;
                }
                try {
                    models.add(Class.forName(className.trim(), false, ActiveAndroid.class.getClassLoader())
                            .asSubclass(Model.class));
                } catch (ClassNotFoundException e) {
                    Log.e("Model class not found: " + className.trim());
                }
            }
        }
        helper = new Helper(app, name, models);
        helper.getWritableDatabase();
    }

    /**
     * Closes the database and forgets the loaded rows.
     */
    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        TableInfo.clearCaches();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize has not been called");
        }
        return helper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    private static final class Helper extends SQLiteOpenHelper {
        private final List<Class<? extends Model>> models;

        Helper(Context context, String name, List<Class<? extends Model>> models) {
            // The version is always 1 and onUpgrade is empty in this stub, unlike ActiveAndroid,
            // which takes the version from AA_DB_VERSION meta-data and runs migration scripts on
            // upgrade.
            super(context, name, null, 1);
            this.models = models;
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Class<? extends Model> model : models) {
                db.execSQL(TableInfo.get(model).createSql());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
