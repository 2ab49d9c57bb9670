// Stand-in for com.bigkoo.pickerview.listener.OnTimeSelectListener of the Android-PickerView library (no registry serves it).
// Only the member the app calls.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
