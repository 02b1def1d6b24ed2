/*
 * Maps each notification name to a copy-on-write list of observers. Adding runs under the object's
 * lock, while send holds the lock only to look up the list. An observer added twice is called
 * twice.
 */
package com.tormerio.commons.notification;

import com.tormerio.commons.utils.DataBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observers by notification name; send calls them on the sending thread, in the order they were
 * added.
 */
public class Notifier {

    private final Map<String, List<NotificationObserver>> observers = new HashMap<>();

    public synchronized void addObserver(String name, NotificationObserver observer) {
        List<NotificationObserver> list = observers.get(name);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            observers.put(name, list);
        }
        list.add(observer);
    }

    public void send(String name, DataBundle bundle) {
        List<NotificationObserver> list;
        synchronized (this) {
            list = observers.get(name);
        }
        if (list == null) {
            return;
        }
        // The list is walked outside the lock, so an observer that adds observers during a send
        // causes no error. When no bundle is given, each observer gets its own empty one.
        for (NotificationObserver observer : list) {
            observer.onReceive(name, bundle != null ? bundle : new DataBundle());
        }
    }
}
