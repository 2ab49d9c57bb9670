/*
 * Provides typed references into a lock-screen hint dialog layout made of a LinearLayout root, an
 * illustration image and a message text. Both inflate overloads inflate the layout and then call
 * bind, which resolves the two children by ID and keeps them in final fields. bind may also be
 * applied to an already inflated root.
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
 * ViewBinding for the Xiaomi lock-screen hint dialog.
 */
public final class DialogXiaomiLockscreenHintBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView illustrationImage;

    @NonNull
    public final TextView messageText;

    private DialogXiaomiLockscreenHintBinding(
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
    public static DialogXiaomiLockscreenHintBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogXiaomiLockscreenHintBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The inflater never attaches the root itself, and a parent only contributes layout
        // params. Attaching is done by addView below, so attachToParent true must come with a
        // non-null parent.
        View root = inflater.inflate(R.layout.dialog_xiaomi_lockscreen_hint, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogXiaomiLockscreenHintBinding bind(@NonNull View rootView) {
        // Both children are searched for among the root's descendants. The first one missing
        // raises a NullPointerException whose message gives its resource name, like
        // package:id/messageText.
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

        // The cast requires the layout's root element to be a LinearLayout; otherwise
        // ClassCastException is thrown once both lookups have passed.
        return new DialogXiaomiLockscreenHintBinding((LinearLayout) rootView, illustrationImage, messageText);
    }
}
