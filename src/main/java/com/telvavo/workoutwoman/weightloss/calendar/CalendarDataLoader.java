/*
 * Runs training-history queries for the calendar screen off the main thread and hands each result
 * back on the main thread through a listener. One process-wide instance owns a single
 * HandlerThread, so queries run one at a time in the order they were posted. Each public load
 * method pairs a post to the worker with a post to the main looper that calls the listener.
 */
package com.telvavo.workoutwoman.weightloss.calendar;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.model.Task;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;

import java.util.Date;
import java.util.List;

// Work is posted to a background thread; results are delivered on the main thread.
public class CalendarDataLoader {
    private TrainingDbManager dataSource = TrainingDbManager.getInstance();
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Handler mainHandler;

    private static CalendarDataLoader instance = null;

    /**
     * Lazily created with double-checked locking; the first call also starts the worker thread.
     */
    public static CalendarDataLoader getInstance() {
        if (instance == null) {
            synchronized (CalendarDataLoader.class) {
                if (instance == null) {
                    instance = new CalendarDataLoader();
                }
            }
        }
        return instance;
    }

    private CalendarDataLoader() {
        // The thread is started before its looper is read, since getLooper needs a started thread
        // to return a looper.
        workerThread = new HandlerThread(getClass().getName());
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void loadRecordsByDate(final Date date, final OnRecordsLoadedListener listener) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The query runs on the worker thread; the list reaches the listener as returned.
                final List<Task> records = dataSource.getTrainingRecords(date);
                deliverRecords(records, listener);
            }
        });
    }

    private void deliverRecords(final List<Task> records, final OnRecordsLoadedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordsLoaded(records);
            }
        });
    }

    public void loadWorkoutName(final String id, final OnWorkoutNameListener listener) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing runs on the worker here beyond the re-post, so getTitleById in
                // deliverWorkoutName runs on the main thread, still after any earlier-posted
                // queries.
                deliverWorkoutName(id, listener);
            }
        });
    }

    private void deliverWorkoutName(final String id, final OnWorkoutNameListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNameLoaded(TrainingRepository.getInstance().getTitleById(id));
            }
        });
    }

    public void loadDates(final OnDatesLoadedListener listener) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<Date> dates = dataSource.getTrainingDates();
                deliverDates(dates, listener);

            }
        });
    }

    private void deliverDates(final List<Date> dates, final OnDatesLoadedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDatesLoaded(dates);
            }
        });
    }

    public interface OnRecordsLoadedListener {
        void onRecordsLoaded(List<Task> tasks);
    }

    public interface OnWorkoutNameListener {
        void onNameLoaded(String name);
    }
    public interface OnDatesLoadedListener {
        void onDatesLoaded(List<Date> dates);
    }
}
