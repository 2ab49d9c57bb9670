/*
 * Wraps the base converter card layout: six named child views held as typed, non-null references.
 * inflate adds the layout to a parent and binds against that parent, while bind resolves each id
 * in order. If an id is missing, bind throws with that id's resource name, so no partial binding
 * ever exists.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;

/**
 * Built only by bind, so each field holds a view found under the root.
 */
public final class LayoutBaseConverterCardBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout baseConverterButtonPanel;

  @NonNull
  public final EditText baseConverterInput;

  @NonNull
  public final MaterialButton btnConvert;

  @NonNull
  public final MaterialButton btnConverterClear;

  @NonNull
  public final MaterialButton btnConverterCopy;

  @NonNull
  public final TextView tvBaseConverterTitle;

  private LayoutBaseConverterCardBinding(@NonNull View rootView,
      @NonNull LinearLayout baseConverterButtonPanel, @NonNull EditText baseConverterInput,
      @NonNull MaterialButton btnConvert, @NonNull MaterialButton btnConverterClear,
      @NonNull MaterialButton btnConverterCopy, @NonNull TextView tvBaseConverterTitle) {
    this.rootView = rootView;
    this.baseConverterButtonPanel = baseConverterButtonPanel;
    this.baseConverterInput = baseConverterInput;
    this.btnConvert = btnConvert;
    this.btnConverterClear = btnConverterClear;
    this.btnConverterCopy = btnConverterCopy;
    this.tvBaseConverterTitle = tvBaseConverterTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBaseConverterCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The NonNull annotation is not checked at run time; this test gives a named exception for a
    // null parent.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the card's views to parent; bind then searches parent, so the binding's root is the
    // caller's group.
    inflater.inflate(R.layout.layout_base_converter_card, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutBaseConverterCardBinding bind(@NonNull View rootView) {
    // Holds the id currently sought, so the error path after the block reports the first view that
    // was not found.
    int id;
    missingId: {
      id = R.id.base_converter_button_panel;
      // The result is cast on assignment, so a view of another type under this id throws
      // ClassCastException rather than taking the missing-id path.
      LinearLayout baseConverterButtonPanel = ViewBindings.findChildViewById(rootView, id);
      if (baseConverterButtonPanel == null) {
        break missingId;
      }

      id = R.id.base_converter_input;
      EditText baseConverterInput = ViewBindings.findChildViewById(rootView, id);
      if (baseConverterInput == null) {
        break missingId;
      }

      id = R.id.btn_convert;
      MaterialButton btnConvert = ViewBindings.findChildViewById(rootView, id);
      if (btnConvert == null) {
        break missingId;
      }

      id = R.id.btn_converter_clear;
      MaterialButton btnConverterClear = ViewBindings.findChildViewById(rootView, id);
      if (btnConverterClear == null) {
        break missingId;
      }

      id = R.id.btn_converter_copy;
      MaterialButton btnConverterCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnConverterCopy == null) {
        break missingId;
      }

      id = R.id.tv_base_converter_title;
      TextView tvBaseConverterTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBaseConverterTitle == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed.
      return new LayoutBaseConverterCardBinding(rootView, baseConverterButtonPanel,
          baseConverterInput, btnConvert, btnConverterClear, btnConverterCopy, tvBaseConverterTitle);
    }
    // Turns the id into its resource name for the exception message; an id not known to Resources
    // raises NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
