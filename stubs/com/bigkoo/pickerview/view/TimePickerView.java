// Stand-in for com.bigkoo.pickerview.view.TimePickerView of the Android-PickerView library (no registry serves it).
// A top bar (cancel, title, confirm) over one wheel per enabled field; confirm hands the picked Date to the listener.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {
            Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND
    };
    private static final int START_YEAR = 1900;
    private static final int END_YEAR = 2100;

    private final OnTimeSelectListener listener;
    private final Calendar date;
    private final WheelView[] wheels = new WheelView[6];

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, String[] labels,
                          String titleText, boolean isDialog, int titleBgColor, int bgColor, Calendar date) {
        super(context, isDialog);
        this.listener = listener;
        this.date = date;

        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(titleBgColor);
        topBar.setPadding(pad, pad / 2, pad, pad / 2);
        TextView cancel = barButton(context, "取消", 0xFF999999);
        TextView title = new TextView(context);
        title.setText(titleText);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTextColor(0xFF2A2A2A);
        TextView submit = barButton(context, "确定", 0xFF057DFF);
        topBar.addView(cancel);
        topBar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        topBar.addView(submit);
        content.addView(topBar);

        LinearLayout wheelRow = new LinearLayout(context);
        wheelRow.setOrientation(LinearLayout.HORIZONTAL);
        wheelRow.setGravity(Gravity.CENTER);
        wheelRow.setBackgroundColor(bgColor);
        wheelRow.setPadding(pad, pad / 2, pad, pad / 2);
        for (int i = 0; i < 6; i++) {
            if (type == null || i >= type.length || !type[i]) continue;
            WheelView wheel = new WheelView(context);
            wheel.setItems(itemsFor(i));
            wheel.setLabel(labels != null && i < labels.length ? labels[i] : "");
            wheel.setCurrentItem(indexOf(i, date.get(FIELDS[i])));
            wheels[i] = wheel;
            wheelRow.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        content.addView(wheelRow);
        dialogContainerLayout.addView(content);

        cancel.setOnClickListener(v -> dismiss());
        submit.setOnClickListener(v -> {
            if (this.listener != null) {
                this.listener.onTimeSelect(pickedCalendar().getTime(), v);
            }
            dismiss();
        });
    }

    private static TextView barButton(Context context, String text, int color) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(color);
        int p = (int) (8 * context.getResources().getDisplayMetrics().density);
        button.setPadding(p, p, p, p);
        return button;
    }

    private static List<String> itemsFor(int field) {
        List<String> items = new ArrayList<>();
        int from = firstValue(field);
        int to;
        switch (field) {
            case 0: to = END_YEAR; break;
            case 1: to = 12; break;
            // Unlike the library, which sizes the day wheel to the chosen month, this stub always
            // offers 1..31.
            case 2: to = 31; break;
            case 3: to = 23; break;
            default: to = 59; break;
        }
        for (int v = from; v <= to; v++) {
            items.add(field == 0 ? String.valueOf(v) : String.format(Locale.ROOT, "%02d", v));
        }
        return items;
    }

    private static int firstValue(int field) {
        switch (field) {
            case 0: return START_YEAR;
            case 1:
            case 2: return 1;
            default: return 0;
        }
    }

    /** Calendar.MONTH is 0-based while the month wheel shows 1..12. */
    private static int indexOf(int field, int calendarValue) {
        int shown = field == 1 ? calendarValue + 1 : calendarValue;
        return shown - firstValue(field);
    }

    private Calendar pickedCalendar() {
        Calendar picked = (Calendar) date.clone();
        for (int i = 0; i < 6; i++) {
            if (wheels[i] == null) continue;
            int shown = wheels[i].getCurrentItem() + firstValue(i);
            if (i == 2) {
                // A picked day past the month's end is clamped to its last day, e.g. 31 in a
                // non-leap February gives 28; setting the day to 1 first keeps a 31st carried over
                // from the start date from rolling the month forward before the maximum is read.
                picked.set(Calendar.DAY_OF_MONTH, 1);
                picked.set(Calendar.DAY_OF_MONTH, Math.min(shown, picked.getActualMaximum(Calendar.DAY_OF_MONTH)));
            } else {
                picked.set(FIELDS[i], i == 1 ? shown - 1 : shown);
            }
        }
        return picked;
    }
}
