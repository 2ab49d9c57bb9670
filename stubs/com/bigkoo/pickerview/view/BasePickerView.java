// Stand-in for com.bigkoo.pickerview.view.BasePickerView of the Android-PickerView library (no registry serves it).
// Only the members the app calls: the dialog, its content container, show and dismiss.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class BasePickerView {
    protected final Context context;
    protected final FrameLayout rootView;
    protected final FrameLayout dialogContainerLayout;
    private final boolean isDialog;
    private Dialog dialog;

    protected BasePickerView(Context context, boolean isDialog) {
        this.context = context;
        this.isDialog = isDialog;
        rootView = new FrameLayout(context);
        dialogContainerLayout = new FrameLayout(context);
        rootView.addView(dialogContainerLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (isDialog) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(rootView);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
    }

    /** The dialog in dialog mode, else null. */
    public Dialog getDialog() {
        return dialog;
    }

    /** The container that holds the picker's content. */
    public ViewGroup getDialogContainerLayout() {
        return dialogContainerLayout;
    }

    public void show() {
        if (isDialog) {
            if (dialog != null) dialog.show();
        } else if (context instanceof Activity && rootView.getParent() == null) {
            // Unlike the library, which animates the picker in and out, this stub adds the view
            // here and removes it in dismiss at once, with no animation.
            ViewGroup decor = ((Activity) context).findViewById(android.R.id.content);
            decor.addView(rootView);
        }
    }

    public void dismiss() {
        if (isDialog) {
            if (dialog != null) dialog.dismiss();
        } else if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }
}
