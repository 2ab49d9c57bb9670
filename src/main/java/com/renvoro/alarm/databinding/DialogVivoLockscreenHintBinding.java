/*
 * Gives typed access to a lock-screen hint dialog layout whose LinearLayout root holds an
 * illustration image and a message text. Either inflate overload inflates the layout and hands the
 * root to bind, which looks up both children by ID and stores them in final fields. Callers that
 * already hold the inflated view can call bind directly.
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
 * ViewBinding for the vivo lock-screen hint dialog.
 */
public final class DialogVivoLockscreenHintBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView illustrationImage;

    @NonNull
    public final TextView messageText;

    private DialogVivoLockscreenHintBinding(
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
    public static DialogVivoLockscreenHintBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogVivoLockscreenHintBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The inflater is always told not to attach, so a given parent only shapes the root's
        // layout params. The explicit addView below does the attaching, so attachToParent true
        // requires a non-null parent.
        View root = inflater.inflate(R.layout.dialog_vivo_lockscreen_hint, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogVivoLockscreenHintBinding bind(@NonNull View rootView) {
        // Lookups search the root's descendants. If a child is absent, a NullPointerException is
        // thrown that carries its resource name, such as package:id/messageText.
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

        // The root must be a LinearLayout for this cast to succeed; a layout with any other root
        // type fails with ClassCastException.
        return new DialogVivoLockscreenHintBinding((LinearLayout) rootView, illustrationImage, messageText);
    }
}
