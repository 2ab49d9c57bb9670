/*
 * Gives typed access to the item_ring_theme_panel_row layout: a MaterialCardView root holding a
 * content row, an icon inside a frame tile, and five text views including panelRowBtnEdit. Both
 * inflate overloads build the layout and route its root through bind, which finds the eight
 * children by id in field order and passes them to the private constructor. bind is also the entry
 * point for a root inflated elsewhere.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.renvoro.alarm.R;

public final class ItemRingThemePanelRowBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView panelRowBtnEdit;

  @NonNull
  public final LinearLayout panelRowContent;

  @NonNull
  public final TextView panelRowDesc;

  @NonNull
  public final ImageView panelRowIcon;

  @NonNull
  public final FrameLayout panelRowIconTile;

  @NonNull
  public final TextView panelRowStatus;

  @NonNull
  public final TextView panelRowTagCurrent;

  @NonNull
  public final TextView panelRowTitle;

  private ItemRingThemePanelRowBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView panelRowBtnEdit, @NonNull LinearLayout panelRowContent,
      @NonNull TextView panelRowDesc, @NonNull ImageView panelRowIcon,
      @NonNull FrameLayout panelRowIconTile, @NonNull TextView panelRowStatus,
      @NonNull TextView panelRowTagCurrent, @NonNull TextView panelRowTitle) {
    this.rootView = rootView;
    this.panelRowBtnEdit = panelRowBtnEdit;
    this.panelRowContent = panelRowContent;
    this.panelRowDesc = panelRowDesc;
    this.panelRowIcon = panelRowIcon;
    this.panelRowIconTile = panelRowIconTile;
    this.panelRowStatus = panelRowStatus;
    this.panelRowTagCurrent = panelRowTagCurrent;
    this.panelRowTitle = panelRowTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRingThemePanelRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, no container layout params are generated for the card.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRingThemePanelRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the card itself. A given parent only shapes
    // its layout params, and the optional addView afterwards needs that parent to be non-null.
    View root = inflater.inflate(R.layout.item_ring_theme_panel_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRingThemePanelRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Eight lookups run in the order below, each setting id first. The first that returns null
    // breaks out with id naming it, so if panel_row_icon and panel_row_title are both absent, only
    // panel_row_icon is reported.
    missingId: {
      id = R.id.panel_row_btn_edit;
      TextView panelRowBtnEdit = ViewBindings.findChildViewById(rootView, id);
      if (panelRowBtnEdit == null) {
        break missingId;
      }

      id = R.id.panel_row_content;
      LinearLayout panelRowContent = ViewBindings.findChildViewById(rootView, id);
      if (panelRowContent == null) {
        break missingId;
      }

      id = R.id.panel_row_desc;
      TextView panelRowDesc = ViewBindings.findChildViewById(rootView, id);
      if (panelRowDesc == null) {
        break missingId;
      }

      id = R.id.panel_row_icon;
      ImageView panelRowIcon = ViewBindings.findChildViewById(rootView, id);
      if (panelRowIcon == null) {
        break missingId;
      }

      id = R.id.panel_row_icon_tile;
      // The generic lookup is cast to the declared type on assignment, so a view of another class
      // at this id throws ClassCastException rather than reaching the missing-view path.
      FrameLayout panelRowIconTile = ViewBindings.findChildViewById(rootView, id);
      if (panelRowIconTile == null) {
        break missingId;
      }

      id = R.id.panel_row_status;
      TextView panelRowStatus = ViewBindings.findChildViewById(rootView, id);
      if (panelRowStatus == null) {
        break missingId;
      }

      id = R.id.panel_row_tag_current;
      TextView panelRowTagCurrent = ViewBindings.findChildViewById(rootView, id);
      if (panelRowTagCurrent == null) {
        break missingId;
      }

      id = R.id.panel_row_title;
      TextView panelRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (panelRowTitle == null) {
        break missingId;
      }

      return new ItemRingThemePanelRowBinding((MaterialCardView) rootView, panelRowBtnEdit,
          panelRowContent, panelRowDesc, panelRowIcon, panelRowIconTile, panelRowStatus,
          panelRowTagCurrent, panelRowTitle);
    }
    // getResourceName turns the id into its package:type/entry name, so the message ends with
    // id/panel_row_title when that is the first missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
