/*
 * Binds the dialog_add_date_reminder layout: three MaterialButtons, a CheckBox, a note field with
 * its TextInputLayout, two RadioButtons and a RadioGroup, and four TextViews. inflate creates the
 * tree and passes its root to bind. bind resolves each of the thirteen children by ID in a fixed
 * order and throws on the first one absent; only a complete set reaches the private constructor.
 * The binding only stores references, so reading the radio selection, checkbox state or note text
 * is left to callers through these fields.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvoro.alarm.R;

/**
 * Binding for R.layout.dialog_add_date_reminder
 */
public final class DialogAddDateReminderBinding implements ViewBinding {

    /**
     * Private root, exposed only through getRoot; bind casts the inflated root to ConstraintLayout
     * when building the instance.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton btnCancel;

    @NonNull
    public final MaterialButton btnConfirm;

    @NonNull
    public final MaterialButton btnSelectDate;

    @NonNull
    public final CheckBox cbRepeat;

    /**
     * The editable input itself; tilReminderNote holds the separate wrapper view, so hint and
     * error settings go through that field while the text is read here.
     */
    @NonNull
    public final TextInputEditText etReminderNote;

    /**
     * rbLunar and rbSolar are each looked up from the root independently of rgCalendarType; bind
     * does not check how they are nested.
     */
    @NonNull
    public final RadioButton rbLunar;

    @NonNull
    public final RadioButton rbSolar;

    @NonNull
    public final RadioGroup rgCalendarType;

    @NonNull
    public final TextInputLayout tilReminderNote;

    @NonNull
    public final TextView tvCalendarType;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvDialogTitle;

    @NonNull
    public final TextView tvRepeat;

    /**
     * Private, so every instance passes through bind's null checks first.
     */
    private DialogAddDateReminderBinding(@NonNull ConstraintLayout rootView,
                                         @NonNull MaterialButton btnCancel,
                                         @NonNull MaterialButton btnConfirm,
                                         @NonNull MaterialButton btnSelectDate,
                                         @NonNull CheckBox cbRepeat,
                                         @NonNull TextInputEditText etReminderNote,
                                         @NonNull RadioButton rbLunar,
                                         @NonNull RadioButton rbSolar,
                                         @NonNull RadioGroup rgCalendarType,
                                         @NonNull TextInputLayout tilReminderNote,
                                         @NonNull TextView tvCalendarType,
                                         @NonNull TextView tvDate,
                                         @NonNull TextView tvDialogTitle,
                                         @NonNull TextView tvRepeat) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnConfirm = btnConfirm;
        this.btnSelectDate = btnSelectDate;
        this.cbRepeat = cbRepeat;
        this.etReminderNote = etReminderNote;
        this.rbLunar = rbLunar;
        this.rbSolar = rbSolar;
        this.rgCalendarType = rgCalendarType;
        this.tilReminderNote = tilReminderNote;
        this.tvCalendarType = tvCalendarType;
        this.tvDate = tvDate;
        this.tvDialogTitle = tvDialogTitle;
        this.tvRepeat = tvRepeat;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogAddDateReminderBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attachment; the root therefore gets no
        // parent-derived layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAddDateReminderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                       boolean attachToParent) {
        // Never attaches during inflation, so the returned view is the layout root that bind
        // expects instead of the parent.
        View root = inflater.inflate(R.layout.dialog_add_date_reminder, parent, false);
        // A true flag with a null parent fails at addView, so callers must supply a parent
        // whenever they ask for attachment.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAddDateReminderBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so a failed lookup leaves the missing view's ID
        // here for the throw.
        int id;
        // Each of the thirteen null checks breaks out of this block; only if none breaks is the
        // return statement reached.
        missingId:
        {
            id = R.id.btnCancel;
            MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnConfirm;
            MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
            if (btnConfirm == null) {
                break missingId;
            }

            id = R.id.btnSelectDate;
            MaterialButton btnSelectDate = ViewBindings.findChildViewById(rootView, id);
            if (btnSelectDate == null) {
                break missingId;
            }

            id = R.id.cbRepeat;
            CheckBox cbRepeat = ViewBindings.findChildViewById(rootView, id);
            if (cbRepeat == null) {
                break missingId;
            }

            id = R.id.etReminderNote;
            TextInputEditText etReminderNote = ViewBindings.findChildViewById(rootView, id);
            if (etReminderNote == null) {
                break missingId;
            }

            // The two radio buttons are required separately, so removing either one from the
            // layout makes bind throw even if the group is still present.
            id = R.id.rbLunar;
            RadioButton rbLunar = ViewBindings.findChildViewById(rootView, id);
            if (rbLunar == null) {
                break missingId;
            }

            id = R.id.rbSolar;
            RadioButton rbSolar = ViewBindings.findChildViewById(rootView, id);
            if (rbSolar == null) {
                break missingId;
            }

            id = R.id.rgCalendarType;
            RadioGroup rgCalendarType = ViewBindings.findChildViewById(rootView, id);
            if (rgCalendarType == null) {
                break missingId;
            }

            id = R.id.tilReminderNote;
            TextInputLayout tilReminderNote = ViewBindings.findChildViewById(rootView, id);
            if (tilReminderNote == null) {
                break missingId;
            }

            id = R.id.tvCalendarType;
            TextView tvCalendarType = ViewBindings.findChildViewById(rootView, id);
            if (tvCalendarType == null) {
                break missingId;
            }

            id = R.id.tvDate;
            TextView tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }

            id = R.id.tvDialogTitle;
            TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvDialogTitle == null) {
                break missingId;
            }

            id = R.id.tvRepeat;
            TextView tvRepeat = ViewBindings.findChildViewById(rootView, id);
            if (tvRepeat == null) {
                break missingId;
            }

            // There is no dialogContainer alias in this layout; the root is only cast here, and a
            // non-ConstraintLayout root throws ClassCastException.
            return new DialogAddDateReminderBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
                    btnSelectDate, cbRepeat, etReminderNote, rbLunar, rbSolar, rgCalendarType,
                    tilReminderNote, tvCalendarType, tvDate, tvDialogTitle, tvRepeat);
        }
        // For example, if only tvRepeat is missing, all twelve earlier lookups succeed, id ends as
        // R.id.tvRepeat, and the message names that resource.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
