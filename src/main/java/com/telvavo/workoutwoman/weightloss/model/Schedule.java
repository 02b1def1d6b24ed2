/*
 * Named schedule entry with a start time, an end time and a priority; the times and priority can
 * be changed after creation.
 */
package com.telvavo.workoutwoman.weightloss.model;

public class Schedule {

    private String name;
    private long start = 0;
    private long end   = 0;
    /**
     * These defaults are overwritten in every case, because all three constructors end in the
     * four-argument one.
     */
    private int  priority    = -1;

    public Schedule(String name, long start, long end, int priority) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.priority = priority;
    }

    /**
     * The name-only form chains to the two-argument constructor, giving priority -1 with start and
     * end of 0.
     */
    public Schedule(String name) {
        this(name, -1);
    }

    public Schedule(String name, int priority) {
        this(name, 0, 0, priority);
    }

    public String getName() {
        return name;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getStart() {
        return start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getEnd(){
        return end;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
