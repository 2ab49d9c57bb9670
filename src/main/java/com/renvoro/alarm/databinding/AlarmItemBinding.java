/*
 * Binds the alarm_item layout to typed references so callers reach its sixteen child views without
 * repeated lookups. An instance is created only by bind, either on an existing view or through an
 * inflate overload, which inflates the layout and then passes the new root to bind. bind resolves
 * each child id in a fixed order and either returns a fully populated instance or throws, so every
 * public field of a returned binding is non-null. The fields are final and set once by the
 * constructor; the binding keeps no other state.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

/**
 * Alarm row: ring theme, repeat, ringtone, switch, countdown and preview/edit/delete buttons.
 */
public final class AlarmItemBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot with the narrower FrameLayout type; bind casts
     * whatever root it is given, so a root of another type fails with ClassCastException only
     * after every child lookup has succeeded.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout alarmContentContainer;

    @NonNull
    public final TextView alarmCountdown;

    /**
     * Typed as plain View, so bind accepts a view of any class under this id.
     */
    @NonNull
    public final View alarmDisabledOverlay;

    @NonNull
    public final TextView alarmNote;

    @NonNull
    public final LinearLayout alarmNoteRow;

    @NonNull
    public final TextView alarmRepeat;

    @NonNull
    public final TextView alarmRingDuration;

    @NonNull
    public final TextView alarmRingTheme;

    @NonNull
    public final TextView alarmRingtone;

    @NonNull
    public final TextView alarmSnooze;

    /**
     * This is the platform android.widget.Switch; because the lookup result is assigned to this
     * type, a view of another class under alarm_switch makes bind fail with ClassCastException
     * rather than the missing-view error.
     */
    @NonNull
    public final Switch alarmSwitch;

    @NonNull
    public final TextView alarmTimePrimary;

    @NonNull
    public final TextView alarmVibration;

    @NonNull
    public final ImageView btnDelete;

    @NonNull
    public final ImageView btnEdit;

    @NonNull
    public final ImageView btnPreview;

    /**
     * Private, so the only way to get an instance is through bind, which calls this only after all
     * sixteen lookups returned non-null views.
     */
    private AlarmItemBinding(@NonNull FrameLayout rootView,
            @NonNull LinearLayout alarmContentContainer, @NonNull TextView alarmCountdown,
            @NonNull View alarmDisabledOverlay, @NonNull TextView alarmNote,
            @NonNull LinearLayout alarmNoteRow, @NonNull TextView alarmRepeat,
            @NonNull TextView alarmRingDuration, @NonNull TextView alarmRingTheme,
            @NonNull TextView alarmRingtone, @NonNull TextView alarmSnooze,
            @NonNull Switch alarmSwitch, @NonNull TextView alarmTimePrimary,
            @NonNull TextView alarmVibration, @NonNull ImageView btnDelete,
            @NonNull ImageView btnEdit, @NonNull ImageView btnPreview) {
        this.rootView = rootView;
        this.alarmContentContainer = alarmContentContainer;
        this.alarmCountdown = alarmCountdown;
        this.alarmDisabledOverlay = alarmDisabledOverlay;
        this.alarmNote = alarmNote;
        this.alarmNoteRow = alarmNoteRow;
        this.alarmRepeat = alarmRepeat;
        this.alarmRingDuration = alarmRingDuration;
        this.alarmRingTheme = alarmRingTheme;
        this.alarmRingtone = alarmRingtone;
        this.alarmSnooze = alarmSnooze;
        this.alarmSwitch = alarmSwitch;
        this.alarmTimePrimary = alarmTimePrimary;
        this.alarmVibration = alarmVibration;
        this.btnDelete = btnDelete;
        this.btnEdit = btnEdit;
        this.btnPreview = btnPreview;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AlarmItemBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has no container to build layout params from, so the root's
        // layout_width and layout_height attributes are not turned into LayoutParams; suited to
        // roots that are attached elsewhere later.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AlarmItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false: the parent only supplies LayoutParams for the root.
        // Attaching through the inflater would return the parent instead of the inflated row, and
        // bind needs the row itself as its root.
        View root = inflater.inflate(R.layout.alarm_item, parent, false);
        // Attaching is done by hand, before bind runs. attachToParent true requires a non-null
        // parent, since addView is then invoked on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AlarmItemBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so its last value survives a break; the code after
        // the block reads it to name the view that was not found.
        int id;
        // The block is left either by returning a binding or by break. Lookups run in a fixed
        // order and stop at the first miss: if both alarm_note and btn_edit were absent, id would
        // hold alarm_note's id and btn_edit would never be looked up.
        missingId: {
            id = R.id.alarm_content_container;
            // ViewBindings.findChildViewById searches beneath rootView and returns null when no
            // view carries the id; the result is cast to the declared type of the local.
            LinearLayout alarmContentContainer = ViewBindings.findChildViewById(rootView, id);
            if (alarmContentContainer == null) {
                break missingId;
            }

            id = R.id.alarm_countdown;
            TextView alarmCountdown = ViewBindings.findChildViewById(rootView, id);
            if (alarmCountdown == null) {
                break missingId;
            }

            id = R.id.alarm_disabled_overlay;
            View alarmDisabledOverlay = ViewBindings.findChildViewById(rootView, id);
            if (alarmDisabledOverlay == null) {
                break missingId;
            }

            id = R.id.alarm_note;
            TextView alarmNote = ViewBindings.findChildViewById(rootView, id);
            if (alarmNote == null) {
                break missingId;
            }

            id = R.id.alarm_note_row;
            LinearLayout alarmNoteRow = ViewBindings.findChildViewById(rootView, id);
            if (alarmNoteRow == null) {
                break missingId;
            }

            id = R.id.alarm_repeat;
            TextView alarmRepeat = ViewBindings.findChildViewById(rootView, id);
            if (alarmRepeat == null) {
                break missingId;
            }

            id = R.id.alarm_ring_duration;
            TextView alarmRingDuration = ViewBindings.findChildViewById(rootView, id);
            if (alarmRingDuration == null) {
                break missingId;
            }

            id = R.id.alarm_ring_theme;
            TextView alarmRingTheme = ViewBindings.findChildViewById(rootView, id);
            if (alarmRingTheme == null) {
                break missingId;
            }

            id = R.id.alarm_ringtone;
            TextView alarmRingtone = ViewBindings.findChildViewById(rootView, id);
            if (alarmRingtone == null) {
                break missingId;
            }

            id = R.id.alarm_snooze;
            TextView alarmSnooze = ViewBindings.findChildViewById(rootView, id);
            if (alarmSnooze == null) {
                break missingId;
            }

            id = R.id.alarm_switch;
            Switch alarmSwitch = ViewBindings.findChildViewById(rootView, id);
            if (alarmSwitch == null) {
                break missingId;
            }

            id = R.id.alarm_time_primary;
            TextView alarmTimePrimary = ViewBindings.findChildViewById(rootView, id);
            if (alarmTimePrimary == null) {
                break missingId;
            }

            id = R.id.alarm_vibration;
            TextView alarmVibration = ViewBindings.findChildViewById(rootView, id);
            if (alarmVibration == null) {
                break missingId;
            }

            id = R.id.btn_delete;
            ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            id = R.id.btn_edit;
            ImageView btnEdit = ViewBindings.findChildViewById(rootView, id);
            if (btnEdit == null) {
                break missingId;
            }

            id = R.id.btn_preview;
            ImageView btnPreview = ViewBindings.findChildViewById(rootView, id);
            if (btnPreview == null) {
                break missingId;
            }

            // Reached only when all lookups succeeded; the cast here is the single point where the
            // root's own type is checked.
            return new AlarmItemBinding((FrameLayout) rootView, alarmContentContainer,
                    alarmCountdown, alarmDisabledOverlay, alarmNote, alarmNoteRow, alarmRepeat,
                    alarmRingDuration, alarmRingTheme, alarmRingtone, alarmSnooze, alarmSwitch,
                    alarmTimePrimary, alarmVibration, btnDelete, btnEdit, btnPreview);
        }
        // The error is a NullPointerException carrying the full resource name, for example
        // "com.renvoro.alarm:id/alarm_switch", rather than the bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
