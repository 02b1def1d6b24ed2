/*
 * Shows a month calendar of training history and, below it, the training records of the picked
 * day. Setup builds the views, adds the calendar decorators, lists today's records and then asks
 * CalendarDataLoader for all training dates to mark. Selecting a day moves the selected-day
 * decorator and reloads the list; changing month either hides the list or reloads the
 * still-selected day. selectedDay is the shared state: each load callback checks it, and the
 * visible month, before touching the views, so late results for an older choice are dropped.
 * Tapping a record opens a workout screen when the repository knows its name.
 */
package com.telvavo.workoutwoman.weightloss.calendar;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.BaseActivity;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.calendar.CalendarDataLoader.OnDatesLoadedListener;
import com.telvavo.workoutwoman.weightloss.calendar.CalendarDataLoader.OnRecordsLoadedListener;
import com.telvavo.workoutwoman.weightloss.calendar.TrainingRecordAdapter.OnRecordClickListener;
import com.telvavo.workoutwoman.weightloss.calendar.decorator.MarkedDaysDecorator;
import com.telvavo.workoutwoman.weightloss.calendar.decorator.PastDateDecorator;
import com.telvavo.workoutwoman.weightloss.calendar.decorator.SelectedDayDecorator;
import com.telvavo.workoutwoman.weightloss.calendar.decorator.SelectorDecorator;
import com.telvavo.workoutwoman.weightloss.calendar.decorator.TodayDecorator;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.model.Task;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.format.DateFormatTitleFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarActivity extends BaseActivity implements View.OnClickListener, OnRecordClickListener,
        OnDateSelectedListener, OnMonthChangedListener {

    private MaterialCalendarView calendarView;
    private LinearLayout noDataLayout;
    private ImageView noDataImage;
    private TextView noDataText;
    private RecyclerView recordList;
    private TrainingRecordAdapter adapter;
    /**
     * The day whose records were last requested; set only by showRecordsForDay and compared by
     * reference in the load callback.
     */
    private CalendarDay selectedDay;
    /**
     * Kept so onDateSelected can move the highlight; the other decorators are not held.
     */
    private SelectedDayDecorator selectedDecorator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        applyStatusBarStyle();
        // applyStatusBarStyle must run first: initCalendar uses calendarView and, through
        // showRecordsForDay, the list and empty-state views it looks up.
        initCalendar();
        loadDateMarkers();
    }

    private void applyStatusBarStyle() {
        findViewById(R.id.back).setOnClickListener(this);
        calendarView = (MaterialCalendarView) findViewById(R.id.calendarview);
        Locale locale = CommonUtils.getLocale(this);
        // Japanese titles put the year before the month
        calendarView.setTitleFormatter(new DateFormatTitleFormatter(new SimpleDateFormat(
                TextUtils.equals(locale.getLanguage(), "ja") ? "yyyy   LLLL" : "LLLL yyyy", locale)));

        noDataLayout = (LinearLayout) findViewById(R.id.layout_no_data);
        noDataImage = (ImageView) findViewById(R.id.pic_no_data);
        noDataText = (TextView) findViewById(R.id.text_no_data);
        recordList = (RecyclerView) findViewById(R.id.layout_training_data_list);
        recordList.setLayoutManager(new LinearLayoutManager(this));

        adapter = new TrainingRecordAdapter();
        adapter.setOnRecordClickListener(this);
        recordList.setAdapter(adapter);

    }

    private void initCalendar() {
        Calendar cal = Calendar.getInstance();
        // Today is selected and its records requested before the listeners are set, so this first
        // selection does not go through onDateSelected; it also makes selectedDay non-null before
        // onMonthChanged can run.
        calendarView.setSelectedDate(cal.getTime());
        showRecordsForDay(CalendarDay.from(cal.getTime()));
        selectedDecorator = new SelectedDayDecorator(this);
        calendarView.addDecorators(
                new PastDateDecorator(this),
                new TodayDecorator(this),
                new SelectorDecorator(this),
                selectedDecorator);
        calendarView.setSelectionMode(1);
        calendarView.setOnDateChangedListener(this);
        calendarView.setOnMonthChangedListener(this);
        calendarView.setArrowColor(getResources().getColor(R.color.color_calendar_arrow));
    }

    private void loadDateMarkers() {
        CalendarDataLoader.getInstance().loadDates(new OnDatesLoadedListener() {
            @Override
            public void onDatesLoaded(List<Date> dateList) {
                List<CalendarDay> markers = new ArrayList<>();
                for (Date date : dateList) {
                    // Any date for which CommonUtils.isSameDay returns true is left unmarked; the
                    // remaining dates are collected as markers.
                    if (!CommonUtils.isSameDay(date.getTime())) {
                        CalendarDay day = new CalendarDay(date);
                        markers.add(day);
                    }
                }
                // The marker decorator joins the four added in initCalendar; its point size comes
                // from the calendar_point_size dimension.
                calendarView.addDecorator(new MarkedDaysDecorator(
                        0xFFFF0000,
                        (int) getResources().getDimension(R.dimen.calendar_point_size),
                        markers));
            }
        });
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // The highlight moves before the list reloads; invalidateDecorators makes the widget
        // redraw so the old highlight is cleared.
        selectedDecorator.setSelectedDate(date.getDate());
        widget.invalidateDecorators();
        showRecordsForDay(date);
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // Records stay listed only while the month of the selected day is shown
        if (null == selectedDay || selectedDay.getYear() != date.getYear() || selectedDay.getMonth() != date.getMonth()) {
            // Example: with March 10 selected, paging to April shows the not-selected message with
            // the image kept INVISIBLE, so it still takes space; paging back to March reloads
            // March 10.
            noDataLayout.setVisibility(View.VISIBLE);
            noDataImage.setVisibility(View.INVISIBLE);
            noDataText.setText(getString(R.string.calendar_value_not_selected));
            recordList.setVisibility(View.GONE);
        } else {
            showRecordsForDay(selectedDay);
        }
    }

    private void showRecordsForDay(final CalendarDay date) {
        // Set before the load starts, so any result still pending for the former day fails the
        // reference check in the callback.
        selectedDay = date;
        // Future days skip the database and show the future message with the image removed; today
        // is not after today, so it is loaded.
        if (date.isAfter(CalendarDay.today())) {
            recordList.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            noDataImage.setVisibility(View.GONE);
            noDataText.setText(getString(R.string.calendar_value_future_no_data));
        } else {
            // Results come back on the main thread; a result for a day that is no longer selected,
            // or whose month is no longer shown, is dropped.
            CalendarDataLoader.getInstance().loadRecordsByDate(date.getDate(), new OnRecordsLoadedListener() {
                @Override
                public void onRecordsLoaded(List<Task> tasks) {
                    // Reference, not value, comparison: a new tap gives a new CalendarDay, so
                    // picking day 3 then day 5 quickly drops day 3's late result. onMonthChanged
                    // passes the same object back, so its reload still matches.
                    if (date != selectedDay) {
                        return;
                    }
                    // Guards against the user paging to another month while the query ran.
                    CalendarDay shown = calendarView.getCurrentDate();
                    if (shown.getYear() != date.getYear() || shown.getMonth() != date.getMonth()) {
                        return;
                    }
                    if (tasks.size() > 0) {
                        noDataLayout.setVisibility(View.GONE);
                        recordList.setVisibility(View.VISIBLE);
                        adapter.setRecords(tasks);
                    } else {
                        // A past day with no records shows the message with its image and hides
                        // the list.
                        noDataLayout.setVisibility(View.VISIBLE);
                        noDataImage.setVisibility(View.VISIBLE);
                        noDataText.setText(getString(R.string.calendar_value_past_no_data));
                        recordList.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRecordClick(View view, Task task) {
        openRecordDetail(task);
    }

    private void openRecordDetail(Task task) {
        // Nothing opens for a null name or for a name the repository has neither as a training
        // plan nor as a routine.
        String name = task.getName();
        if (null != name) {
            if (TrainingRepository.getInstance().hasTrainingPlan(name)
                    || TrainingRepository.getInstance().hasRoutine(name)) {
                ActivityLauncher.startActivitySafely(this,
                        CommonUtils.createWorkoutIntent(this, name));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
