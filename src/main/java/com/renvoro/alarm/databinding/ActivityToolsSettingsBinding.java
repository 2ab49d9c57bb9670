/*
 * Holds typed references to the views of the tools settings layout, so the activity can use them
 * without repeated id lookups. Callers get an instance either from inflate, which builds the view
 * tree from R.layout.activity_tools_settings and hands it to bind, or from bind on a tree they
 * already have. bind resolves each required id beneath the root and wraps the two included time
 * rows in their own ItemWorkScheduleTimeRowBinding. When an id is absent, bind throws with that
 * id's resource name. Every field is final, so a binding stays tied to the single view tree it was
 * built from.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;
import com.renvoro.alarm.R;

public final class ActivityToolsSettingsBinding implements ViewBinding {
    /**
     * The root of the inflated tree, kept private and exposed only through getRoot; bind casts it
     * to ConstraintLayout, so a tree whose root is another type fails with a ClassCastException.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton btnAddBatteryThreshold;

    /**
     * Typed as LinearLayout even though the name starts with btn, so only LinearLayout and View
     * methods are reachable through this field.
     */
    @NonNull
    public final LinearLayout btnSaveWorkSchedule;

    @NonNull
    public final View dividerAfterLunchSwitch;

    @NonNull
    public final View dividerBeforeLunchStart;

    @NonNull
    public final View dividerBeforeWorkEnd;

    @NonNull
    public final LinearLayout layoutBatteryThresholdList;

    @NonNull
    public final LinearLayout layoutWorkScheduleBottomActions;

    @NonNull
    public final LinearLayout lunchBreakRangeContainer;

    @NonNull
    public final RangeSlider lunchBreakRangeSlider;

    @NonNull
    public final LinearLayout rowLunchBreakSwitch;

    /**
     * Unlike the other fields this holds a nested binding for an included row, not a view; the
     * row's own widgets are reached through it, and the row view itself through its getRoot.
     */
    @NonNull
    public final ItemWorkScheduleTimeRowBinding rowWorkEnd;

    @NonNull
    public final ItemWorkScheduleTimeRowBinding rowWorkStart;

    @NonNull
    public final Switch switchBatteryMonitor;

    @NonNull
    public final Switch switchLunchBreak;

    @NonNull
    public final TextView tvBatteryMonitorHint;

    @NonNull
    public final TextView tvBatteryMonitorPreview;

    @NonNull
    public final TextView tvLunchBreakRangeText;

    @NonNull
    public final TextView tvWorkSchedulePreviewHint;

    @NonNull
    public final TextView tvWorkSchedulePreviewTitle;

    @NonNull
    public final TextView tvWorkSchedulePreviewValue;

    @NonNull
    public final ImageButton workScheduleBackButton;

    @NonNull
    public final ConstraintLayout workScheduleTitleHeader;

    @NonNull
    public final TextView workScheduleTitleText;

    /**
     * Private, so instances only come from bind, which has already checked every argument for
     * null; the constructor just stores them.
     */
    private ActivityToolsSettingsBinding(
        @NonNull ConstraintLayout rootView,
        @NonNull MaterialButton btnAddBatteryThreshold,
        @NonNull LinearLayout btnSaveWorkSchedule,
        @NonNull View dividerAfterLunchSwitch,
        @NonNull View dividerBeforeLunchStart,
        @NonNull View dividerBeforeWorkEnd,
        @NonNull LinearLayout layoutBatteryThresholdList,
        @NonNull LinearLayout layoutWorkScheduleBottomActions,
        @NonNull LinearLayout lunchBreakRangeContainer,
        @NonNull RangeSlider lunchBreakRangeSlider,
        @NonNull LinearLayout rowLunchBreakSwitch,
        @NonNull ItemWorkScheduleTimeRowBinding rowWorkEnd,
        @NonNull ItemWorkScheduleTimeRowBinding rowWorkStart,
        @NonNull Switch switchBatteryMonitor,
        @NonNull Switch switchLunchBreak,
        @NonNull TextView tvBatteryMonitorHint,
        @NonNull TextView tvBatteryMonitorPreview,
        @NonNull TextView tvLunchBreakRangeText,
        @NonNull TextView tvWorkSchedulePreviewHint,
        @NonNull TextView tvWorkSchedulePreviewTitle,
        @NonNull TextView tvWorkSchedulePreviewValue,
        @NonNull ImageButton workScheduleBackButton,
        @NonNull ConstraintLayout workScheduleTitleHeader,
        @NonNull TextView workScheduleTitleText
    ) {
        this.rootView = rootView;
        this.btnAddBatteryThreshold = btnAddBatteryThreshold;
        this.btnSaveWorkSchedule = btnSaveWorkSchedule;
        this.dividerAfterLunchSwitch = dividerAfterLunchSwitch;
        this.dividerBeforeLunchStart = dividerBeforeLunchStart;
        this.dividerBeforeWorkEnd = dividerBeforeWorkEnd;
        this.layoutBatteryThresholdList = layoutBatteryThresholdList;
        this.layoutWorkScheduleBottomActions = layoutWorkScheduleBottomActions;
        this.lunchBreakRangeContainer = lunchBreakRangeContainer;
        this.lunchBreakRangeSlider = lunchBreakRangeSlider;
        this.rowLunchBreakSwitch = rowLunchBreakSwitch;
        this.rowWorkEnd = rowWorkEnd;
        this.rowWorkStart = rowWorkStart;
        this.switchBatteryMonitor = switchBatteryMonitor;
        this.switchLunchBreak = switchLunchBreak;
        this.tvBatteryMonitorHint = tvBatteryMonitorHint;
        this.tvBatteryMonitorPreview = tvBatteryMonitorPreview;
        this.tvLunchBreakRangeText = tvLunchBreakRangeText;
        this.tvWorkSchedulePreviewHint = tvWorkSchedulePreviewHint;
        this.tvWorkSchedulePreviewTitle = tvWorkSchedulePreviewTitle;
        this.tvWorkSchedulePreviewValue = tvWorkSchedulePreviewValue;
        this.workScheduleBackButton = workScheduleBackButton;
        this.workScheduleTitleHeader = workScheduleTitleHeader;
        this.workScheduleTitleText = workScheduleTitleText;
    }

    /**
     * Returns the same ConstraintLayout that was passed to bind, which is the view an activity
     * hands to setContentView.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no parent-derived layout params and stays
     * detached, which suits an activity that calls setContentView with getRoot.
     */
    @NonNull
    public static ActivityToolsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityToolsSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated unattached, with parent used only so LayoutInflater can
        // build matching layout params for the root; attaching by hand afterwards matters because
        // inflate with attach set to true would return the parent, and bind needs the inflated
        // root itself.
        View root = inflater.inflate(R.layout.activity_tools_settings, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityToolsSettingsBinding bind(@NonNull View rootView) {
        // Each lookup first stores its id here, so a break out of the labeled block leaves id
        // naming the view that was not found; the checks run in the listed order, so only the
        // first absent view is reported, e.g. with both switchLunchBreak and tvBatteryMonitorHint
        // missing the message names switchLunchBreak.
        int id;
        // The label shares its name with the String declared after the block; Java keeps labels
        // and variables in separate namespaces, so they do not clash.
        missingId: {
            id = R.id.btnAddBatteryThreshold;
            // findChildViewById searches the children of rootView and their descendants, never
            // rootView itself, and returns null if rootView is not a ViewGroup; assigning to a
            // typed variable adds a cast, so a view with this id but another class throws
            // ClassCastException instead of returning null.
            MaterialButton btnAddBatteryThreshold = ViewBindings.findChildViewById(rootView, id);
            if (btnAddBatteryThreshold == null) {
                break missingId;
            }

            id = R.id.btnSaveWorkSchedule;
            LinearLayout btnSaveWorkSchedule = ViewBindings.findChildViewById(rootView, id);
            if (btnSaveWorkSchedule == null) {
                break missingId;
            }

            id = R.id.dividerAfterLunchSwitch;
            View dividerAfterLunchSwitch = ViewBindings.findChildViewById(rootView, id);
            if (dividerAfterLunchSwitch == null) {
                break missingId;
            }

            id = R.id.dividerBeforeLunchStart;
            View dividerBeforeLunchStart = ViewBindings.findChildViewById(rootView, id);
            if (dividerBeforeLunchStart == null) {
                break missingId;
            }

            id = R.id.dividerBeforeWorkEnd;
            View dividerBeforeWorkEnd = ViewBindings.findChildViewById(rootView, id);
            if (dividerBeforeWorkEnd == null) {
                break missingId;
            }

            id = R.id.layoutBatteryThresholdList;
            LinearLayout layoutBatteryThresholdList = ViewBindings.findChildViewById(rootView, id);
            if (layoutBatteryThresholdList == null) {
                break missingId;
            }

            id = R.id.layoutWorkScheduleBottomActions;
            LinearLayout layoutWorkScheduleBottomActions = ViewBindings.findChildViewById(rootView, id);
            if (layoutWorkScheduleBottomActions == null) {
                break missingId;
            }

            id = R.id.lunchBreakRangeContainer;
            LinearLayout lunchBreakRangeContainer = ViewBindings.findChildViewById(rootView, id);
            if (lunchBreakRangeContainer == null) {
                break missingId;
            }

            id = R.id.lunchBreakRangeSlider;
            RangeSlider lunchBreakRangeSlider = ViewBindings.findChildViewById(rootView, id);
            if (lunchBreakRangeSlider == null) {
                break missingId;
            }

            id = R.id.rowLunchBreakSwitch;
            LinearLayout rowLunchBreakSwitch = ViewBindings.findChildViewById(rootView, id);
            if (rowLunchBreakSwitch == null) {
                break missingId;
            }

            id = R.id.rowWorkEnd;
            // The included row is found as a plain View and then handed to
            // ItemWorkScheduleTimeRowBinding.bind, which resolves the row's inner views; only the
            // resulting binding is kept.
            View rowWorkEnd = ViewBindings.findChildViewById(rootView, id);
            if (rowWorkEnd == null) {
                break missingId;
            }
            // Any exception thrown by the row's own bind propagates unchanged, since it is outside
            // the null check that feeds the missingId path.
            ItemWorkScheduleTimeRowBinding binding_rowWorkEnd = ItemWorkScheduleTimeRowBinding.bind(rowWorkEnd);

            id = R.id.rowWorkStart;
            View rowWorkStart = ViewBindings.findChildViewById(rootView, id);
            if (rowWorkStart == null) {
                break missingId;
            }
            ItemWorkScheduleTimeRowBinding binding_rowWorkStart = ItemWorkScheduleTimeRowBinding.bind(rowWorkStart);

            id = R.id.switchBatteryMonitor;
            Switch switchBatteryMonitor = ViewBindings.findChildViewById(rootView, id);
            if (switchBatteryMonitor == null) {
                break missingId;
            }

            id = R.id.switchLunchBreak;
            Switch switchLunchBreak = ViewBindings.findChildViewById(rootView, id);
            if (switchLunchBreak == null) {
                break missingId;
            }

            id = R.id.tvBatteryMonitorHint;
            TextView tvBatteryMonitorHint = ViewBindings.findChildViewById(rootView, id);
            if (tvBatteryMonitorHint == null) {
                break missingId;
            }

            id = R.id.tvBatteryMonitorPreview;
            TextView tvBatteryMonitorPreview = ViewBindings.findChildViewById(rootView, id);
            if (tvBatteryMonitorPreview == null) {
                break missingId;
            }

            id = R.id.tvLunchBreakRangeText;
            TextView tvLunchBreakRangeText = ViewBindings.findChildViewById(rootView, id);
            if (tvLunchBreakRangeText == null) {
                break missingId;
            }

            id = R.id.tvWorkSchedulePreviewHint;
            TextView tvWorkSchedulePreviewHint = ViewBindings.findChildViewById(rootView, id);
            if (tvWorkSchedulePreviewHint == null) {
                break missingId;
            }

            id = R.id.tvWorkSchedulePreviewTitle;
            TextView tvWorkSchedulePreviewTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvWorkSchedulePreviewTitle == null) {
                break missingId;
            }

            id = R.id.tvWorkSchedulePreviewValue;
            TextView tvWorkSchedulePreviewValue = ViewBindings.findChildViewById(rootView, id);
            if (tvWorkSchedulePreviewValue == null) {
                break missingId;
            }

            id = R.id.workScheduleBackButton;
            ImageButton workScheduleBackButton = ViewBindings.findChildViewById(rootView, id);
            if (workScheduleBackButton == null) {
                break missingId;
            }

            id = R.id.workScheduleTitleHeader;
            ConstraintLayout workScheduleTitleHeader = ViewBindings.findChildViewById(rootView, id);
            if (workScheduleTitleHeader == null) {
                break missingId;
            }

            id = R.id.workScheduleTitleText;
            TextView workScheduleTitleText = ViewBindings.findChildViewById(rootView, id);
            if (workScheduleTitleText == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded; the cast assumes the layout's top element
            // is a ConstraintLayout.
            return new ActivityToolsSettingsBinding((ConstraintLayout) rootView, btnAddBatteryThreshold,
                    btnSaveWorkSchedule, dividerAfterLunchSwitch, dividerBeforeLunchStart, dividerBeforeWorkEnd,
                    layoutBatteryThresholdList, layoutWorkScheduleBottomActions, lunchBreakRangeContainer,
                    lunchBreakRangeSlider, rowLunchBreakSwitch, binding_rowWorkEnd, binding_rowWorkStart,
                    switchBatteryMonitor, switchLunchBreak, tvBatteryMonitorHint, tvBatteryMonitorPreview,
                    tvLunchBreakRangeText, tvWorkSchedulePreviewHint, tvWorkSchedulePreviewTitle,
                    tvWorkSchedulePreviewValue, workScheduleBackButton, workScheduleTitleHeader, workScheduleTitleText);
        }
        // Reached only through a break, where id still holds the id whose lookup returned null;
        // getResourceName turns it into a readable package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here means no binding with a null field is ever returned, so callers can use
        // every field without null checks.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
