/*
 * Holds typed references to the views of the fragment_tools layout so callers can reach them
 * without looking them up by id. inflate builds the view tree and passes its root to bind. bind
 * finds each required child in a fixed order, wraps the two included card subtrees in their own
 * binding classes, and returns a holder whose fields are all final. The first missing child stops
 * the lookup with an exception. The root must be a CoordinatorLayout, and it is exposed both by
 * getRoot and as toolsCoordinatorLayout.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvoro.alarm.R;

public final class FragmentToolsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton btnAddAlarm;

  /**
   * Holds the stub itself. bind expects a ViewStub under this id, so it has to run while the stub
   * is still in the tree, because inflating a ViewStub replaces it in its parent.
   */
  @NonNull
  public final ViewStub stubDateReminderCard;

  /**
   * Nested binding, built by passing the view found under toolsBatteryCard to that class's own
   * bind.
   */
  @NonNull
  public final LayoutToolsBatteryCardBinding toolsBatteryCard;

  /**
   * The same object as rootView, because bind casts the root instead of searching for it.
   */
  @NonNull
  public final CoordinatorLayout toolsCoordinatorLayout;

  @NonNull
  public final NestedScrollView toolsScrollView;

  @NonNull
  public final LayoutToolsTimerCardBinding toolsTimerCard;

  private FragmentToolsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton btnAddAlarm, @NonNull ViewStub stubDateReminderCard,
      @NonNull LayoutToolsBatteryCardBinding toolsBatteryCard,
      @NonNull CoordinatorLayout toolsCoordinatorLayout, @NonNull NestedScrollView toolsScrollView,
      @NonNull LayoutToolsTimerCardBinding toolsTimerCard) {
    this.rootView = rootView;
    this.btnAddAlarm = btnAddAlarm;
    this.stubDateReminderCard = stubDateReminderCard;
    this.toolsBatteryCard = toolsBatteryCard;
    this.toolsCoordinatorLayout = toolsCoordinatorLayout;
    this.toolsScrollView = toolsScrollView;
    this.toolsTimerCard = toolsTimerCard;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentToolsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout params on the XML root are not resolved against any
    // container, so the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from parent without adding
    // the view. The add happens below, and only when the caller asks for it.
    View root = inflater.inflate(R.layout.fragment_tools, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentToolsBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      id = R.id.btnAddAlarm;
      FloatingActionButton btnAddAlarm = ViewBindings.findChildViewById(rootView, id);
      if (btnAddAlarm == null) {
        break missingId;
      }

      id = R.id.stubDateReminderCard;
      ViewStub stubDateReminderCard = ViewBindings.findChildViewById(rootView, id);
      if (stubDateReminderCard == null) {
        break missingId;
      }

      id = R.id.toolsBatteryCard;
      View toolsBatteryCard = ViewBindings.findChildViewById(rootView, id);
      if (toolsBatteryCard == null) {
        break missingId;
      }
      // Only the included card's root view is found here. Mapping its children is left to that
      // card's binding class.
      LayoutToolsBatteryCardBinding binding_toolsBatteryCard = LayoutToolsBatteryCardBinding.bind(toolsBatteryCard);

      // There is no lookup here: a root of another type throws ClassCastException at this point,
      // before tools_scroll_view and toolsTimerCard are checked.
      CoordinatorLayout toolsCoordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.tools_scroll_view;
      NestedScrollView toolsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (toolsScrollView == null) {
        break missingId;
      }

      id = R.id.toolsTimerCard;
      View toolsTimerCard = ViewBindings.findChildViewById(rootView, id);
      if (toolsTimerCard == null) {
        break missingId;
      }
      LayoutToolsTimerCardBinding binding_toolsTimerCard = LayoutToolsTimerCardBinding.bind(toolsTimerCard);

      return new FragmentToolsBinding((CoordinatorLayout) rootView, btnAddAlarm,
          stubDateReminderCard, binding_toolsBatteryCard, toolsCoordinatorLayout, toolsScrollView,
          binding_toolsTimerCard);
    }
    // Yields the full resource name, e.g. "com.renvoro.alarm:id/btnAddAlarm".
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if btnAddAlarm and the stub are found but toolsBatteryCard is not, id still
    // holds R.id.toolsBatteryCard, the message ends with that name, and the later views are never
    // searched.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
