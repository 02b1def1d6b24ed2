/*
 * Checks EventCenter without Robolectric. An observer added for an event receives the name and
 * params of a sendNotification, and after removeObserver the same send no longer reaches it.
 * received collects "event:flag" strings so that both facts fit in one assertion.
 */
package net.vallara.land.notification;

import net.vallara.land.utils.EventParams;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class EventCenterTest {

    @Test
    public void eventReachesObserverWithItsParamsUntilRemoved() {
        final List<String> received = new ArrayList<>();
        EventObserver observer = new EventObserver() {
            @Override
            public void onReceive(String event, EventParams params) {
                // The default is false, so a recorded true shows that the sent params reached the
                // observer.
                received.add(event + ":" + params.getBoolean("hs.IS_SUCCESS", false));
            }
        };
        EventCenter.addObserver("to_workout_detail", observer);
        EventParams params = new EventParams();
        params.putBoolean("hs.IS_SUCCESS", true);

        EventCenter.sendNotification("to_workout_detail", params);
        // removeObserver takes only the observer, with no event name.
        EventCenter.removeObserver(observer);
        EventCenter.sendNotification("to_workout_detail", params);

        // One entry proves the second send was not delivered; checking without running any looper
        // also shows that delivery happens within sendNotification.
        assertEquals(Collections.singletonList("to_workout_detail:true"), received);
    }
}
