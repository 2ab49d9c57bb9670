/*
 * Binds the dialog_activation_transfer_confirm layout to final fields: two MaterialButtons, an
 * ImageView held as btnCopyConfirm, a FrameLayout message container, a ConstraintLayout Barrier, a
 * title image and two text views. The inflate overloads create the view tree and pass its root to
 * bind. bind looks up each child by ID, stops at the first one missing, and otherwise calls the
 * private constructor. The instance is immutable and refers to exactly one inflated tree.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;

/**
 * Binding for R.layout.dialog_activation_transfer_confirm
 */
public final class DialogActivationTransferConfirmBinding implements ViewBinding {

    /**
     * Private root, returned by getRoot; the same object is also exposed publicly as
     * dialogContainer.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton btnCancel;

    @NonNull
    public final MaterialButton btnConfirm;

    /**
     * Typed as an ImageView rather than a button class; bind finds it under the underscore ID
     * btn_copy_confirm, unlike the camel-case IDs of the other fields.
     */
    @NonNull
    public final ImageView btnCopyConfirm;

    @NonNull
    public final ConstraintLayout dialogContainer;

    @NonNull
    public final ImageView ivTitle;

    @NonNull
    public final FrameLayout messageContainer;

    /**
     * A Barrier is a ConstraintLayout helper that positions other views and draws nothing itself,
     * yet it is still required: if it is removed from the layout, bind throws.
     */
    @NonNull
    public final Barrier titleBarrierBottom;

    @NonNull
    public final TextView tvMessage;

    @NonNull
    public final TextView tvTitle;

    /**
     * Reachable only from bind, after every looked-up view has passed its null check.
     */
    private DialogActivationTransferConfirmBinding(@NonNull ConstraintLayout rootView,
                                                   @NonNull MaterialButton btnCancel,
                                                   @NonNull MaterialButton btnConfirm,
                                                   @NonNull ImageView btnCopyConfirm,
                                                   @NonNull ConstraintLayout dialogContainer,
                                                   @NonNull ImageView ivTitle,
                                                   @NonNull FrameLayout messageContainer,
                                                   @NonNull Barrier titleBarrierBottom,
                                                   @NonNull TextView tvMessage,
                                                   @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnConfirm = btnConfirm;
        this.btnCopyConfirm = btnCopyConfirm;
        this.dialogContainer = dialogContainer;
        this.ivTitle = ivTitle;
        this.messageContainer = messageContainer;
        this.titleBarrierBottom = titleBarrierBottom;
        this.tvMessage = tvMessage;
        this.tvTitle = tvTitle;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogActivationTransferConfirmBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attachment, so the root's layout parameters are not resolved
        // against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogActivationTransferConfirmBinding inflate(@NonNull LayoutInflater inflater,
                                                                  @Nullable ViewGroup parent,
                                                                  boolean attachToParent) {
        // attachToRoot is always false here so the returned view is the layout root, which bind
        // needs; attaching, if asked for, happens on the next lines.
        View root = inflater.inflate(R.layout.dialog_activation_transfer_confirm, parent, false);
        // Requires a non-null parent when true, since addView is invoked on it without a check.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogActivationTransferConfirmBinding bind(@NonNull View rootView) {
        // Tracks the ID currently being looked up; it is read only on the failure path, to build
        // the error message.
        int id;
        // The labeled block turns each failed lookup into a jump to the single throw after it,
        // skipping the constructor call.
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

            id = R.id.btn_copy_confirm;
            ImageView btnCopyConfirm = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyConfirm == null) {
                break missingId;
            }

            // Taken from the root rather than looked up, so this step cannot fail by returning
            // null; it casts, and throws ClassCastException if the root is another type.
            ConstraintLayout dialogContainer = (ConstraintLayout) rootView;

            id = R.id.ivTitle;
            ImageView ivTitle = ViewBindings.findChildViewById(rootView, id);
            if (ivTitle == null) {
                break missingId;
            }

            id = R.id.messageContainer;
            FrameLayout messageContainer = ViewBindings.findChildViewById(rootView, id);
            if (messageContainer == null) {
                break missingId;
            }

            id = R.id.titleBarrierBottom;
            // Found by ID like any other view, since the Barrier is a View subclass in the tree.
            Barrier titleBarrierBottom = ViewBindings.findChildViewById(rootView, id);
            if (titleBarrierBottom == null) {
                break missingId;
            }

            id = R.id.tvMessage;
            TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
            if (tvMessage == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            return new DialogActivationTransferConfirmBinding((ConstraintLayout) rootView, btnCancel,
                    btnConfirm, btnCopyConfirm, dialogContainer, ivTitle, messageContainer,
                    titleBarrierBottom, tvMessage, tvTitle);
        }
        // For example, with btnCopyConfirm absent, id holds R.id.btn_copy_confirm and the message
        // ends with that resource's full name from getResourceName.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
