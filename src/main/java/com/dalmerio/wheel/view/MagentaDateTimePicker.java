/*
 * Three-wheel picker for a day within the next 60 days, an hour, and a minute in steps of 5, built
 * on DateHelper. initView inflates the layout and gives every wheel an adapter and one shared
 * change listener, then shows the current time. Any wheel change runs checkDate, which reads the
 * selection back through getDate and moves all wheels to now if it lies in the past. setDate also
 * updates each adapter's highlighted label so the text colours follow the selection.
 */
package com.dalmerio.wheel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dalmerio.wheel.MagentaTimePicker;
import com.dalmerio.wheel.adapter.ArrayWheelTextAdapter;
import com.dalmerio.wheel.util.DateHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.R;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class MagentaDateTimePicker extends FrameLayout implements MagentaTimePicker {

    private static final int ROWS = 3;
    private WheelView hours;
    private WheelView mins;
    private WheelView day;
    private ArrayWheelTextAdapter dayAdapter;
    private ArrayWheelTextAdapter hourAdapter;
    private ArrayWheelTextAdapter minAdapter;
    private DateHelper dateHelper;

    public MagentaDateTimePicker(Context context) {
        super(context);
        initView(context);
    }


    public MagentaDateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {

        Locale locale = context.getResources().getConfiguration().locale;
        // 60 days starting today, minute interval 5.
        dateHelper = new DateHelper(locale, 60, 5);

        View view = LayoutInflater.from(context).inflate(R.layout.date_picker, null);
        addView(view);

        hours = (WheelView) view.findViewById(R.id.hour);
        hours.setVisibleItems(ROWS);
        hourAdapter = new ArrayWheelTextAdapter(context, R.layout.hour_minute, R.id.hour_minute_text_view, dateHelper.getHours());
        hours.setViewAdapter(hourAdapter);
        OnWheelChangedListener checkDateListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                checkDate();
            }
        };
        hours.addChangingListener(checkDateListener);

        mins = (WheelView) view.findViewById(R.id.mins);
        mins.setVisibleItems(ROWS);
        minAdapter = new ArrayWheelTextAdapter(context, R.layout.hour_minute, R.id.hour_minute_text_view, dateHelper.getFormattedMinutes());
        mins.setViewAdapter(minAdapter);
        // Only the minute wheel wraps around; hours and days stop at their ends.
        mins.setCyclic(true);
        mins.addChangingListener(checkDateListener);

        day = (WheelView) view.findViewById(R.id.day);
        dayAdapter = new ArrayWheelTextAdapter(context, R.layout.day, R.id.day_text_view, dateHelper.getFormattedDays());
        day.setViewAdapter(dayAdapter);
        day.setVisibleItems(ROWS);
        // Today's label is highlighted first; setDate below replaces it with the selected day.
        dayAdapter.setItemToHighlight(dateHelper.getFormattedDays()[0]);
        day.addChangingListener(checkDateListener);

        setDate(new Date(), false);
    }

    public void checkDate() {
        Date date = getDate();
        Date now = new Date();
        // A past selection snaps forward to the current time, with animation.
        if (date.before(now)) {
            setDate(now, true);
        }
    }

    @Override
    public Date getDate() {
        return dateHelper.getDateFromComponents(day.getCurrentItem(), hours.getCurrentItem(), mins.getCurrentItem());
    }

    @Override
    public void setDate(Date date, boolean animation) {
        // Hour and minute are read from a US-locale calendar, while the day index uses
        // DateHelper's locale. The hour index equals HOUR_OF_DAY because the hour labels run 0 to
        // 23.
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(date);
        // Minutes 56 to 59 round up past the last slot, to the next hour's 0, so the hour (and at
        // midnight the day) moves on with them.
        if (dateHelper.getIndexForMinute(calendar.get(Calendar.MINUTE)) == dateHelper.getFormattedMinutes().length) {
            calendar.add(Calendar.MINUTE, 60 - calendar.get(Calendar.MINUTE));
            date = calendar.getTime();
        }
        int currentIndex = dateHelper.getIndexForDay(date);
        // A day the wheel lacks, before today or past its 60 days, shows now instead.
        if (currentIndex < 0) {
            setDate(new Date(), animation);
            return;
        }
        // The day goes first: each wheel change runs checkDate, which must see the new day, or a
        // later day at an hour earlier than now's would snap to now.
        day.setCurrentItem(currentIndex, animation);
        dayAdapter.setItemToHighlight(dateHelper.getFormattedDays()[currentIndex]);
        hours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY), animation);
        hourAdapter.setItemToHighlight("" + calendar.get(Calendar.HOUR_OF_DAY));
        // The minute wheel index and its highlight both round up, e.g. 12:12 selects and
        // highlights "15".
        mins.setCurrentItem(dateHelper.getIndexForMinute(calendar.get(Calendar.MINUTE)), animation);
        minAdapter.setItemToHighlight(dateHelper.round(calendar.get(Calendar.MINUTE)));
    }
}
