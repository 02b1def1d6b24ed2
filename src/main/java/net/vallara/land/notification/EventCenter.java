package net.vallara.land.notification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.land.utils.EventParams;

/**
 * In-process event bus: a notification reaches every observer added for its name, on the
 * sending thread, before sendNotification returns.
 */
public class EventCenter {
    private static final Map<String, List<EventObserver>> observers = new ConcurrentHashMap<>();

    public static void addObserver(String event, EventObserver observer) {
        List<EventObserver> list = observers.get(event);
        if (list == null) {
            observers.putIfAbsent(event, new CopyOnWriteArrayList<EventObserver>());
            list = observers.get(event);
        }
        list.add(observer);
    }

    /**
     * Removes the observer from every event it was added for.
     */
    public static void removeObserver(EventObserver observer) {
        for (List<EventObserver> list : observers.values()) {
            list.remove(observer);
        }
    }

    public static void sendNotification(String event) {
        sendNotification(event, null);
    }

    public static void sendNotification(String event, EventParams params) {
        List<EventObserver> list = observers.get(event);
        if (list == null) {
            return;
        }
        for (EventObserver observer : list) {
            observer.onReceive(event, params);
        }
    }
}
