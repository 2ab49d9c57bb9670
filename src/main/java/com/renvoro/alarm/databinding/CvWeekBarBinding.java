/*
 * Inflates cv_week_bar straight into a given parent and wraps that parent as the binding's root;
 * it exposes no child views, only getRoot. inflate rejects a null parent, attaches the content,
 * then calls bind, which checks for null and constructs the wrapper.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.renvoro.alarm.R;

/**
 * 星期栏 {@code cv_week_bar.xml} 的 ViewBinding，内容直接加载进父容器。
 */
public final class CvWeekBarBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    private CvWeekBarBinding(@NonNull View rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static CvWeekBarBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // Two-argument inflate with a non-null root attaches the content to parent; the returned
        // view is ignored.
        inflater.inflate(R.layout.cv_week_bar, parent);
        return bind(parent);
    }

    @NonNull
    public static CvWeekBarBinding bind(@NonNull View rootView) {
        // The annotation is not checked at run time, so null is rejected explicitly with the
        // message "rootView".
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new CvWeekBarBinding(rootView);
    }
}
