/*
 * Gives typed access to the four views of the activity_barrage layout. inflate builds the tree,
 * and bind checks that each view is present before the constructor runs. Lookups follow a fixed
 * order and stop at the first absent id with an exception, so an instance exists only for a
 * complete tree.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;
import com.renvoro.alarm.view.BarrageRenderView;

public final class ActivityBarrageBinding implements ViewBinding {
  /**
   * Root passed to bind and cast to FrameLayout there, and getRoot returns it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BarrageRenderView barrageRenderView;

  @NonNull
  public final ImageButton btnBarrageClose;

  @NonNull
  public final ImageButton btnBarrageRotate;

  /**
   * Typed as plain View, so any view class under this id is accepted.
   */
  @NonNull
  public final View touchLayer;

  private ActivityBarrageBinding(@NonNull FrameLayout rootView,
      @NonNull BarrageRenderView barrageRenderView, @NonNull ImageButton btnBarrageClose,
      @NonNull ImageButton btnBarrageRotate, @NonNull View touchLayer) {
    this.rootView = rootView;
    this.barrageRenderView = barrageRenderView;
    this.btnBarrageClose = btnBarrageClose;
    this.btnBarrageRotate = btnBarrageRotate;
    this.touchLayer = touchLayer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBarrageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBarrageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag passed here is always false, and attaching is done by hand below; parent
    // must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_barrage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBarrageBinding bind(@NonNull View rootView) {
    int id;
    // id holds the id of the lookup in progress, so a break leaves the absent view's id for the
    // message.
    missingId: {
      id = R.id.barrageRenderView;
      BarrageRenderView barrageRenderView = ViewBindings.findChildViewById(rootView, id);
      if (barrageRenderView == null) {
        break missingId;
      }

      id = R.id.btnBarrageClose;
      ImageButton btnBarrageClose = ViewBindings.findChildViewById(rootView, id);
      if (btnBarrageClose == null) {
        break missingId;
      }

      id = R.id.btnBarrageRotate;
      ImageButton btnBarrageRotate = ViewBindings.findChildViewById(rootView, id);
      if (btnBarrageRotate == null) {
        break missingId;
      }

      id = R.id.touchLayer;
      View touchLayer = ViewBindings.findChildViewById(rootView, id);
      if (touchLayer == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the layout root is not a FrameLayout, which
      // can only happen after all four lookups have passed.
      return new ActivityBarrageBinding((FrameLayout) rootView, barrageRenderView,
          btnBarrageClose, btnBarrageRotate, touchLayer);
    }
    // Resource name of the first id not found, which is placed into the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
