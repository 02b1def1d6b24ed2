/*
 * Immutable pairing of a date and an integer count, both fixed at construction, with no setters.
 */
package com.telvavo.workoutwoman.weightloss.model;

import java.util.Date;

public class DateCount {
    private Date date;
    private int count;

    public DateCount(Date date, int count) {
        this.date = date;
        this.count = count;
    }

    public Date getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }
}
