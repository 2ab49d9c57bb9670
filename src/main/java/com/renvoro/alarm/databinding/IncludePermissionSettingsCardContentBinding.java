/*
 * Holds typed references to the views of the include_permission_settings_card_content layout, so
 * callers reach them without repeated lookups. Either inflate overload builds the view tree and
 * passes its root to bind. bind looks up twenty children by ID and hands them, with the root, to
 * the private constructor. The children form five sets (autoStart, backgroundRun, lockScreen,
 * notification and overlay), each made of a card, a title text, a description text and a button.
 * Every field is final and set once, so a binding reflects only the tree it was bound to.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.renvoro.alarm.R;

public final class IncludePermissionSettingsCardContentBinding implements ViewBinding {
  /**
   * Root of the bound tree. bind casts the view it is given to LinearLayout, and that cast happens
   * only after all twenty lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The autoStart set: description, button, card and title, looked up first in bind and in this
   * order.
   */
  @NonNull
  public final TextView autoStartDescription;

  @NonNull
  public final MaterialButton autoStartManualButton;

  @NonNull
  public final MaterialCardView autoStartPermissionGroup;

  @NonNull
  public final TextView autoStartTitle;

  /**
   * The backgroundRun set, whose title field is named bgRunTitle.
   */
  @NonNull
  public final TextView backgroundRunDescription;

  @NonNull
  public final MaterialButton backgroundRunManualButton;

  @NonNull
  public final MaterialCardView backgroundRunPermissionGroup;

  @NonNull
  public final TextView bgRunTitle;

  /**
   * The lockScreen set, whose title field is lockScreenTitleText.
   */
  @NonNull
  public final TextView lockScreenDescription;

  @NonNull
  public final MaterialButton lockScreenManualButton;

  @NonNull
  public final MaterialCardView lockScreenPermissionGroup;

  @NonNull
  public final TextView lockScreenTitleText;

  /**
   * The notification set, whose title field is notifyTitle.
   */
  @NonNull
  public final TextView notificationDescription;

  @NonNull
  public final MaterialButton notificationManualButton;

  @NonNull
  public final MaterialCardView notificationPermissionGroup;

  @NonNull
  public final TextView notifyTitle;

  /**
   * The overlay set; overlayTitle is the last lookup bind performs.
   */
  @NonNull
  public final TextView overlayDescription;

  @NonNull
  public final MaterialButton overlayManualButton;

  @NonNull
  public final MaterialCardView overlayPermissionGroup;

  @NonNull
  public final TextView overlayTitle;

  /**
   * Private, so the only path to an instance is bind, which calls it only after every lookup has
   * returned a non-null view.
   */
  private IncludePermissionSettingsCardContentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView autoStartDescription, @NonNull MaterialButton autoStartManualButton,
      @NonNull MaterialCardView autoStartPermissionGroup, @NonNull TextView autoStartTitle,
      @NonNull TextView backgroundRunDescription,
      @NonNull MaterialButton backgroundRunManualButton,
      @NonNull MaterialCardView backgroundRunPermissionGroup, @NonNull TextView bgRunTitle,
      @NonNull TextView lockScreenDescription, @NonNull MaterialButton lockScreenManualButton,
      @NonNull MaterialCardView lockScreenPermissionGroup, @NonNull TextView lockScreenTitleText,
      @NonNull TextView notificationDescription, @NonNull MaterialButton notificationManualButton,
      @NonNull MaterialCardView notificationPermissionGroup, @NonNull TextView notifyTitle,
      @NonNull TextView overlayDescription, @NonNull MaterialButton overlayManualButton,
      @NonNull MaterialCardView overlayPermissionGroup, @NonNull TextView overlayTitle) {
    this.rootView = rootView;
    this.autoStartDescription = autoStartDescription;
    this.autoStartManualButton = autoStartManualButton;
    this.autoStartPermissionGroup = autoStartPermissionGroup;
    this.autoStartTitle = autoStartTitle;
    this.backgroundRunDescription = backgroundRunDescription;
    this.backgroundRunManualButton = backgroundRunManualButton;
    this.backgroundRunPermissionGroup = backgroundRunPermissionGroup;
    this.bgRunTitle = bgRunTitle;
    this.lockScreenDescription = lockScreenDescription;
    this.lockScreenManualButton = lockScreenManualButton;
    this.lockScreenPermissionGroup = lockScreenPermissionGroup;
    this.lockScreenTitleText = lockScreenTitleText;
    this.notificationDescription = notificationDescription;
    this.notificationManualButton = notificationManualButton;
    this.notificationPermissionGroup = notificationPermissionGroup;
    this.notifyTitle = notifyTitle;
    this.overlayDescription = overlayDescription;
    this.overlayManualButton = overlayManualButton;
    this.overlayPermissionGroup = overlayPermissionGroup;
    this.overlayTitle = overlayTitle;
  }

  /**
   * Returns the same view that was passed to bind, typed as LinearLayout so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the XML root's layout_ attributes are not
   * turned into layout params; the caller adds the view to a hierarchy itself.
   */
  @NonNull
  public static IncludePermissionSettingsCardContentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludePermissionSettingsCardContentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params, but attaching stays false so
    // the returned root is the inflated view rather than the parent.
    View root = inflater.inflate(R.layout.include_permission_settings_card_content, parent, false);
    // attachToParent true requires a non-null parent, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludePermissionSettingsCardContentBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names exactly the view that was
    // not found.
    int id;
    // Any failed lookup breaks out of this labeled block to the throw below, and only a full run
    // reaches the return. The label and the String declared after the block share a name, which
    // Java allows because labels and variables are separate namespaces.
    missingId: {
      id = R.id.autoStartDescription;
      // findChildViewById searches the root's children and their descendants, not the root itself,
      // and returns null instead of throwing when nothing matches.
      TextView autoStartDescription = ViewBindings.findChildViewById(rootView, id);
      if (autoStartDescription == null) {
        break missingId;
      }

      id = R.id.autoStartManualButton;
      MaterialButton autoStartManualButton = ViewBindings.findChildViewById(rootView, id);
      if (autoStartManualButton == null) {
        break missingId;
      }

      id = R.id.autoStartPermissionGroup;
      MaterialCardView autoStartPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (autoStartPermissionGroup == null) {
        break missingId;
      }

      id = R.id.autoStartTitle;
      TextView autoStartTitle = ViewBindings.findChildViewById(rootView, id);
      // Example: if only autoStartTitle is absent, the first three lookups succeed, id is left at
      // R.id.autoStartTitle, and the message names that resource.
      if (autoStartTitle == null) {
        break missingId;
      }

      id = R.id.backgroundRunDescription;
      TextView backgroundRunDescription = ViewBindings.findChildViewById(rootView, id);
      if (backgroundRunDescription == null) {
        break missingId;
      }

      id = R.id.backgroundRunManualButton;
      MaterialButton backgroundRunManualButton = ViewBindings.findChildViewById(rootView, id);
      if (backgroundRunManualButton == null) {
        break missingId;
      }

      id = R.id.backgroundRunPermissionGroup;
      MaterialCardView backgroundRunPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (backgroundRunPermissionGroup == null) {
        break missingId;
      }

      id = R.id.bgRunTitle;
      TextView bgRunTitle = ViewBindings.findChildViewById(rootView, id);
      if (bgRunTitle == null) {
        break missingId;
      }

      id = R.id.lockScreenDescription;
      TextView lockScreenDescription = ViewBindings.findChildViewById(rootView, id);
      if (lockScreenDescription == null) {
        break missingId;
      }

      id = R.id.lockScreenManualButton;
      MaterialButton lockScreenManualButton = ViewBindings.findChildViewById(rootView, id);
      if (lockScreenManualButton == null) {
        break missingId;
      }

      id = R.id.lockScreenPermissionGroup;
      MaterialCardView lockScreenPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (lockScreenPermissionGroup == null) {
        break missingId;
      }

      id = R.id.lockScreenTitleText;
      TextView lockScreenTitleText = ViewBindings.findChildViewById(rootView, id);
      if (lockScreenTitleText == null) {
        break missingId;
      }

      id = R.id.notificationDescription;
      TextView notificationDescription = ViewBindings.findChildViewById(rootView, id);
      if (notificationDescription == null) {
        break missingId;
      }

      id = R.id.notificationManualButton;
      MaterialButton notificationManualButton = ViewBindings.findChildViewById(rootView, id);
      if (notificationManualButton == null) {
        break missingId;
      }

      id = R.id.notificationPermissionGroup;
      MaterialCardView notificationPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (notificationPermissionGroup == null) {
        break missingId;
      }

      id = R.id.notifyTitle;
      TextView notifyTitle = ViewBindings.findChildViewById(rootView, id);
      if (notifyTitle == null) {
        break missingId;
      }

      id = R.id.overlayDescription;
      TextView overlayDescription = ViewBindings.findChildViewById(rootView, id);
      if (overlayDescription == null) {
        break missingId;
      }

      id = R.id.overlayManualButton;
      MaterialButton overlayManualButton = ViewBindings.findChildViewById(rootView, id);
      if (overlayManualButton == null) {
        break missingId;
      }

      id = R.id.overlayPermissionGroup;
      MaterialCardView overlayPermissionGroup = ViewBindings.findChildViewById(rootView, id);
      if (overlayPermissionGroup == null) {
        break missingId;
      }

      id = R.id.overlayTitle;
      TextView overlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (overlayTitle == null) {
        break missingId;
      }

      // All references are non-null here, matching the @NonNull fields. The argument order must
      // follow the constructor's parameters, because many share a type and a swap would still
      // compile.
      return new IncludePermissionSettingsCardContentBinding((LinearLayout) rootView,
          autoStartDescription, autoStartManualButton, autoStartPermissionGroup, autoStartTitle,
          backgroundRunDescription, backgroundRunManualButton, backgroundRunPermissionGroup,
          bgRunTitle, lockScreenDescription, lockScreenManualButton, lockScreenPermissionGroup,
          lockScreenTitleText, notificationDescription, notificationManualButton,
          notificationPermissionGroup, notifyTitle, overlayDescription, overlayManualButton,
          overlayPermissionGroup, overlayTitle);
    }
    // Turns the numeric ID into its full package:type/entry resource name for the message; this
    // runs only when a lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Raised as NullPointerException at bind time, so a layout edit that drops or renames one of
    // these IDs shows up here rather than when the field is later used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
