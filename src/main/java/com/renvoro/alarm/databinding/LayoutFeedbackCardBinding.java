/*
 * Binds the feedback card's views onto a parent ViewGroup that the layout is inflated straight
 * into, so the binding's root is the caller's parent rather than a new top-level view. inflate
 * adds the layout's views under the parent, then calls bind on the parent. bind finds six
 * descendants by id and throws a NullPointerException naming the first one missing. There is no
 * parent-less inflate and no attachToParent flag.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvoro.alarm.R;
import com.renvoro.alarm.ui.common.AlwaysClickableTextView;

public final class LayoutFeedbackCardBinding implements ViewBinding {
  /**
   * Typed as plain View and never cast, since it holds whatever view bind was given, such as the
   * parent passed to inflate.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AlwaysClickableTextView clearFeedbackBtn;

  @NonNull
  public final TextInputEditText feedbackEdit;

  @NonNull
  public final TextInputLayout feedbackInputLayout;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final AlwaysClickableTextView submitFeedbackBtn;

  @NonNull
  public final TextView unboundEmailHint;

  private LayoutFeedbackCardBinding(@NonNull View rootView,
      @NonNull AlwaysClickableTextView clearFeedbackBtn, @NonNull TextInputEditText feedbackEdit,
      @NonNull TextInputLayout feedbackInputLayout, @NonNull TextView hintText,
      @NonNull AlwaysClickableTextView submitFeedbackBtn, @NonNull TextView unboundEmailHint) {
    this.rootView = rootView;
    this.clearFeedbackBtn = clearFeedbackBtn;
    this.feedbackEdit = feedbackEdit;
    this.feedbackInputLayout = feedbackInputLayout;
    this.hintText = hintText;
    this.submitFeedbackBtn = submitFeedbackBtn;
    this.unboundEmailHint = unboundEmailHint;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFeedbackCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects null with the message "parent" before any inflation. The NonNull annotation alone
    // does not stop a null at run time.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches when parent is non-null, so the layout's views end up
    // under parent and the return value is not needed. bind then searches parent for them.
    inflater.inflate(R.layout.layout_feedback_card, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutFeedbackCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.clear_feedback_btn;
      // The lookup matches by id only. If the view under this id is not an
      // AlwaysClickableTextView, the assignment throws ClassCastException.
      AlwaysClickableTextView clearFeedbackBtn = ViewBindings.findChildViewById(rootView, id);
      if (clearFeedbackBtn == null) {
        break missingId;
      }

      id = R.id.feedback_edit;
      TextInputEditText feedbackEdit = ViewBindings.findChildViewById(rootView, id);
      if (feedbackEdit == null) {
        break missingId;
      }

      id = R.id.feedback_input_layout;
      TextInputLayout feedbackInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (feedbackInputLayout == null) {
        break missingId;
      }

      id = R.id.hint_text;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.submit_feedback_btn;
      AlwaysClickableTextView submitFeedbackBtn = ViewBindings.findChildViewById(rootView, id);
      if (submitFeedbackBtn == null) {
        break missingId;
      }

      id = R.id.unbound_email_hint;
      TextView unboundEmailHint = ViewBindings.findChildViewById(rootView, id);
      if (unboundEmailHint == null) {
        break missingId;
      }

      // rootView is passed through unchanged, so getRoot returns the same view that was searched.
      return new LayoutFeedbackCardBinding(rootView, clearFeedbackBtn, feedbackEdit,
          feedbackInputLayout, hintText, submitFeedbackBtn, unboundEmailHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
