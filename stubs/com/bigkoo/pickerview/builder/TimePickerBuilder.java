// Stand-in for com.bigkoo.pickerview.builder.TimePickerBuilder of the Android-PickerView library (no registry serves it).
// Only the members the app calls: the type flags, labels, title, dialog mode, colours and start date.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {
    final Context context;
    final OnTimeSelectListener listener;
    boolean[] type = {true, true, true, false, false, false};
    /**
     * Labels default to empty strings here, so wheels show no unit unless setLabel is called; the
     * library leaves them null and then shows its own unit strings.
     */
    String[] labels = {"", "", "", "", "", ""};
    String titleText = "";
    boolean dialog;
    int titleBgColor = 0xFFF5F5F5;
    int bgColor = 0xFFFFFFFF;
    Calendar date;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** [year, month, day, hour, minute, second]: which wheels are shown. */
    public TimePickerBuilder setType(boolean[] type) {
        this.type = type;
        return this;
    }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        this.labels = new String[]{year, month, day, hours, mins, seconds};
        return this;
    }

    public TimePickerBuilder setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public TimePickerBuilder isDialog(boolean isDialog) {
        this.dialog = isDialog;
        return this;
    }

    public TimePickerBuilder setTitleBgColor(int titleBgColor) {
        this.titleBgColor = titleBgColor;
        return this;
    }

    public TimePickerBuilder setBgColor(int bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        this.date = date;
        return this;
    }

    public TimePickerView build() {
        Calendar start = date != null ? (Calendar) date.clone() : Calendar.getInstance();
        return new TimePickerView(context, listener, type, labels, titleText, dialog, titleBgColor, bgColor, start);
    }
}
