/*
 * Wraps the views of the solar date picker dialog so callers reach them through typed fields
 * instead of repeated lookups. Either inflate overload leads to bind, which finds each required
 * child by id and stops at the first one that is absent. If all are found, bind passes them to the
 * private constructor. The result holds one root and seven child references that are fixed for its
 * lifetime, and getRoot hands back the root.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

/**
 * {@link ViewBinding} for {@code dialog_solar_date_picker.xml}.
 * Root: {@link androidx.constraintlayout.widget.ConstraintLayout}
 */
@SuppressWarnings("ALL")
public final class DialogSolarDatePickerBinding implements ViewBinding {
  /**
   * bind casts the view it is given to this type. That cast runs only after all seven lookups
   * succeed, so binding any other view type fails late, with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnCancel;

  @NonNull
  public final ImageButton btnConfirm;

  @NonNull
  public final NumberPicker dayPicker;

  @NonNull
  public final NumberPicker monthPicker;

  @NonNull
  public final LinearLayout pickerContainer;

  @NonNull
  public final TextView tvSolarPickerTitle;

  @NonNull
  public final NumberPicker yearPicker;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked that
   * none of these views is null.
   */
  private DialogSolarDatePickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnCancel, @NonNull ImageButton btnConfirm,
      @NonNull NumberPicker dayPicker, @NonNull NumberPicker monthPicker,
      @NonNull LinearLayout pickerContainer, @NonNull TextView tvSolarPickerTitle,
      @NonNull NumberPicker yearPicker) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.dayPicker = dayPicker;
    this.monthPicker = monthPicker;
    this.pickerContainer = pickerContainer;
    this.tvSolarPickerTitle = tvSolarPickerTitle;
    this.yearPicker = yearPicker;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSolarDatePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach the result, so the root is left free for the
    // caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSolarDatePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here makes inflate return the layout's own root rather than the parent, which
    // bind needs for its cast. A non-null parent still shapes the root's layout params.
    View root = inflater.inflate(R.layout.dialog_solar_date_picker, parent, false);
    // Attaching is done by hand, so passing true with a null parent makes addView throw a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSolarDatePickerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // If btnCancel is found but btnConfirm is not, the break leaves id at R.id.btnConfirm and the
    // message names that view. The later pickers are never looked up.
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

      id = R.id.dayPicker;
      NumberPicker dayPicker = ViewBindings.findChildViewById(rootView, id);
      if (dayPicker == null) {
        break missingId;
      }

      id = R.id.monthPicker;
      NumberPicker monthPicker = ViewBindings.findChildViewById(rootView, id);
      if (monthPicker == null) {
        break missingId;
      }

      id = R.id.pickerContainer;
      LinearLayout pickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (pickerContainer == null) {
        break missingId;
      }

      id = R.id.tvSolarPickerTitle;
      TextView tvSolarPickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarPickerTitle == null) {
        break missingId;
      }

      id = R.id.yearPicker;
      NumberPicker yearPicker = ViewBindings.findChildViewById(rootView, id);
      if (yearPicker == null) {
        break missingId;
      }

      return new DialogSolarDatePickerBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
          dayPicker, monthPicker, pickerContainer, tvSolarPickerTitle, yearPicker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
