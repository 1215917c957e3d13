/* Stand-in for ActiveAndroid's ActiveAndroid: holds the app's model database (opened on first use) and its transactions. */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";

    private static Context context;
    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    /** A new application (e.g. each test's) gets its own database: the previous one is closed and forgotten. */
    public static synchronized void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (helper != null) {
            helper.close();
            helper = null;
        }
        TableInfo.clear();
    }

    /**
     * Opens the database the first time it is asked for. Tables are not made here: each model's
     * table is created when its class is first used (TableInfo.get).
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            if (context == null) {
                throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
            }
            helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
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
}
