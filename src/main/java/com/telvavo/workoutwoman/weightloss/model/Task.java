/*
 * Immutable record of a named task holding its type, creation and end times, count, status and
 * done flag; toString prints them on one line.
 */
package com.telvavo.workoutwoman.weightloss.model;

public class Task {

    private String name;
    private int type;
    private long createdAt;
    private long endTime;
    private int  count;
    private int  status = 0;
    private boolean done = false;

    public Task(String name, int type, long createdAt, long endTime, int count, int status, boolean done) {
        this.name = name;
        this.type = type;
        this.endTime = endTime;
        this.count = count;
        this.createdAt = createdAt;
        this.status = status;
        this.done = done;
    }

    public Task(String name, int type) {
        // The short form stamps creation with the current wall-clock millis, sets end time, count
        // and status to 0, and sets done to false.
        this(name, type, System.currentTimeMillis(), 0, 0, 0, false);
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getCount() {
        return count;
    }

    public int getStatus() {
        return status;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public String toString() {
        // The field order here differs from the constructor: end time and count are printed before
        // createdAt.
        return name + "   " + type + "   " + endTime + "   " + count + "   " + createdAt + "   " + status + "   " + done;
    }
}
