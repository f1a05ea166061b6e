package com.welvatro.demo.lib.analytics.db;

import android.provider.BaseColumns;

/**
 * Defines raw event store schema.
 */
final class AnalyticEventContract {
    private AnalyticEventContract() {
    }

    /* Inner class that defines the table contents */
    static class EventStoreEntry implements BaseColumns {
        static final String TABLE_NAME = "event";
        static final String COLUMN_NAME_TYPE = "type";
        static final String COLUMN_NAME_PAYLOAD = "payload";
        static final String COLUMN_NAME_DELIVER_TIME = "deliver_time";
        /**
         * A bound_sid of 0 marks an unbound event; only unbound rows are read or removed by the
         * delivery queries.
         */
        static final String COLUMN_NAME_BOUND_SID = "bound_sid";
    }
}
