/*
 * Checks the CommonUtils week and day boundary helpers against java.util.Calendar, using the
 * current time. The week is expected to start at a Sunday day start and end one millisecond before
 * the following Sunday, seven days later. The day test probes one millisecond either side of
 * today's start and of its end.
 */
package com.telvavo.workoutwoman.weightloss.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonUtilsTest {

    @Test
    public void weekRunsFromSundayStartToSaturdayEndAndHoldsNow() {
        Date start = CommonUtils.getWeekStart();
        Date end = CommonUtils.getWeekEnd();
        long now = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        assertEquals(Calendar.SUNDAY, calendar.get(Calendar.DAY_OF_WEEK));
        // The start must be a day start, that is, the millis that getDayStartMillis gives for
        // itself.
        assertEquals(CommonUtils.getDayStartMillis(start.getTime()), start.getTime());
        assertTrue(start.getTime() <= now && now <= end.getTime());

        // One millisecond after the end must fall on a Sunday, and going back 7 days must land
        // exactly on start, which pins end to start plus a week minus 1 ms.
        calendar.setTimeInMillis(end.getTime() + 1);
        assertEquals(Calendar.SUNDAY, calendar.get(Calendar.DAY_OF_WEEK));
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        assertEquals(start.getTime(), calendar.getTimeInMillis());
    }

    @Test
    public void midnightSeparatesYesterdayFromToday() {
        long todayStart = CommonUtils.getTodayStartMillis();

        assertTrue(CommonUtils.isYesterday(todayStart - 1));
        assertFalse(CommonUtils.isSameDay(todayStart - 1));
        assertTrue(CommonUtils.isSameDay(todayStart));
        assertFalse(CommonUtils.isYesterday(todayStart));
        assertTrue(CommonUtils.isSameDay(CommonUtils.getEndOfDayMillis(todayStart)));
        assertFalse(CommonUtils.isSameDay(CommonUtils.getEndOfDayMillis(todayStart) + 1));
    }
}
