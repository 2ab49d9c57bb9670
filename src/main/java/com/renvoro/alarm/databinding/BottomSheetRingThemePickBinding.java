/*
 * Binds the bottom_sheet_ring_theme_pick layout to its title, hint, settings ImageButton, a
 * LinearLayout container and a NestedScrollView, with a LinearLayout as root. Callers either
 * inflate through one of the two inflate overloads or call bind on a view they already inflated;
 * inflate always ends in bind. bind resolves the five ids in a fixed order and returns a binding
 * only when all are present, otherwise it throws a NullPointerException carrying the resource name
 * of the first missing id. The returned fields are final references into the inflated hierarchy.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

/**
 * 铃声样式选择底部弹窗 {@code bottom_sheet_ring_theme_pick.xml} 的 ViewBinding。
 */
public final class BottomSheetRingThemePickBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView bottomSheetRingThemeTitle;

    /**
     * An ImageButton; bind rejects any other view class under btn_ring_theme_pick_settings with
     * ClassCastException.
     */
    @NonNull
    public final ImageButton btnRingThemePickSettings;

    /**
     * Found by id beneath the root like every other child; bind does not check whether it sits
     * inside ringThemePickScroll.
     */
    @NonNull
    public final LinearLayout ringThemePickContainer;

    @NonNull
    public final TextView ringThemePickHint;

    /**
     * The androidx NestedScrollView; the lookup result is cast to this type, so a plain ScrollView
     * under this id would not bind.
     */
    @NonNull
    public final NestedScrollView ringThemePickScroll;

    private BottomSheetRingThemePickBinding(@NonNull LinearLayout rootView,
            @NonNull TextView bottomSheetRingThemeTitle,
            @NonNull ImageButton btnRingThemePickSettings,
            @NonNull LinearLayout ringThemePickContainer, @NonNull TextView ringThemePickHint,
            @NonNull NestedScrollView ringThemePickScroll) {
        this.rootView = rootView;
        this.bottomSheetRingThemeTitle = bottomSheetRingThemeTitle;
        this.btnRingThemePickSettings = btnRingThemePickSettings;
        this.ringThemePickContainer = ringThemePickContainer;
        this.ringThemePickHint = ringThemePickHint;
        this.ringThemePickScroll = ringThemePickScroll;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetRingThemePickBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating without a parent and without attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BottomSheetRingThemePickBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches, so the view returned here is the inflated LinearLayout that
        // bind expects as its root.
        View root = inflater.inflate(R.layout.bottom_sheet_ring_theme_pick, parent, false);
        // Attaching happens before binding; when this flag is true, parent must not be null
        // because addView is invoked on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BottomSheetRingThemePickBinding bind(@NonNull View rootView) {
        int id;
        // Breaking out of this label skips the return and falls through to the error; id still
        // holds the value assigned just before the failed lookup.
        missingId: {
            id = R.id.bottom_sheet_ring_theme_title;
            TextView bottomSheetRingThemeTitle = ViewBindings.findChildViewById(rootView, id);
            if (bottomSheetRingThemeTitle == null) {
                break missingId;
            }

            id = R.id.btn_ring_theme_pick_settings;
            ImageButton btnRingThemePickSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnRingThemePickSettings == null) {
                break missingId;
            }

            id = R.id.ring_theme_pick_container;
            LinearLayout ringThemePickContainer = ViewBindings.findChildViewById(rootView, id);
            if (ringThemePickContainer == null) {
                break missingId;
            }

            id = R.id.ring_theme_pick_hint;
            TextView ringThemePickHint = ViewBindings.findChildViewById(rootView, id);
            if (ringThemePickHint == null) {
                break missingId;
            }

            id = R.id.ring_theme_pick_scroll;
            NestedScrollView ringThemePickScroll = ViewBindings.findChildViewById(rootView, id);
            if (ringThemePickScroll == null) {
                break missingId;
            }

            // Constructs the binding only after all five lookups passed; the root cast fails if
            // the layout's top view is not a LinearLayout.
            return new BottomSheetRingThemePickBinding((LinearLayout) rootView,
                    bottomSheetRingThemeTitle, btnRingThemePickSettings, ringThemePickContainer,
                    ringThemePickHint, ringThemePickScroll);
        }
        // Resolving the name needs the root's Resources, so the message shows the id's
        // package:type/name form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
