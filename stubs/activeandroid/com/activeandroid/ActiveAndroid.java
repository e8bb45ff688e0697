// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;

import java.util.List;

/** Holds the one open database of the app. */
public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        // A second call closes the open database and starts over here, unlike ActiveAndroid, which
        // leaves an already initialized library as it is.
        if (helper != null) {
            helper.close();
        }
        Model.CACHE.clear();
        final List<Class<? extends Model>> models = configuration.modelClasses;
        helper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null, configuration.databaseVersion) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            // No migration runs on a version change here, unlike ActiveAndroid, which runs the SQL
            // scripts in assets/migrations up to the new version.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                // Runs after onCreate/onUpgrade on every open; missing tables and indexes are added.
                for (Class<? extends Model> model : models) {
                    for (String sql : Model.createStatements(model)) {
                        db.execSQL(sql);
                    }
                }
            }
        };
        helper.getWritableDatabase();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid not initialized");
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

    public static void execSQL(String sql) {
        getDatabase().execSQL(sql);
    }

    /** Runs a query binding each arg by its type (see bindValue). */
    public static Cursor rawQuery(String sql, final Object[] args) {
        return getDatabase().rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; i < args.length; i++) {
                bindValue(query, i + 1, args[i]);
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    private static void bindValue(SQLiteProgram program, int index, Object value) {
        Object v = Model.toSqlValue(value);
        if (v == null) {
            program.bindNull(index);
        } else if (v instanceof Long) {
            program.bindLong(index, (Long) v);
        } else if (v instanceof Double) {
            program.bindDouble(index, (Double) v);
        } else {
            program.bindString(index, v.toString());
        }
    }
}
