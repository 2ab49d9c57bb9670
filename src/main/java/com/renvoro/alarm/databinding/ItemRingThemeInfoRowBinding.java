/*
 * Gives typed access to the item_ring_theme_info_row layout, a MaterialCardView root holding a
 * title and a description text view. The inflate overloads create the layout and pass its root to
 * bind, which finds both children by id for the private constructor.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.renvoro.alarm.R;

public final class ItemRingThemeInfoRowBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView themeRowDesc;

  @NonNull
  public final TextView themeRowTitle;

  private ItemRingThemeInfoRowBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView themeRowDesc, @NonNull TextView themeRowTitle) {
    this.rootView = rootView;
    this.themeRowDesc = themeRowDesc;
    this.themeRowTitle = themeRowTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRingThemeInfoRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRingThemeInfoRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is this card, not the parent. Any attaching is
    // done by addView below.
    View root = inflater.inflate(R.layout.item_ring_theme_info_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRingThemeInfoRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The description is looked up first, so if both texts are absent the error names
    // theme_row_desc.
    missingId: {
      id = R.id.theme_row_desc;
      TextView themeRowDesc = ViewBindings.findChildViewById(rootView, id);
      if (themeRowDesc == null) {
        break missingId;
      }

      id = R.id.theme_row_title;
      TextView themeRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (themeRowTitle == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView only after both children are found, so a wrong root
      // type then surfaces as ClassCastException.
      return new ItemRingThemeInfoRowBinding((MaterialCardView) rootView, themeRowDesc,
          themeRowTitle);
    }
    // id still holds the id whose lookup returned null, and its package:type/entry name ends the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
