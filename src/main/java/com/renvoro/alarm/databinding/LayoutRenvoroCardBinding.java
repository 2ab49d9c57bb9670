/*
 * Gives typed access to the 35 views of layout_renvoro_card, which is inflated straight into a
 * caller-supplied parent. inflate attaches the layout to that parent and passes the parent to
 * bind. bind looks up every id in turn beneath whatever view it is given. Only when all ids are
 * found does it call the private constructor, so a returned binding never holds a null field. The
 * first absent id stops the lookups and is named in the thrown exception.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

/**
 * Binds layout_renvoro_card, whose views are added straight into a caller's parent. The root is
 * that parent, typed only as View.
 */
public final class LayoutRenvoroCardBinding implements ViewBinding {
  /**
   * getRoot returns this view, so hiding or removing the root acts on the whole parent, including
   * any children it held before the card was inflated.
   */
  @NonNull
  private final View rootView;

  /**
   * Every public field is final and set once by the constructor. bind has already rejected null
   * for each one, so callers can use them without null checks.
   */
  @NonNull
  public final ImageView aboutArrow;

  @NonNull
  public final LinearLayout aboutItem;

  @NonNull
  public final LinearLayout aboutRenvoroItem;

  @NonNull
  public final ImageView appInfoArrow;

  @NonNull
  public final LinearLayout appInfoContainer;

  @NonNull
  public final LinearLayout appInfoItem;

  @NonNull
  public final ImageView btnCopyAppInfo;

  /**
   * This field is typed TextView, unlike the ImageView btn fields, so only TextView methods are
   * available on it without a cast.
   */
  @NonNull
  public final TextView btnPlayVideo;

  @NonNull
  public final ImageView btnToggleDeviceId;

  @NonNull
  public final ImageView btnToggleOrderNo;

  @NonNull
  public final ImageView feedbackArrow;

  /**
   * This is the only FrameLayout field. If the layout gives feedback_container another container
   * class, bind throws ClassCastException.
   */
  @NonNull
  public final FrameLayout feedbackContainer;

  @NonNull
  public final ImageView feedbackIcon;

  @NonNull
  public final LinearLayout feedbackItem;

  @NonNull
  public final LinearLayout infoCollectionItem;

  @NonNull
  public final LinearLayout infoSharingItem;

  @NonNull
  public final LinearLayout llBindEmail;

  @NonNull
  public final TextView otherSettingsTitle;

  @NonNull
  public final LinearLayout privacyItem;

  @NonNull
  public final LinearLayout sponsorItem;

  @NonNull
  public final TextView tvActivationMethod;

  @NonNull
  public final TextView tvActivationNote;

  @NonNull
  public final TextView tvActivationStatus;

  @NonNull
  public final TextView tvActivationTime;

  @NonNull
  public final TextView tvActivationTransferMore;

  @NonNull
  public final TextView tvActivationTransferTip;

  @NonNull
  public final TextView tvBindDeviceId;

  @NonNull
  public final TextView tvBindEmail;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvDeviceIdLabel;

  @NonNull
  public final TextView tvFirstInstallTime;

  @NonNull
  public final TextView tvOrderNo;

  @NonNull
  public final TextView tvUsageCount;

  @NonNull
  public final TextView tvUsageTime;

  @NonNull
  public final LinearLayout userAgreementItem;

  /**
   * Only bind reaches this constructor, after every argument has passed its null check. Many
   * parameters share a type, so the order here must match the call in bind exactly. A swapped pair
   * of TextViews would still compile and bind the wrong views.
   */
  private LayoutRenvoroCardBinding(@NonNull View rootView, @NonNull ImageView aboutArrow,
      @NonNull LinearLayout aboutItem, @NonNull LinearLayout aboutRenvoroItem,
      @NonNull ImageView appInfoArrow, @NonNull LinearLayout appInfoContainer,
      @NonNull LinearLayout appInfoItem, @NonNull ImageView btnCopyAppInfo,
      @NonNull TextView btnPlayVideo, @NonNull ImageView btnToggleDeviceId,
      @NonNull ImageView btnToggleOrderNo, @NonNull ImageView feedbackArrow,
      @NonNull FrameLayout feedbackContainer, @NonNull ImageView feedbackIcon,
      @NonNull LinearLayout feedbackItem, @NonNull LinearLayout infoCollectionItem,
      @NonNull LinearLayout infoSharingItem, @NonNull LinearLayout llBindEmail,
      @NonNull TextView otherSettingsTitle, @NonNull LinearLayout privacyItem,
      @NonNull LinearLayout sponsorItem, @NonNull TextView tvActivationMethod,
      @NonNull TextView tvActivationNote, @NonNull TextView tvActivationStatus,
      @NonNull TextView tvActivationTime, @NonNull TextView tvActivationTransferMore,
      @NonNull TextView tvActivationTransferTip, @NonNull TextView tvBindDeviceId,
      @NonNull TextView tvBindEmail, @NonNull TextView tvDeviceId, @NonNull TextView tvDeviceIdLabel,
      @NonNull TextView tvFirstInstallTime, @NonNull TextView tvOrderNo,
      @NonNull TextView tvUsageCount, @NonNull TextView tvUsageTime,
      @NonNull LinearLayout userAgreementItem) {
    this.rootView = rootView;
    this.aboutArrow = aboutArrow;
    this.aboutItem = aboutItem;
    this.aboutRenvoroItem = aboutRenvoroItem;
    this.appInfoArrow = appInfoArrow;
    this.appInfoContainer = appInfoContainer;
    this.appInfoItem = appInfoItem;
    this.btnCopyAppInfo = btnCopyAppInfo;
    this.btnPlayVideo = btnPlayVideo;
    this.btnToggleDeviceId = btnToggleDeviceId;
    this.btnToggleOrderNo = btnToggleOrderNo;
    this.feedbackArrow = feedbackArrow;
    this.feedbackContainer = feedbackContainer;
    this.feedbackIcon = feedbackIcon;
    this.feedbackItem = feedbackItem;
    this.infoCollectionItem = infoCollectionItem;
    this.infoSharingItem = infoSharingItem;
    this.llBindEmail = llBindEmail;
    this.otherSettingsTitle = otherSettingsTitle;
    this.privacyItem = privacyItem;
    this.sponsorItem = sponsorItem;
    this.tvActivationMethod = tvActivationMethod;
    this.tvActivationNote = tvActivationNote;
    this.tvActivationStatus = tvActivationStatus;
    this.tvActivationTime = tvActivationTime;
    this.tvActivationTransferMore = tvActivationTransferMore;
    this.tvActivationTransferTip = tvActivationTransferTip;
    this.tvBindDeviceId = tvBindDeviceId;
    this.tvBindEmail = tvBindEmail;
    this.tvDeviceId = tvDeviceId;
    this.tvDeviceIdLabel = tvDeviceIdLabel;
    this.tvFirstInstallTime = tvFirstInstallTime;
    this.tvOrderNo = tvOrderNo;
    this.tvUsageCount = tvUsageCount;
    this.tvUsageTime = tvUsageTime;
    this.userAgreementItem = userAgreementItem;
  }

  /**
   * The return type is View rather than a layout class because bind accepts any view as the root
   * and never casts it.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRenvoroCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The NonNull annotation is not enforced at run time. This check turns a null parent into a
    // NullPointerException with the message "parent" before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout's views as children of parent, so its return
    // value is not needed. bind then searches parent for those views.
    inflater.inflate(R.layout.layout_renvoro_card, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutRenvoroCardBinding bind(@NonNull View rootView) {
    int id;
    // Ids are checked alphabetically by field name. For example, if both about_arrow and
    // tv_order_no are absent, the exception names about_arrow only. Once about_arrow is present,
    // the next bind reports tv_order_no.
    missingId: {
      id = R.id.about_arrow;
      // The found view is cast to the local variable's type. An id that names a view of another
      // class therefore throws ClassCastException here, not the missing-id exception.
      ImageView aboutArrow = ViewBindings.findChildViewById(rootView, id);
      if (aboutArrow == null) {
        break missingId;
      }

      id = R.id.about_item;
      LinearLayout aboutItem = ViewBindings.findChildViewById(rootView, id);
      if (aboutItem == null) {
        break missingId;
      }

      id = R.id.about_renvoro_item;
      LinearLayout aboutRenvoroItem = ViewBindings.findChildViewById(rootView, id);
      if (aboutRenvoroItem == null) {
        break missingId;
      }

      id = R.id.app_info_arrow;
      ImageView appInfoArrow = ViewBindings.findChildViewById(rootView, id);
      if (appInfoArrow == null) {
        break missingId;
      }

      id = R.id.app_info_container;
      LinearLayout appInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (appInfoContainer == null) {
        break missingId;
      }

      id = R.id.app_info_item;
      LinearLayout appInfoItem = ViewBindings.findChildViewById(rootView, id);
      if (appInfoItem == null) {
        break missingId;
      }

      id = R.id.btn_copy_app_info;
      ImageView btnCopyAppInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyAppInfo == null) {
        break missingId;
      }

      id = R.id.btn_play_video;
      // A Button or any other TextView subclass under btn_play_video passes this cast, but an
      // ImageView would not.
      TextView btnPlayVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayVideo == null) {
        break missingId;
      }

      id = R.id.btn_toggle_device_id;
      ImageView btnToggleDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleDeviceId == null) {
        break missingId;
      }

      id = R.id.btn_toggle_order_no;
      ImageView btnToggleOrderNo = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleOrderNo == null) {
        break missingId;
      }

      id = R.id.feedback_arrow;
      ImageView feedbackArrow = ViewBindings.findChildViewById(rootView, id);
      if (feedbackArrow == null) {
        break missingId;
      }

      id = R.id.feedback_container;
      FrameLayout feedbackContainer = ViewBindings.findChildViewById(rootView, id);
      if (feedbackContainer == null) {
        break missingId;
      }

      id = R.id.feedback_icon;
      ImageView feedbackIcon = ViewBindings.findChildViewById(rootView, id);
      if (feedbackIcon == null) {
        break missingId;
      }

      id = R.id.feedback_item;
      LinearLayout feedbackItem = ViewBindings.findChildViewById(rootView, id);
      if (feedbackItem == null) {
        break missingId;
      }

      id = R.id.info_collection_item;
      LinearLayout infoCollectionItem = ViewBindings.findChildViewById(rootView, id);
      if (infoCollectionItem == null) {
        break missingId;
      }

      id = R.id.info_sharing_item;
      LinearLayout infoSharingItem = ViewBindings.findChildViewById(rootView, id);
      if (infoSharingItem == null) {
        break missingId;
      }

      id = R.id.ll_bind_email;
      LinearLayout llBindEmail = ViewBindings.findChildViewById(rootView, id);
      if (llBindEmail == null) {
        break missingId;
      }

      id = R.id.other_settings_title;
      TextView otherSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (otherSettingsTitle == null) {
        break missingId;
      }

      id = R.id.privacy_item;
      LinearLayout privacyItem = ViewBindings.findChildViewById(rootView, id);
      if (privacyItem == null) {
        break missingId;
      }

      id = R.id.sponsor_item;
      LinearLayout sponsorItem = ViewBindings.findChildViewById(rootView, id);
      if (sponsorItem == null) {
        break missingId;
      }

      id = R.id.tv_activation_method;
      TextView tvActivationMethod = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationMethod == null) {
        break missingId;
      }

      id = R.id.tv_activation_note;
      TextView tvActivationNote = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationNote == null) {
        break missingId;
      }

      id = R.id.tv_activation_status;
      TextView tvActivationStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationStatus == null) {
        break missingId;
      }

      id = R.id.tv_activation_time;
      TextView tvActivationTime = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationTime == null) {
        break missingId;
      }

      id = R.id.tv_activation_transfer_more;
      TextView tvActivationTransferMore = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationTransferMore == null) {
        break missingId;
      }

      id = R.id.tv_activation_transfer_tip;
      TextView tvActivationTransferTip = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationTransferTip == null) {
        break missingId;
      }

      id = R.id.tv_bind_device_id;
      TextView tvBindDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvBindDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_bind_email;
      TextView tvBindEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvBindEmail == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      // tv_device_id and tv_device_id_label are separate required ids. Removing either from the
      // layout makes bind throw, even if no caller uses that field.
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_device_id_label;
      TextView tvDeviceIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceIdLabel == null) {
        break missingId;
      }

      id = R.id.tv_first_install_time;
      TextView tvFirstInstallTime = ViewBindings.findChildViewById(rootView, id);
      if (tvFirstInstallTime == null) {
        break missingId;
      }

      id = R.id.tv_order_no;
      TextView tvOrderNo = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderNo == null) {
        break missingId;
      }

      id = R.id.tv_usage_count;
      TextView tvUsageCount = ViewBindings.findChildViewById(rootView, id);
      if (tvUsageCount == null) {
        break missingId;
      }

      id = R.id.tv_usage_time;
      TextView tvUsageTime = ViewBindings.findChildViewById(rootView, id);
      if (tvUsageTime == null) {
        break missingId;
      }

      id = R.id.user_agreement_item;
      // This is the last required id. Passing this check means all 35 lookups succeeded.
      LinearLayout userAgreementItem = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementItem == null) {
        break missingId;
      }

      // Arguments follow the constructor's alphabetical parameter order after rootView. rootView
      // is passed uncast, as a plain View.
      return new LayoutRenvoroCardBinding(rootView, aboutArrow, aboutItem, aboutRenvoroItem,
          appInfoArrow, appInfoContainer, appInfoItem, btnCopyAppInfo, btnPlayVideo,
          btnToggleDeviceId, btnToggleOrderNo, feedbackArrow, feedbackContainer, feedbackIcon,
          feedbackItem, infoCollectionItem, infoSharingItem, llBindEmail, otherSettingsTitle,
          privacyItem, sponsorItem, tvActivationMethod, tvActivationNote, tvActivationStatus,
          tvActivationTime, tvActivationTransferMore, tvActivationTransferTip, tvBindDeviceId,
          tvBindEmail, tvDeviceId, tvDeviceIdLabel, tvFirstInstallTime, tvOrderNo, tvUsageCount,
          tvUsageTime, userAgreementItem);
    }
    // getResourceName returns the full package:type/entry form, for example
    // "com.renvoro.alarm:id/about_arrow". The message shows which layout entry is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // When bind is called from inflate, the card's views are already attached to parent before
    // this exception is thrown, and they stay there.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
