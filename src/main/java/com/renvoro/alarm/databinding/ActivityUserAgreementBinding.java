/*
 * Binds the user agreement layout, whose LinearLayout root holds one required WebView, and exposes
 * that WebView through a field. inflate builds the tree and delegates to bind. bind performs a
 * single lookup, so it needs no labeled block and throws at once when the WebView is absent.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class ActivityUserAgreementBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final WebView userAgreementWebView;

    private ActivityUserAgreementBinding(@NonNull LinearLayout rootView,
            @NonNull WebView userAgreementWebView) {
        this.rootView = rootView;
        this.userAgreementWebView = userAgreementWebView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUserAgreementBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUserAgreementBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added by hand, so bind receives the LinearLayout itself rather
        // than the parent.
        View root = inflater.inflate(R.layout.activity_user_agreement, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityUserAgreementBinding bind(@NonNull View rootView) {
        // The id resource is user_agreement_web_view in snake case while the field is
        // userAgreementWebView, so renaming the id in the layout means changing this line as well.
        int id = R.id.user_agreement_web_view;
        WebView userAgreementWebView = ViewBindings.findChildViewById(rootView, id);
        if (userAgreementWebView == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new ActivityUserAgreementBinding((LinearLayout) rootView, userAgreementWebView);
    }
}
