package com.welvatro.demo.lib.analytics.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Hold on to a reference of the DB.
 */
public class EventStoreDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "analytics.db";

    /**
     * AUTOINCREMENT keeps _id values from being reused after deletes, so a seqId never comes to
     * name a later event.
     */
    private static final String SQL_CREATE_EVENT_TABLE =
            "CREATE TABLE " + AnalyticEventContract.EventStoreEntry.TABLE_NAME + " (" +
                    AnalyticEventContract.EventStoreEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    AnalyticEventContract.EventStoreEntry.COLUMN_NAME_TYPE + " TEXT," +
                    AnalyticEventContract.EventStoreEntry.COLUMN_NAME_PAYLOAD + " TEXT," +
                    AnalyticEventContract.EventStoreEntry.COLUMN_NAME_DELIVER_TIME + " INTEGER," +
                    AnalyticEventContract.EventStoreEntry.COLUMN_NAME_BOUND_SID + " INTEGER)";

    private static final String SQL_DELETE_EVENT_TABLE =
            "DROP TABLE IF EXISTS " + AnalyticEventContract.EventStoreEntry.TABLE_NAME;

    public EventStoreDbHelper(Context context) {
        // Nothing is opened here; the file is created or upgraded on the first getReadableDatabase
        // or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is only called if there's no analytics DB yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_EVENT_TABLE);
    }

    /**
     * upgrade to a new incremental version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the data and start over
        db.execSQL(SQL_DELETE_EVENT_TABLE);
        // Any version change drops all stored events, delivered or not, and starts with an empty
        // table.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is treated like an upgrade and drops all events, instead of the default
        // SQLiteOpenHelper behaviour of throwing.
        onUpgrade(db, oldVersion, newVersion);
    }
}
