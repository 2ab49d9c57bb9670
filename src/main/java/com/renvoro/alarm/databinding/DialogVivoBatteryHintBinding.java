/*
 * Gives typed access to a dialog layout whose LinearLayout root holds an illustration image and a
 * message text. Both inflate overloads inflate the layout and pass the new root to bind, which
 * resolves each child by ID and keeps it in a final field. bind also works on a view that was
 * inflated elsewhere.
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
 * ViewBinding for the vivo battery hint dialog.
 */
public final class DialogVivoBatteryHintBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView illustrationImage;

    @NonNull
    public final TextView messageText;

    private DialogVivoBatteryHintBinding(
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
    public static DialogVivoBatteryHintBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogVivoBatteryHintBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflation never attaches here, so a non-null parent only supplies layout params.
        // Attaching happens below, which means attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_vivo_battery_hint, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogVivoBatteryHintBinding bind(@NonNull View rootView) {
        // The first required child that is not found under the root throws a NullPointerException
        // naming its resource, such as package:id/illustrationImage.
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

        // The cast assumes the layout root is a LinearLayout; any other root type throws
        // ClassCastException here, after both lookups have succeeded.
        return new DialogVivoBatteryHintBinding((LinearLayout) rootView, illustrationImage, messageText);
    }
}
