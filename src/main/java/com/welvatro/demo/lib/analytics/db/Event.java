/*
 * Holds one row of the event table as read back by EventStore. Equality and hashing use seqId
 * alone, so two objects for the same row match even when their other fields differ.
 */
package com.welvatro.demo.lib.analytics.db;

import java.util.Objects;

public class Event {
    public long seqId;
    public String type;
    public String payload;
    /**
     * Package-private: eventsToDeliverNow sets deliveryTime but leaves boundSid at its default 0.
     */
    long deliveryTime;
    long boundSid;

    @Override
    public String toString() {
        return "Event{" +
                "seqId=" + seqId +
                ", type='" + type + '\'' +
                ", payload='" + payload + '\'' +
                ", deliveryTime=" + deliveryTime +
                ", boundSid=" + boundSid +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Event event = (Event) o;
        return seqId == event.seqId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(seqId);
    }
}
