/*
 * Binds the sponsor dialog layout: 28 child views under a ConstraintLayout root, made up of
 * layouts, cards, dividers, an amount field, a button and many images and labels. Either inflate
 * overload runs the inflated root through bind, which looks up every id one at a time in a fixed
 * order and stops at the first that is missing. Only a fully found set reaches the private
 * constructor, so each public field is non-null for the life of the binding. getRoot returns that
 * same root view.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;

@SuppressWarnings("ALL")
public final class DialogSponsorBinding implements ViewBinding {
  /**
   * The only private field; it is set from the cast in bind and returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout amountInputContainer;

  @NonNull
  public final MaterialButton btnPay;

  @NonNull
  public final CardView cardSponsorInfo;

  @NonNull
  public final CardView cardSponsorThanksList;

  /**
   * The three dividers are typed as plain View, so any view class at these ids binds without a
   * cast failure.
   */
  @NonNull
  public final View divider0;

  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  /**
   * Typed as EditText, so any subclass placed at R.id.etAmount still binds, since the only check
   * is the assignment to this type.
   */
  @NonNull
  public final EditText etAmount;

  @NonNull
  public final ImageView imgAlipay;

  /**
   * Unlike the other img fields, this one is an ImageButton, so a plain ImageView at R.id.imgClose
   * would fail the cast inside bind.
   */
  @NonNull
  public final ImageButton imgClose;

  @NonNull
  public final ImageView imgQRPay;

  @NonNull
  public final ImageView imgSponsorHelp;

  @NonNull
  public final ImageView imgSponsorThanksList;

  @NonNull
  public final ImageView imgSponsorTitleIcon;

  @NonNull
  public final ImageView imgWechatPay;

  /**
   * The rb fields are typed ImageView, so only ImageView calls are available on them without a
   * further cast.
   */
  @NonNull
  public final ImageView rbAlipay;

  @NonNull
  public final ImageView rbQRPay;

  @NonNull
  public final ImageView rbWechatPay;

  @NonNull
  public final LinearLayout rowSponsorThanksList;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final TextView tvAlipay;

  @NonNull
  public final TextView tvAmountLabel;

  @NonNull
  public final TextView tvPaymentMethod;

  @NonNull
  public final TextView tvQRPay;

  @NonNull
  public final TextView tvSponsorHistory;

  @NonNull
  public final TextView tvSponsorThanksListLabel;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWechatPay;

  /**
   * Takes all 29 views positionally, so the field list, the lookups in bind and the constructor
   * call there must change together when a view is added or removed.
   */
  private DialogSponsorBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout amountInputContainer, @NonNull MaterialButton btnPay,
      @NonNull CardView cardSponsorInfo, @NonNull CardView cardSponsorThanksList,
      @NonNull View divider0, @NonNull View divider1, @NonNull View divider2,
      @NonNull EditText etAmount, @NonNull ImageView imgAlipay, @NonNull ImageButton imgClose,
      @NonNull ImageView imgQRPay, @NonNull ImageView imgSponsorHelp,
      @NonNull ImageView imgSponsorThanksList, @NonNull ImageView imgSponsorTitleIcon,
      @NonNull ImageView imgWechatPay, @NonNull ImageView rbAlipay, @NonNull ImageView rbQRPay,
      @NonNull ImageView rbWechatPay, @NonNull LinearLayout rowSponsorThanksList,
      @NonNull LinearLayout titleContainer, @NonNull TextView tvAlipay,
      @NonNull TextView tvAmountLabel, @NonNull TextView tvPaymentMethod,
      @NonNull TextView tvQRPay, @NonNull TextView tvSponsorHistory,
      @NonNull TextView tvSponsorThanksListLabel, @NonNull TextView tvTitle,
      @NonNull TextView tvWechatPay) {
    this.rootView = rootView;
    this.amountInputContainer = amountInputContainer;
    this.btnPay = btnPay;
    this.cardSponsorInfo = cardSponsorInfo;
    this.cardSponsorThanksList = cardSponsorThanksList;
    this.divider0 = divider0;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.etAmount = etAmount;
    this.imgAlipay = imgAlipay;
    this.imgClose = imgClose;
    this.imgQRPay = imgQRPay;
    this.imgSponsorHelp = imgSponsorHelp;
    this.imgSponsorThanksList = imgSponsorThanksList;
    this.imgSponsorTitleIcon = imgSponsorTitleIcon;
    this.imgWechatPay = imgWechatPay;
    this.rbAlipay = rbAlipay;
    this.rbQRPay = rbQRPay;
    this.rbWechatPay = rbWechatPay;
    this.rowSponsorThanksList = rowSponsorThanksList;
    this.titleContainer = titleContainer;
    this.tvAlipay = tvAlipay;
    this.tvAmountLabel = tvAmountLabel;
    this.tvPaymentMethod = tvPaymentMethod;
    this.tvQRPay = tvQRPay;
    this.tvSponsorHistory = tvSponsorHistory;
    this.tvSponsorThanksListLabel = tvSponsorThanksListLabel;
    this.tvTitle = tvTitle;
    this.tvWechatPay = tvWechatPay;
  }

  /**
   * Returns the same ConstraintLayout on every call, since the field is final and set once.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSponsorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach the result.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSponsorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the inflated ConstraintLayout instead of the parent,
    // which bind needs for its cast. A non-null parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.dialog_sponsor, parent, false);
    // Passing true with a null parent calls addView on null and throws a NullPointerException
    // before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSponsorBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Lookups run in the order written, and only the first absent view is reported. If both
    // etAmount and tvTitle are missing, the error names etAmount, because the break happens there.
    missingId: {
      id = R.id.amountInputContainer;
      // Each lookup searches the children of rootView, so an id set on the root itself would not
      // be found.
      LinearLayout amountInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (amountInputContainer == null) {
        break missingId;
      }

      id = R.id.btnPay;
      MaterialButton btnPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = R.id.cardSponsorInfo;
      CardView cardSponsorInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardSponsorInfo == null) {
        break missingId;
      }

      id = R.id.cardSponsorThanksList;
      CardView cardSponsorThanksList = ViewBindings.findChildViewById(rootView, id);
      if (cardSponsorThanksList == null) {
        break missingId;
      }

      id = R.id.divider0;
      View divider0 = ViewBindings.findChildViewById(rootView, id);
      if (divider0 == null) {
        break missingId;
      }

      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.etAmount;
      EditText etAmount = ViewBindings.findChildViewById(rootView, id);
      if (etAmount == null) {
        break missingId;
      }

      id = R.id.imgAlipay;
      ImageView imgAlipay = ViewBindings.findChildViewById(rootView, id);
      if (imgAlipay == null) {
        break missingId;
      }

      id = R.id.imgClose;
      ImageButton imgClose = ViewBindings.findChildViewById(rootView, id);
      if (imgClose == null) {
        break missingId;
      }

      id = R.id.imgQRPay;
      ImageView imgQRPay = ViewBindings.findChildViewById(rootView, id);
      if (imgQRPay == null) {
        break missingId;
      }

      id = R.id.imgSponsorHelp;
      ImageView imgSponsorHelp = ViewBindings.findChildViewById(rootView, id);
      if (imgSponsorHelp == null) {
        break missingId;
      }

      id = R.id.imgSponsorThanksList;
      ImageView imgSponsorThanksList = ViewBindings.findChildViewById(rootView, id);
      if (imgSponsorThanksList == null) {
        break missingId;
      }

      id = R.id.imgSponsorTitleIcon;
      ImageView imgSponsorTitleIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgSponsorTitleIcon == null) {
        break missingId;
      }

      id = R.id.imgWechatPay;
      ImageView imgWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (imgWechatPay == null) {
        break missingId;
      }

      id = R.id.rbAlipay;
      ImageView rbAlipay = ViewBindings.findChildViewById(rootView, id);
      if (rbAlipay == null) {
        break missingId;
      }

      id = R.id.rbQRPay;
      ImageView rbQRPay = ViewBindings.findChildViewById(rootView, id);
      if (rbQRPay == null) {
        break missingId;
      }

      id = R.id.rbWechatPay;
      ImageView rbWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (rbWechatPay == null) {
        break missingId;
      }

      id = R.id.rowSponsorThanksList;
      LinearLayout rowSponsorThanksList = ViewBindings.findChildViewById(rootView, id);
      if (rowSponsorThanksList == null) {
        break missingId;
      }

      // This is the one snake_case id in the layout, matched to the camelCase field
      // titleContainer, so searching the XML for the field name will not find it.
      id = R.id.title_container;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.tvAlipay;
      TextView tvAlipay = ViewBindings.findChildViewById(rootView, id);
      if (tvAlipay == null) {
        break missingId;
      }

      id = R.id.tvAmountLabel;
      TextView tvAmountLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAmountLabel == null) {
        break missingId;
      }

      id = R.id.tvPaymentMethod;
      TextView tvPaymentMethod = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentMethod == null) {
        break missingId;
      }

      id = R.id.tvQRPay;
      TextView tvQRPay = ViewBindings.findChildViewById(rootView, id);
      if (tvQRPay == null) {
        break missingId;
      }

      id = R.id.tvSponsorHistory;
      TextView tvSponsorHistory = ViewBindings.findChildViewById(rootView, id);
      if (tvSponsorHistory == null) {
        break missingId;
      }

      id = R.id.tvSponsorThanksListLabel;
      TextView tvSponsorThanksListLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSponsorThanksListLabel == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWechatPay;
      TextView tvWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (tvWechatPay == null) {
        break missingId;
      }

      // Reached only when all 28 lookups returned non-null. The cast throws a ClassCastException
      // if bind was handed a view of another type, and that happens only after every lookup has
      // run.
      return new DialogSponsorBinding((ConstraintLayout) rootView, amountInputContainer, btnPay,
          cardSponsorInfo, cardSponsorThanksList, divider0, divider1, divider2, etAmount, imgAlipay,
          imgClose, imgQRPay, imgSponsorHelp, imgSponsorThanksList, imgSponsorTitleIcon,
          imgWechatPay, rbAlipay, rbQRPay, rbWechatPay, rowSponsorThanksList, titleContainer,
          tvAlipay, tvAmountLabel, tvPaymentMethod, tvQRPay, tvSponsorHistory,
          tvSponsorThanksListLabel, tvTitle, tvWechatPay);
    }
    // getResourceName gives the full form, for example "com.renvoro.alarm:id/btnPay", so the
    // message names the package and type as well as the entry.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries only the first missing id, so after adding that view a rebind may report
    // the next one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
