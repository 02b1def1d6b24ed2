package com.telvavo.workoutwoman.weightloss;

import com.telvavo.workoutwoman.weightloss.common.ActiveCounter;
import com.telvavo.workoutwoman.weightloss.database.DrinkingRecordDbManager;
import com.telvavo.workoutwoman.weightloss.database.ReminderDbManager;
import com.telvavo.workoutwoman.weightloss.database.TrainingDataStore;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.support.AlarmScheduler;
import com.telvavo.workoutwoman.weightloss.support.UserPresentDispatcher;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric gives each test a new device and application but keeps the app's static state;
 * the app keeps system services, databases and counters for its process, so each test starts them
 * afresh here as a new process would.
 */
public class FreshProcess {

    public static void reset() {
        ReflectionHelpers.setStaticField(AlarmScheduler.class, "alarmManager", null);
        ReflectionHelpers.setStaticField(DrinkingRecordDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ReminderDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UserPresentDispatcher.class, "instance", null);
        ReflectionHelpers.setStaticField(ActiveCounter.class, "counter", new AtomicInteger());
        ReflectionHelpers.setStaticField(TrainingDbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(FreshProcess.class.getClassLoader(),
                TrainingDataStore.class.getName() + "$InstanceHolder"), "instance", null);
    }
}
