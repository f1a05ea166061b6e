/*
 * Persists analytics events in a SQLite table and hands them back for delivery. Each row has a
 * delivery time and a bound SID, where a bound SID of 0 marks the event unbound. Only unbound rows
 * are seen by nextScheduledDeliveryTime, eventsToDeliverNow and remove(long), and clearBoundEvents
 * releases the rows tied to a SID by resetting it to 0. The read and delete steps fit together:
 * nextScheduledDeliveryTime gives the earliest due time, eventsToDeliverNow reads the rows already
 * due, and either remove overload deletes them afterwards.
 */
package com.welvatro.demo.lib.analytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welvatro.util.Log;
import com.welvatro.util.TimeSync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * APIs for save/retrieve/delete events in the storage.
 */
public class EventStore {
    private static final String LOG_ID = "EventStore";
    /**
     * Lazily created shared instance. The Context from the first getInstance call builds the
     * helper, and later calls ignore their argument.
     */
    private static EventStore instance;
    private final EventStoreDbHelper dbHelper;

    private EventStore(Context context) {
        Log.d(LOG_ID, "EventStore()");
        dbHelper = new EventStoreDbHelper(context);
    }

    public static EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context);
        }
        return instance;
    }

    /**
     * Inserts one row. boundSid 0 makes the event visible to the delivery queries at once, while
     * any other value hides it until clearBoundEvents is called with that SID.
     */
    public void scheduleEventAt(String eventType,
                                JSONObject payload,
                                long deliverTimeMs,
                                long boundSid) {
        // A null payload throws NullPointerException here, before anything is written.
        String payloadStr = payload.toString();
        Log.d(LOG_ID, "scheduleEventAt(" + eventType + "," + payloadStr + ","
                + deliverTimeMs + "," + boundSid + ")");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_TYPE, eventType);
        values.put(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_PAYLOAD, payloadStr);
        values.put(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_DELIVER_TIME, deliverTimeMs);
        values.put(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_BOUND_SID, boundSid);
        // SQLiteDatabase.insert returns -1 on failure rather than throwing, so a failed insert
        // appears only as seqId = -1 in this log line.
        long newRowId = db.insert(AnalyticEventContract.EventStoreEntry.TABLE_NAME, null, values);
        Log.d(LOG_ID, "scheduleEventAt(): seqId = " + newRowId);
    }

    public void clearBoundEvents(long boundSid) {
        Log.d(LOG_ID, "clearBoundEvents(" + boundSid + ")");
        // 0 is the unbound marker, so setting rows with bound_sid 0 to 0 would change nothing; the
        // guard skips the database work.
        if (boundSid == 0) {
            Log.d(LOG_ID, "clearBoundEvents(): Shouldn't be calling with boundSid 0");
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues v = new ContentValues();
        // Resetting the SID to 0 releases the events. For example, after clearBoundEvents(42),
        // rows scheduled with SID 42 become due once their deliver_time has passed.
        v.put(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_BOUND_SID, 0);
        int rows = db.update(AnalyticEventContract.EventStoreEntry.TABLE_NAME, v, AnalyticEventContract.EventStoreEntry.COLUMN_NAME_BOUND_SID + " = ?", new String[]{boundSid + ""});
        Log.d(LOG_ID, "clearBoundEvents() updated " + rows + " rows");
    }

    /**
     * @return the earliest delivery time of unbound events in millis since epoch, or 0.
     */
    public long nextScheduledDeliveryTime() {
        Log.d(LOG_ID, "nextScheduledDeliveryTime()");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // MIN looks only at unbound rows, so an event bound to a SID never sets the next wake-up
        // time.
        String query = "SELECT MIN(" + AnalyticEventContract.EventStoreEntry.COLUMN_NAME_DELIVER_TIME + ")" +
                " FROM " + AnalyticEventContract.EventStoreEntry.TABLE_NAME +
                " WHERE " + AnalyticEventContract.EventStoreEntry.COLUMN_NAME_BOUND_SID + " = " + 0;
        Cursor c = db.rawQuery(query, null);
        long min = 0;
        // An aggregate query yields a single row, read from column 0; with no unbound rows, MIN
        // over them is NULL.
        if (c.getCount() > 0) {
            c.moveToFirst();
            min = c.getLong(0);
        }
        c.close();
        Log.d(LOG_ID, "nextScheduledDeliveryTime(): returning " + min);
        return min;
    }

    public List<Event> eventsToDeliverNow() {
        Log.d(LOG_ID, "eventsToDeliverNow()");
        List<Event> eventsToDeliver = new ArrayList<>();
        // Now comes from TimeSync.currentTimeMillis, and deliver_time values are compared against
        // it in millis since epoch.
        long millsSinceEpoch = TimeSync.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Strictly earlier than now: with now = 2000, rows at 1000 and 1999 qualify, but a row at
        // 2000 waits for a later call. The ascending sort returns the oldest events first.
        String selection = AnalyticEventContract.EventStoreEntry.COLUMN_NAME_DELIVER_TIME + " < ? AND " + AnalyticEventContract.EventStoreEntry.COLUMN_NAME_BOUND_SID + " = " + 0;
        String[] selectionArgs = {Long.toString(millsSinceEpoch)};
        String[] projections = {
                AnalyticEventContract.EventStoreEntry._ID,
                AnalyticEventContract.EventStoreEntry.COLUMN_NAME_TYPE,
                AnalyticEventContract.EventStoreEntry.COLUMN_NAME_PAYLOAD,
                AnalyticEventContract.EventStoreEntry.COLUMN_NAME_DELIVER_TIME
        };
        String sortOrder =
                AnalyticEventContract.EventStoreEntry.COLUMN_NAME_DELIVER_TIME + " ASC";
        Cursor c = db.query(
                AnalyticEventContract.EventStoreEntry.TABLE_NAME,
                projections,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
        // bound_sid is not projected; every row returned here has 0 there anyway because of the
        // selection.
        while (c.moveToNext()) {
            Event e = new Event();
            e.seqId = c.getLong(c.getColumnIndex(AnalyticEventContract.EventStoreEntry._ID));
            e.type = c.getString(c.getColumnIndex(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_TYPE));
            e.payload = c.getString(c.getColumnIndex(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_PAYLOAD));
            e.deliveryTime = c.getLong(c.getColumnIndex(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_DELIVER_TIME));
            eventsToDeliver.add(e);
            Log.d(LOG_ID, "eventsToDeliverNow(): " + e.toString());
        }
        c.close();
        return eventsToDeliver;
    }

    /**
     * Deletes unbound rows at or before the cutoff, using <= unlike the strict < in
     * eventsToDeliverNow. With unbound rows at 1000, 1500 and 1600, remove(1500) deletes the first
     * two, and bound rows at any time stay.
     */
    public void remove(long deliveryTime) {
        Log.d(LOG_ID, "remove(" + deliveryTime + ")");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = AnalyticEventContract.EventStoreEntry.COLUMN_NAME_DELIVER_TIME + " <= ? AND " + AnalyticEventContract.EventStoreEntry.COLUMN_NAME_BOUND_SID + " = " + 0;
        String[] selectionArgs = {Long.toString(deliveryTime)};
        int remove = db.delete(AnalyticEventContract.EventStoreEntry.TABLE_NAME, selection, selectionArgs);
        Log.d(LOG_ID, "remove(): Removed " + remove + " entries");
    }

    /**
     * Deletes by row id whatever the bound SID. The ids are joined into an IN list, so [3, 7, 9]
     * becomes _ID IN (3,7,9).
     */
    public void remove(List<Long> seqIds) {
        Log.d(LOG_ID, "remove(List<seqIds>)");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String seqIdList = TextUtils.join(",", seqIds);
        Log.d(LOG_ID, "removing " + seqIdList);
        String whereClause = AnalyticEventContract.EventStoreEntry._ID + " IN (" + seqIdList + ")";
        int remove = db.delete(AnalyticEventContract.EventStoreEntry.TABLE_NAME, whereClause, null);
        Log.d(LOG_ID, "remove(): Removed " + remove + " entries");
    }

    /**
     * Debug dump: logs every row, bound ones included, with no sort order, and changes nothing.
     */
    public void showRemainingEvents() {
        Log.d(LOG_ID, "showRemainingEvents()");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projections = {
                AnalyticEventContract.EventStoreEntry._ID,
                AnalyticEventContract.EventStoreEntry.COLUMN_NAME_TYPE,
                AnalyticEventContract.EventStoreEntry.COLUMN_NAME_PAYLOAD,
                AnalyticEventContract.EventStoreEntry.COLUMN_NAME_DELIVER_TIME,
                AnalyticEventContract.EventStoreEntry.COLUMN_NAME_BOUND_SID
        };
        Cursor c = db.query(
                AnalyticEventContract.EventStoreEntry.TABLE_NAME,
                projections,
                null,
                null,
                null,
                null,
                null
        );
        while (c.moveToNext()) {
            long seqId = c.getLong(c.getColumnIndex(AnalyticEventContract.EventStoreEntry._ID));
            String type = c.getString(c.getColumnIndex(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_TYPE));
            String payload = c.getString(c.getColumnIndex(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_PAYLOAD));
            long deliverTime = c.getLong(c.getColumnIndex(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_DELIVER_TIME));
            long boundSid = c.getLong(c.getColumnIndex(AnalyticEventContract.EventStoreEntry.COLUMN_NAME_BOUND_SID));
            Log.d(LOG_ID, "\t_ID = " + seqId + ""
                    + ",\tType = " + type
                    + ",\tPayload = " + payload
                    + ",\tDeliverTime = " + deliverTime
                    + ",\tBound SID = " + boundSid);
        }
        c.close();
    }
}
