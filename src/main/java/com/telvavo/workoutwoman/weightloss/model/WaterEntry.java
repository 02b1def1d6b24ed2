/*
 * One water intake entry made of an id, a timestamp and an amount in millilitres. Its display
 * amount follows the unit type from WaterPrefs.
 */
package com.telvavo.workoutwoman.weightloss.model;

import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.water.WaterPrefs;

public class WaterEntry{
    private int id = -1;
    private long timestamp;
    private int amount;

    public WaterEntry(int id, long timestamp, int amount) {
        this.id = id;
        this.timestamp = timestamp;
        this.amount = amount;
    }

    public WaterEntry(long timestamp, int amount) {
        // Without an explicit id, the id comes from Object's hashCode, so it depends on the
        // instance rather than on the timestamp or amount.
        this.id = hashCode();
        this.timestamp = timestamp;
        this.amount = amount;
    }

    public int getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getAmount() {
        return amount;
    }

    public int getDisplayAmount(){
        // For unit type 0, the millilitre amount goes through WaterPrefs.mlToOz and Math.round.
        // Any other type returns the amount unchanged.
        if(WaterPrefs.getUnitType() == 0) {
            float displayAmount = WaterPrefs.mlToOz(amount);
            return Math.round(displayAmount);
        }
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return id + "   " + CommonUtils.formatDate(timestamp, "HH:mm:ss") + "   " + amount;
    }
}
