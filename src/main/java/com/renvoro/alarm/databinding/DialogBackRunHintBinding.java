/*
 * Holds the one TextView of the dialog_back_run_hint layout together with its LinearLayout root.
 * inflate builds the view tree and passes it to bind. bind finds messageText by ID and constructs
 * the binding, or throws if that view is absent.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

/**
 * Binding for R.layout.dialog_back_run_hint
 */
public final class DialogBackRunHintBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView messageText;

    private DialogBackRunHintBinding(@NonNull LinearLayout rootView,
                                     @NonNull TextView messageText) {
        this.rootView = rootView;
        this.messageText = messageText;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogBackRunHintBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogBackRunHintBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the layout root itself; attaching is
        // done manually below.
        View root = inflater.inflate(R.layout.dialog_back_run_hint, parent, false);
        if (attachToParent) {
            // A null parent here would throw, so a true flag requires a parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogBackRunHintBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // Recorded first so that a failed lookup leaves this ID available to the message.
            id = R.id.messageText;
            TextView messageText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) {
                break missingId;
            }

            // A root that is not a LinearLayout makes this cast throw ClassCastException.
            return new DialogBackRunHintBinding((LinearLayout) rootView, messageText);
        }
        // The resource name, not the raw integer, goes into the NullPointerException message.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
