/*
 * Wraps a battery hint dialog layout in typed references: a LinearLayout root, an illustration
 * image and a message text. The inflate overloads inflate the layout and delegate to bind, which
 * checks that both children exist and then builds the immutable holder. Code can read the two
 * views directly and place getRoot() in its dialog.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

/**
 * ViewBinding for the Xiaomi battery hint dialog.
 */
public final class DialogXiaomiBatteryHintBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView illustrationImage;

    @NonNull
    public final TextView messageText;

    private DialogXiaomiBatteryHintBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageView illustrationImage,
            @NonNull TextView messageText
    ) {
        this.rootView = rootView;
        this.illustrationImage = illustrationImage;
        this.messageText = messageText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogXiaomiBatteryHintBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogXiaomiBatteryHintBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing false keeps the inflater from attaching, while a non-null parent still supplies
        // layout params. The manual addView attaches instead, and it uses parent without a null
        // check.
        View root = inflater.inflate(R.layout.dialog_xiaomi_battery_hint, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogXiaomiBatteryHintBinding bind(@NonNull View rootView) {
        // Each child is found by ID below the root. A missing one stops binding with a
        // NullPointerException that names it, for example package:id/illustrationImage.
        int id = R.id.illustrationImage;
        ImageView illustrationImage = ViewBindings.findChildViewById(rootView, id);
        if (illustrationImage == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.messageText;
        TextView messageText = ViewBindings.findChildViewById(rootView, id);
        if (messageText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // This is reached only when both views were found. It casts the root, so a root that is
        // not a LinearLayout throws ClassCastException.
        return new DialogXiaomiBatteryHintBinding((LinearLayout) rootView, illustrationImage, messageText);
    }
}
