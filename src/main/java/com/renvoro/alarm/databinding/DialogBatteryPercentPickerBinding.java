/*
 * Binds the dialog_battery_percent_picker layout, rooted in a CardView, to five fields: cancel and
 * confirm ImageButtons, a SeekBar and two TextViews. The inflate overloads create the tree and
 * pass its root to bind. bind resolves each child by ID in order and stops with a
 * NullPointerException at the first one missing. The SeekBar's range and the text of
 * tvBatteryPercentValue are not set here; callers wire them through these public fields.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

/**
 * Binding for R.layout.dialog_battery_percent_picker
 */
public final class DialogBatteryPercentPickerBinding implements ViewBinding {

    /**
     * Private CardView root, exposed through getRoot with CardView as its declared return type.
     */
    @NonNull
    private final CardView rootView;

    @NonNull
    public final ImageButton btnCancel;

    @NonNull
    public final ImageButton btnConfirm;

    @NonNull
    public final SeekBar seekBatteryPercent;

    @NonNull
    public final TextView tvBatteryPercentValue;

    @NonNull
    public final TextView tvBatteryPickerTitle;

    /**
     * Private constructor; the only caller is bind, after all five lookups have returned non-null
     * views.
     */
    private DialogBatteryPercentPickerBinding(@NonNull CardView rootView,
                                              @NonNull ImageButton btnCancel,
                                              @NonNull ImageButton btnConfirm,
                                              @NonNull SeekBar seekBatteryPercent,
                                              @NonNull TextView tvBatteryPercentValue,
                                              @NonNull TextView tvBatteryPickerTitle) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnConfirm = btnConfirm;
        this.seekBatteryPercent = seekBatteryPercent;
        this.tvBatteryPercentValue = tvBatteryPercentValue;
        this.tvBatteryPickerTitle = tvBatteryPickerTitle;
    }

    @NonNull
    @Override
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogBatteryPercentPickerBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to inflate(inflater, null, false), so the root has no container to resolve
        // layout parameters against.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogBatteryPercentPickerBinding inflate(@NonNull LayoutInflater inflater,
                                                            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches, so the returned view is the CardView root that bind needs
        // rather than the parent.
        View root = inflater.inflate(R.layout.dialog_battery_percent_picker, parent, false);
        // Precondition: a true flag needs a non-null parent, since addView is called on it
        // unchecked.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogBatteryPercentPickerBinding bind(@NonNull View rootView) {
        // id always holds the ID of the latest lookup, so after a failed lookup it names the view
        // that was missing.
        int id;
        // Every failed lookup breaks to the throw after this block; completing all five lookups
        // leads to the return.
        missingId:
        {
            id = R.id.btnCancel;
            ImageButton btnCancel = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnConfirm;
            ImageButton btnConfirm = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnConfirm == null) {
                break missingId;
            }

            id = R.id.seekBatteryPercent;
            SeekBar seekBatteryPercent = (SeekBar) ViewBindings.findChildViewById(rootView, id);
            if (seekBatteryPercent == null) {
                break missingId;
            }

            id = R.id.tvBatteryPercentValue;
            TextView tvBatteryPercentValue = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvBatteryPercentValue == null) {
                break missingId;
            }

            id = R.id.tvBatteryPickerTitle;
            TextView tvBatteryPickerTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvBatteryPickerTitle == null) {
                break missingId;
            }

            // Casts the root to CardView, which throws ClassCastException if the layout root has
            // another type.
            return new DialogBatteryPercentPickerBinding((CardView) rootView, btnCancel, btnConfirm,
                    seekBatteryPercent, tvBatteryPercentValue, tvBatteryPickerTitle);
        }
        // For example, if the SeekBar is missing, id is R.id.seekBatteryPercent at the break, and
        // its resource name ends up in the message.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
