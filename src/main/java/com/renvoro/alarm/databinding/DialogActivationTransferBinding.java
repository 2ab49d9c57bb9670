/*
 * Holds typed references to the views of the dialog_activation_transfer layout: two buttons, two
 * EditText inputs, an image and five text views, so callers need no repeated lookups. Either
 * inflate overload turns the layout resource into a view tree and passes its root to bind. bind
 * resolves each required child by ID and builds the instance through the private constructor. bind
 * can also be called directly on a tree inflated elsewhere. All fields are final and set once, so
 * an instance stays tied to the one view tree it was built from.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;

/**
 * Binding for R.layout.dialog_activation_transfer
 */
public final class DialogActivationTransferBinding implements ViewBinding {

    /**
     * Root of the bound tree, kept private and exposed only through getRoot; bind requires it to
     * be a ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton btnCancel;

    @NonNull
    public final MaterialButton btnConfirm;

    /**
     * Not a separate child: bind stores the root object here too, so dialogContainer and getRoot()
     * refer to the same view.
     */
    @NonNull
    public final ConstraintLayout dialogContainer;

    @NonNull
    public final EditText etDeviceId1;

    @NonNull
    public final EditText etOrderNo;

    @NonNull
    public final ImageView ivTitle;

    @NonNull
    public final TextView tvDescription;

    @NonNull
    public final TextView tvFieldLabel1;

    @NonNull
    public final TextView tvFieldLabel2;

    @NonNull
    public final TextView tvRemaining;

    @NonNull
    public final TextView tvTitle;

    /**
     * Private so that instances come only from bind, which has already null-checked every
     * looked-up argument.
     */
    private DialogActivationTransferBinding(@NonNull ConstraintLayout rootView,
                                            @NonNull MaterialButton btnCancel,
                                            @NonNull MaterialButton btnConfirm,
                                            @NonNull ConstraintLayout dialogContainer,
                                            @NonNull EditText etDeviceId1,
                                            @NonNull EditText etOrderNo,
                                            @NonNull ImageView ivTitle,
                                            @NonNull TextView tvDescription,
                                            @NonNull TextView tvFieldLabel1,
                                            @NonNull TextView tvFieldLabel2,
                                            @NonNull TextView tvRemaining,
                                            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnConfirm = btnConfirm;
        this.dialogContainer = dialogContainer;
        this.etDeviceId1 = etDeviceId1;
        this.etOrderNo = etOrderNo;
        this.ivTitle = ivTitle;
        this.tvDescription = tvDescription;
        this.tvFieldLabel1 = tvFieldLabel1;
        this.tvFieldLabel2 = tvFieldLabel2;
        this.tvRemaining = tvRemaining;
        this.tvTitle = tvTitle;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false): no parent supplies layout parameters for the root,
     * and nothing is attached.
     */
    @NonNull
    public static DialogActivationTransferBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogActivationTransferBinding inflate(@NonNull LayoutInflater inflater,
                                                           @Nullable ViewGroup parent,
                                                           boolean attachToParent) {
        // The inflater is always told not to attach, so the returned view is the layout's own root
        // rather than the parent, which inflate would return when attaching; parent, when given,
        // only supplies layout parameters.
        View root = inflater.inflate(R.layout.dialog_activation_transfer, parent, false);
        // Precondition: attachToParent true needs a non-null parent, because addView is called on
        // it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogActivationTransferBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup, so when a lookup returns null it still holds the ID
        // of the view that was not found.
        int id;
        // Any null result breaks out of this labeled block to the throw below; reaching the return
        // means all ten looked-up children were found.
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

            // The root itself serves as dialogContainer, so no lookup or null check is done; the
            // cast throws ClassCastException if the layout root is not a ConstraintLayout.
            ConstraintLayout dialogContainer = (ConstraintLayout) rootView;

            id = R.id.etDeviceId1;
            EditText etDeviceId1 = ViewBindings.findChildViewById(rootView, id);
            if (etDeviceId1 == null) {
                break missingId;
            }

            id = R.id.etOrderNo;
            EditText etOrderNo = ViewBindings.findChildViewById(rootView, id);
            if (etOrderNo == null) {
                break missingId;
            }

            id = R.id.ivTitle;
            ImageView ivTitle = ViewBindings.findChildViewById(rootView, id);
            if (ivTitle == null) {
                break missingId;
            }

            id = R.id.tvDescription;
            TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
            if (tvDescription == null) {
                break missingId;
            }

            id = R.id.tvFieldLabel1;
            TextView tvFieldLabel1 = ViewBindings.findChildViewById(rootView, id);
            if (tvFieldLabel1 == null) {
                break missingId;
            }

            id = R.id.tvFieldLabel2;
            TextView tvFieldLabel2 = ViewBindings.findChildViewById(rootView, id);
            if (tvFieldLabel2 == null) {
                break missingId;
            }

            id = R.id.tvRemaining;
            TextView tvRemaining = ViewBindings.findChildViewById(rootView, id);
            if (tvRemaining == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            return new DialogActivationTransferBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
                    dialogContainer, etDeviceId1, etOrderNo, ivTitle, tvDescription, tvFieldLabel1,
                    tvFieldLabel2, tvRemaining, tvTitle);
        }
        // Only the first missing view in check order is reported. For example, if btnCancel is
        // present but btnConfirm and etOrderNo are both absent, id equals R.id.btnConfirm at the
        // break, and the message names that resource.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
