/*
 * Binds the view_hour_select layout, which holds four groups, dawn, am, pm and night, each with an
 * All checkbox and a top and a bottom GridLayout, twelve views in all. Both inflate overloads end
 * in bind, which requires every one of the twelve before it builds the binding. How the checkboxes
 * and grids relate is left to the caller, which reads these public final fields. A layout change
 * that removes one of these ids fails at bind time with its name rather than later as a null
 * field.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class ViewHourSelectBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * CheckBox for the am group; the same pattern repeats for dawn, night and pm below.
   */
  @NonNull
  public final CheckBox amAll;

  @NonNull
  public final GridLayout amGridBottom;

  @NonNull
  public final GridLayout amGridTop;

  @NonNull
  public final CheckBox dawnAll;

  @NonNull
  public final GridLayout dawnGridBottom;

  @NonNull
  public final GridLayout dawnGridTop;

  @NonNull
  public final CheckBox nightAll;

  @NonNull
  public final GridLayout nightGridBottom;

  @NonNull
  public final GridLayout nightGridTop;

  @NonNull
  public final CheckBox pmAll;

  @NonNull
  public final GridLayout pmGridBottom;

  @NonNull
  public final GridLayout pmGridTop;

  private ViewHourSelectBinding(@NonNull LinearLayout rootView, @NonNull CheckBox amAll,
      @NonNull GridLayout amGridBottom, @NonNull GridLayout amGridTop, @NonNull CheckBox dawnAll,
      @NonNull GridLayout dawnGridBottom, @NonNull GridLayout dawnGridTop,
      @NonNull CheckBox nightAll, @NonNull GridLayout nightGridBottom,
      @NonNull GridLayout nightGridTop, @NonNull CheckBox pmAll, @NonNull GridLayout pmGridBottom,
      @NonNull GridLayout pmGridTop) {
    this.rootView = rootView;
    this.amAll = amAll;
    this.amGridBottom = amGridBottom;
    this.amGridTop = amGridTop;
    this.dawnAll = dawnAll;
    this.dawnGridBottom = dawnGridBottom;
    this.dawnGridTop = dawnGridTop;
    this.nightAll = nightAll;
    this.nightGridBottom = nightGridBottom;
    this.nightGridTop = nightGridTop;
    this.pmAll = pmAll;
    this.pmGridBottom = pmGridBottom;
    this.pmGridTop = pmGridTop;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHourSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller places getRoot into a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHourSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes the root's layout parameters without attaching it, so the inflated layout
    // root is what gets bound. When attachToParent is true, parent must be non-null because
    // addView is called on it.
    View root = inflater.inflate(R.layout.view_hour_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHourSelectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup first records its id, so a break leaves id set to the view that could not be
    // found. Groups are checked am, dawn, night, then pm, each as All, bottom grid, top grid. If
    // pmAll and nightGridTop are both absent, the error names nightGridTop.
    missingId: {
      id = R.id.amAll;
      // The search covers the descendants of rootView and returns null when none has this id or
      // when rootView has no children.
      CheckBox amAll = ViewBindings.findChildViewById(rootView, id);
      if (amAll == null) {
        break missingId;
      }

      id = R.id.amGridBottom;
      GridLayout amGridBottom = ViewBindings.findChildViewById(rootView, id);
      if (amGridBottom == null) {
        break missingId;
      }

      id = R.id.amGridTop;
      GridLayout amGridTop = ViewBindings.findChildViewById(rootView, id);
      if (amGridTop == null) {
        break missingId;
      }

      id = R.id.dawnAll;
      CheckBox dawnAll = ViewBindings.findChildViewById(rootView, id);
      if (dawnAll == null) {
        break missingId;
      }

      id = R.id.dawnGridBottom;
      GridLayout dawnGridBottom = ViewBindings.findChildViewById(rootView, id);
      if (dawnGridBottom == null) {
        break missingId;
      }

      id = R.id.dawnGridTop;
      GridLayout dawnGridTop = ViewBindings.findChildViewById(rootView, id);
      if (dawnGridTop == null) {
        break missingId;
      }

      id = R.id.nightAll;
      CheckBox nightAll = ViewBindings.findChildViewById(rootView, id);
      if (nightAll == null) {
        break missingId;
      }

      id = R.id.nightGridBottom;
      GridLayout nightGridBottom = ViewBindings.findChildViewById(rootView, id);
      if (nightGridBottom == null) {
        break missingId;
      }

      id = R.id.nightGridTop;
      GridLayout nightGridTop = ViewBindings.findChildViewById(rootView, id);
      if (nightGridTop == null) {
        break missingId;
      }

      id = R.id.pmAll;
      CheckBox pmAll = ViewBindings.findChildViewById(rootView, id);
      if (pmAll == null) {
        break missingId;
      }

      id = R.id.pmGridBottom;
      GridLayout pmGridBottom = ViewBindings.findChildViewById(rootView, id);
      if (pmGridBottom == null) {
        break missingId;
      }

      id = R.id.pmGridTop;
      GridLayout pmGridTop = ViewBindings.findChildViewById(rootView, id);
      if (pmGridTop == null) {
        break missingId;
      }

      // Reached only after all twelve views were found; a root that is not a LinearLayout makes
      // this cast throw ClassCastException.
      return new ViewHourSelectBinding((LinearLayout) rootView, amAll, amGridBottom, amGridTop,
          dawnAll, dawnGridBottom, dawnGridTop, nightAll, nightGridBottom, nightGridTop, pmAll,
          pmGridBottom, pmGridTop);
    }
    // getResourceName gives the readable name of the missing id for the message, and throws on its
    // own if the id cannot be resolved in these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
