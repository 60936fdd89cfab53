/*
 * Two-wheel month and year picker whose year range can be replaced. initView finds the wheels,
 * builds adapters through setYearRange (2000 to 2050 by default) and shows the current date.
 * setYearRange must run before setDate or getDate, since both use the helper and adapters it
 * creates. The private helper keeps locale month abbreviations and year strings and maps a year
 * string back to its index. It also turns a month index and a year index into a Date on the first
 * of that month.
 */
package com.dalmerio.wheel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dalmerio.wheel.MagentaTimePicker;
import com.dalmerio.wheel.adapter.ArrayWheelTextAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.R;
import kankan.wheel.widget.WheelView;

public class MagentaMonthYearPicker extends FrameLayout implements MagentaTimePicker {

    private static final int ROWS = 3;
    private WheelView month;
    private WheelView year;
    private ArrayWheelTextAdapter yearAdapter;
    private MyDateHelper myDateHelper;
    private ArrayWheelTextAdapter monthAdapter;

    public MagentaMonthYearPicker(Context context) {
        super(context);
        initView(context);
    }


    public MagentaMonthYearPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.month_year_picker, null);
        addView(view);

        month = (WheelView) view.findViewById(R.id.month);
        month.setVisibleItems(ROWS);
        // Months wrap from the last back to the first; years do not.
        month.setCyclic(true);

        year = (WheelView) view.findViewById(R.id.year);
        year.setVisibleItems(ROWS);

        setYearRange(2000, 2050);

        setDate(new Date(), false);
    }

    /**
     * Replaces the helper and both adapters but does not move the wheels, so setDate should follow
     * to realign them.
     */
    public void setYearRange(int fromYear, int toYear) {
        myDateHelper = new MyDateHelper(getContext().getResources().getConfiguration().locale, fromYear, toYear);
        monthAdapter = new ArrayWheelTextAdapter(getContext(), R.layout.day, R.id.day_text_view, myDateHelper.getMonths());
        month.setViewAdapter(monthAdapter);
        yearAdapter = new ArrayWheelTextAdapter(getContext(), R.layout.day, R.id.day_text_view, myDateHelper.getYears());
        year.setViewAdapter(yearAdapter);
    }

    @Override
    public void setDate(Date date, boolean animation) {
        Calendar calendar = Calendar.getInstance(getContext().getResources().getConfiguration().locale);
        calendar.setTime(date);

        // Calendar.MONTH is 0-based, matching the order of the month label array, so it serves
        // directly as the index.
        month.setCurrentItem(calendar.get(Calendar.MONTH), animation);
        monthAdapter.setItemToHighlight(myDateHelper.getMonths()[calendar.get(Calendar.MONTH)]);

        // The year string is found by binary search over the ascending year strings; for
        // four-digit years string order matches numeric order. A year outside the range gives a
        // negative index.
        year.setCurrentItem(myDateHelper.indexOf(Calendar.YEAR, String.valueOf(calendar.get(Calendar.YEAR))), animation);
        yearAdapter.setItemToHighlight(String.valueOf(calendar.get(Calendar.YEAR)));
    }

    @Override
    public Date getDate() {
        return myDateHelper.parseDate(month.getCurrentItem(), year.getCurrentItem());
    }

    private static class MyDateHelper {

        private final String[] months = new String[12];
        private final String[] years;
        private final Calendar calendar;

        public MyDateHelper(Locale locale, int fromYear, int toYear) {
            calendar = Calendar.getInstance(locale);
            // Starts from January 1970 only to step through the twelve months for their short
            // names.
            calendar.set(1970, 0, 1);
            DateFormat format = new SimpleDateFormat("MMM", locale);

            for (int i = 0; i < 12; i++) {
                months[i] = format.format(calendar.getTime());
                calendar.add(Calendar.MONTH, 1);
            }

            // Inclusive range: 2000 to 2050 gives 51 entries.
            years = new String[toYear - fromYear + 1];
            for (int i = 0; i < years.length; i++) {
                years[i] = String.valueOf(fromYear + i);
            }
        }

        public String[] getMonths() {
            return months;
        }

        public String[] getYears() {
            return years;
        }

        public int indexOf(int calendarField, String value) {
            switch (calendarField) {
                case Calendar.MONTH:
                    return Arrays.binarySearch(months, value);
                case Calendar.YEAR:
                    return Arrays.binarySearch(years, value);
                default:
                    throw new IllegalArgumentException();
            }
        }

        public Date parseDate(int month, int year) {
            // Reuses the shared calendar and sets it to the first of the month at 01:01, leaving
            // seconds and milliseconds from earlier use.
            calendar.set(Integer.parseInt(years[year]), month, 1, 1, 1);
            return calendar.getTime();
        }
    }
}
