/*
 * Gives typed access to the work hero header: a FrameLayout root and seven text views. bind casts
 * the root first, then looks up the seven texts in alphabetical id order, and throws on the first
 * one missing. The root is stored twice, as rootView returned by getRoot and as the public
 * toolsPageHeader field, so either name reaches the same header view. Both inflate overloads load
 * one layout resource and end in bind, so all three creation paths apply the same checks.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class LayoutToolsWorkHeroBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Assigned from the cast root in bind, not from a lookup; a root that is not a FrameLayout fails
   * the cast before any text is checked.
   */
  @NonNull
  public final FrameLayout toolsPageHeader;

  @NonNull
  public final TextView tvWorkDaysLine;

  @NonNull
  public final TextView tvWorkHeroAction;

  @NonNull
  public final TextView tvWorkHeroTitle;

  @NonNull
  public final TextView tvWorkScheduleSummary;

  @NonNull
  public final TextView tvWorkStatusLine;

  @NonNull
  public final TextView tvWorkUntilOff;

  @NonNull
  public final TextView tvWorkWorked;

  private LayoutToolsWorkHeroBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout toolsPageHeader, @NonNull TextView tvWorkDaysLine,
      @NonNull TextView tvWorkHeroAction, @NonNull TextView tvWorkHeroTitle,
      @NonNull TextView tvWorkScheduleSummary, @NonNull TextView tvWorkStatusLine,
      @NonNull TextView tvWorkUntilOff, @NonNull TextView tvWorkWorked) {
    this.rootView = rootView;
    this.toolsPageHeader = toolsPageHeader;
    this.tvWorkDaysLine = tvWorkDaysLine;
    this.tvWorkHeroAction = tvWorkHeroAction;
    this.tvWorkHeroTitle = tvWorkHeroTitle;
    this.tvWorkScheduleSummary = tvWorkScheduleSummary;
    this.tvWorkStatusLine = tvWorkStatusLine;
    this.tvWorkUntilOff = tvWorkUntilOff;
    this.tvWorkWorked = tvWorkWorked;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutToolsWorkHeroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolsWorkHeroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets its LayoutParams apply to the FrameLayout
    // without attaching it. Asking to attach with a null parent would throw at addView.
    View root = inflater.inflate(R.layout.layout_tools_work_hero, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutToolsWorkHeroBinding bind(@NonNull View rootView) {
    FrameLayout toolsPageHeader = (FrameLayout) rootView;
    // Tracks the current lookup; a break leaves it on the first absent id, which getResourceName
    // turns into the exception text.
    int id;
    missingId: {
      id = R.id.tvWorkDaysLine;
      TextView tvWorkDaysLine = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkDaysLine == null) {
        break missingId;
      }

      id = R.id.tvWorkHeroAction;
      TextView tvWorkHeroAction = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkHeroAction == null) {
        break missingId;
      }

      id = R.id.tvWorkHeroTitle;
      TextView tvWorkHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkHeroTitle == null) {
        break missingId;
      }

      id = R.id.tvWorkScheduleSummary;
      TextView tvWorkScheduleSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkScheduleSummary == null) {
        break missingId;
      }

      id = R.id.tvWorkStatusLine;
      TextView tvWorkStatusLine = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkStatusLine == null) {
        break missingId;
      }

      id = R.id.tvWorkUntilOff;
      TextView tvWorkUntilOff = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkUntilOff == null) {
        break missingId;
      }

      id = R.id.tvWorkWorked;
      TextView tvWorkWorked = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkWorked == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed, so every @NonNull field holds a view.
      return new LayoutToolsWorkHeroBinding((FrameLayout) rootView, toolsPageHeader, tvWorkDaysLine,
          tvWorkHeroAction, tvWorkHeroTitle, tvWorkScheduleSummary, tvWorkStatusLine,
          tvWorkUntilOff, tvWorkWorked);
    }
    // For example, this reads "com.renvoro.alarm:id/tvWorkUntilOff" if that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName itself throws Resources.NotFoundException if the id is unknown to the root's
    // resources.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
