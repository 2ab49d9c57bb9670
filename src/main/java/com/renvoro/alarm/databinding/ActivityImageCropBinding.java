/*
 * Gives typed access to the six child views of the activity_image_crop layout, plus its
 * FrameLayout root. inflate builds the tree and hands the root to bind. bind finds each view by id
 * in field order and throws on the first one that is absent, so the constructor only ever receives
 * non-null views.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;
import com.renvoro.alarm.ui.alarm.CropOverlayView;

public final class ActivityImageCropBinding implements ViewBinding {
  /**
   * The view given to bind, cast to FrameLayout, and getRoot returns it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnCancel;

  @NonNull
  public final ImageButton btnConfirm;

  @NonNull
  public final FrameLayout cropContainer;

  /**
   * Typed with the app's CropOverlayView, so the view under this id must be that class or a
   * subclass, or bind's assignment throws ClassCastException.
   */
  @NonNull
  public final CropOverlayView cropOverlay;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView tvTitle;

  private ActivityImageCropBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnCancel,
      @NonNull ImageButton btnConfirm, @NonNull FrameLayout cropContainer,
      @NonNull CropOverlayView cropOverlay, @NonNull ImageView imageView,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.cropContainer = cropContainer;
    this.cropOverlay = cropOverlay;
    this.imageView = imageView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageCropBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageCropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the layout root, not the parent, is returned; parent must be non-null
    // if attachToParent is true.
    View root = inflater.inflate(R.layout.activity_image_crop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageCropBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first stores its id, so a break to the error path leaves the id of the view
    // that was not found.
    missingId: {
      id = R.id.btnCancel;
      ImageButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      ImageButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.cropContainer;
      FrameLayout cropContainer = ViewBindings.findChildViewById(rootView, id);
      if (cropContainer == null) {
        break missingId;
      }

      id = R.id.cropOverlay;
      CropOverlayView cropOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cropOverlay == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when the layout root is not a FrameLayout.
      return new ActivityImageCropBinding((FrameLayout) rootView, btnCancel, btnConfirm,
          cropContainer, cropOverlay, imageView, tvTitle);
    }
    // Resource name of the first absent id, used in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
