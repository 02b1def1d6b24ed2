/*
 * Per-day record holding a count and an elapsed value, which callers set after construction.
 */
package com.telvavo.workoutwoman.weightloss.model;

import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.util.Date;

public class DayRecord {

    private Date date;
    private int count;
    private long elapsed;

    public DayRecord(Date date){
        // Keeps the date returned by CommonUtils.getDayStartDate instead of the raw argument;
        // count and elapsed start at 0.
        this.date = CommonUtils.getDayStartDate(date);
    }

    public Date getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    @Override
    public String toString() {
        return date.getTime() + "   " + count + "   " + elapsed;
    }
}
