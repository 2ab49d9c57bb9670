/*
 * Holds typed references to the views of the activity_about layout, so callers look each view up
 * once instead of on every use. inflate builds the view tree from that layout and hands it to
 * bind, and bind can also be called directly on a tree that is already inflated. bind resolves
 * each required id in a fixed order and calls the private constructor only after every view is
 * found. The first absent id ends the lookup with a NullPointerException that names it. Every view
 * field is final and non-null, so a binding that was built is complete, and getRoot returns the
 * top LinearLayout that holds them.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.renvoro.alarm.R;

public final class ActivityAboutBinding implements ViewBinding {
  /**
   * Top of the inflated tree. bind passes this same object here and to aboutPageContent, so the
   * two fields always refer to one view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView aboutCopyrightFooter;

  @NonNull
  public final LinearLayout aboutHeroHeader;

  /**
   * Not looked up by id: bind casts the root view itself into this field, so it is the same object
   * that getRoot returns.
   */
  @NonNull
  public final LinearLayout aboutPageContent;

  @NonNull
  public final ScrollView aboutScrollContent;

  @NonNull
  public final TextView badgeNewUserGuarantee;

  @NonNull
  public final LinearLayout batteryUsageItem;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout businessCoopItem;

  @NonNull
  public final LinearLayout checkUpdateItem;

  @NonNull
  public final LinearLayout contactServiceContent;

  @NonNull
  public final ImageView contactServiceExpandArrow;

  @NonNull
  public final LinearLayout contactServiceHeader;

  @NonNull
  public final LinearLayout contactServiceItem;

  /**
   * The divider fields are declared as plain View, so the layout may use any View subclass for
   * them without failing the cast in bind.
   */
  @NonNull
  public final View dividerCheckUpdate;

  @NonNull
  public final View dividerContactService;

  @NonNull
  public final View dividerContactServiceBottom;

  @NonNull
  public final View dividerFaq;

  @NonNull
  public final View dividerRateApp;

  @NonNull
  public final View dividerRunLog;

  @NonNull
  public final View dividerUserGuarantee;

  @NonNull
  public final LinearLayout emailBindItem;

  @NonNull
  public final LinearLayout faqItem;

  @NonNull
  public final LinearLayout helpCenterItem;

  @NonNull
  public final ImageView ivAppIcon;

  /**
   * Typed as the Material ShapeableImageView. If the element with this id has another class, bind
   * throws ClassCastException instead of reporting the id as missing.
   */
  @NonNull
  public final ShapeableImageView ivRenvoroAdmin;

  @NonNull
  public final ImageView ivUpdateStatus;

  @NonNull
  public final LinearLayout renvoroWebsiteItem;

  @NonNull
  public final LinearLayout paymentExplanationItem;

  @NonNull
  public final LinearLayout priceInfoItem;

  @NonNull
  public final ImageView rateAppArrow;

  @NonNull
  public final ImageView rateAppHelpIcon;

  @NonNull
  public final LinearLayout rateAppItem;

  @NonNull
  public final LinearLayout runLogItem;

  /**
   * Typed as MaterialCardView, so the element with this id must be that class or a subclass for
   * bind to succeed.
   */
  @NonNull
  public final MaterialCardView secondGroupCard;

  @NonNull
  public final TextView tvBoundEmailStatus;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvEmailContact;

  @NonNull
  public final TextView tvRunLogCount;

  @NonNull
  public final TextView tvUpdateAvailable;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvWechatNumber;

  @NonNull
  public final LinearLayout userGuaranteeItem;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   * The constructor does no checks of its own and only stores the references.
   */
  private ActivityAboutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView aboutCopyrightFooter, @NonNull LinearLayout aboutHeroHeader,
      @NonNull LinearLayout aboutPageContent, @NonNull ScrollView aboutScrollContent,
      @NonNull TextView badgeNewUserGuarantee, @NonNull LinearLayout batteryUsageItem,
      @NonNull ImageButton btnBack, @NonNull LinearLayout businessCoopItem,
      @NonNull LinearLayout checkUpdateItem, @NonNull LinearLayout contactServiceContent,
      @NonNull ImageView contactServiceExpandArrow, @NonNull LinearLayout contactServiceHeader,
      @NonNull LinearLayout contactServiceItem, @NonNull View dividerCheckUpdate,
      @NonNull View dividerContactService, @NonNull View dividerContactServiceBottom,
      @NonNull View dividerFaq, @NonNull View dividerRateApp, @NonNull View dividerRunLog,
      @NonNull View dividerUserGuarantee, @NonNull LinearLayout emailBindItem,
      @NonNull LinearLayout faqItem, @NonNull LinearLayout helpCenterItem,
      @NonNull ImageView ivAppIcon, @NonNull ShapeableImageView ivRenvoroAdmin,
      @NonNull ImageView ivUpdateStatus, @NonNull LinearLayout renvoroWebsiteItem,
      @NonNull LinearLayout paymentExplanationItem, @NonNull LinearLayout priceInfoItem,
      @NonNull ImageView rateAppArrow, @NonNull ImageView rateAppHelpIcon,
      @NonNull LinearLayout rateAppItem, @NonNull LinearLayout runLogItem,
      @NonNull MaterialCardView secondGroupCard, @NonNull TextView tvBoundEmailStatus,
      @NonNull TextView tvDeviceId, @NonNull TextView tvEmailContact, @NonNull TextView tvRunLogCount,
      @NonNull TextView tvUpdateAvailable, @NonNull TextView tvVersion,
      @NonNull TextView tvWechatNumber, @NonNull LinearLayout userGuaranteeItem) {
    this.rootView = rootView;
    this.aboutCopyrightFooter = aboutCopyrightFooter;
    this.aboutHeroHeader = aboutHeroHeader;
    this.aboutPageContent = aboutPageContent;
    this.aboutScrollContent = aboutScrollContent;
    this.badgeNewUserGuarantee = badgeNewUserGuarantee;
    this.batteryUsageItem = batteryUsageItem;
    this.btnBack = btnBack;
    this.businessCoopItem = businessCoopItem;
    this.checkUpdateItem = checkUpdateItem;
    this.contactServiceContent = contactServiceContent;
    this.contactServiceExpandArrow = contactServiceExpandArrow;
    this.contactServiceHeader = contactServiceHeader;
    this.contactServiceItem = contactServiceItem;
    this.dividerCheckUpdate = dividerCheckUpdate;
    this.dividerContactService = dividerContactService;
    this.dividerContactServiceBottom = dividerContactServiceBottom;
    this.dividerFaq = dividerFaq;
    this.dividerRateApp = dividerRateApp;
    this.dividerRunLog = dividerRunLog;
    this.dividerUserGuarantee = dividerUserGuarantee;
    this.emailBindItem = emailBindItem;
    this.faqItem = faqItem;
    this.helpCenterItem = helpCenterItem;
    this.ivAppIcon = ivAppIcon;
    this.ivRenvoroAdmin = ivRenvoroAdmin;
    this.ivUpdateStatus = ivUpdateStatus;
    this.renvoroWebsiteItem = renvoroWebsiteItem;
    this.paymentExplanationItem = paymentExplanationItem;
    this.priceInfoItem = priceInfoItem;
    this.rateAppArrow = rateAppArrow;
    this.rateAppHelpIcon = rateAppHelpIcon;
    this.rateAppItem = rateAppItem;
    this.runLogItem = runLogItem;
    this.secondGroupCard = secondGroupCard;
    this.tvBoundEmailStatus = tvBoundEmailStatus;
    this.tvDeviceId = tvDeviceId;
    this.tvEmailContact = tvEmailContact;
    this.tvRunLogCount = tvRunLogCount;
    this.tvUpdateAvailable = tvUpdateAvailable;
    this.tvVersion = tvVersion;
    this.tvWechatNumber = tvWechatNumber;
    this.userGuaranteeItem = userGuaranteeItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view that bind received, cast to LinearLayout. It is the same object as
    // aboutPageContent.
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Form for a standalone tree. With no parent, the root gets no layout params from a container,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the inflated root is returned rather than the
    // parent and can be passed to bind. The parent, when given, is still used to build the root's
    // layout params from its layout attributes.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    // Attaching is done by hand afterwards. If attachToParent is true while parent is null,
    // addView throws NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws only after the root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // Holds the most recently attempted resource id. It is declared outside the labeled block, so
    // it can still be read after a break and identifies the lookup that failed.
    int id;
    // A failed lookup breaks out of this labeled block and skips the return, so control reaches
    // the throw below. The method returns from inside the block only when every lookup succeeds.
    missingId: {
      id = R.id.about_copyright_footer;
      // findChildViewById searches the descendants of rootView and returns null when none has the
      // id. The result is cast to the declared type, so a view with the right id but another class
      // throws ClassCastException here and does not take the missing-id path.
      TextView aboutCopyrightFooter = ViewBindings.findChildViewById(rootView, id);
      if (aboutCopyrightFooter == null) {
        break missingId;
      }

      id = R.id.about_hero_header;
      LinearLayout aboutHeroHeader = ViewBindings.findChildViewById(rootView, id);
      if (aboutHeroHeader == null) {
        break missingId;
      }

      // The page content is the root view itself, so it is cast rather than searched for. A root
      // that is not a LinearLayout throws ClassCastException here, before any message naming a
      // missing id can be built.
      LinearLayout aboutPageContent = (LinearLayout) rootView;

      id = R.id.about_scroll_content;
      // Lookup order fixes which id is reported. If both about_scroll_content and btn_back are
      // absent, the lookups stop here, and the message names about_scroll_content, never btn_back.
      ScrollView aboutScrollContent = ViewBindings.findChildViewById(rootView, id);
      if (aboutScrollContent == null) {
        break missingId;
      }

      id = R.id.badge_new_user_guarantee;
      TextView badgeNewUserGuarantee = ViewBindings.findChildViewById(rootView, id);
      if (badgeNewUserGuarantee == null) {
        break missingId;
      }

      id = R.id.battery_usage_item;
      LinearLayout batteryUsageItem = ViewBindings.findChildViewById(rootView, id);
      if (batteryUsageItem == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.business_coop_item;
      LinearLayout businessCoopItem = ViewBindings.findChildViewById(rootView, id);
      if (businessCoopItem == null) {
        break missingId;
      }

      id = R.id.check_update_item;
      LinearLayout checkUpdateItem = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateItem == null) {
        break missingId;
      }

      id = R.id.contact_service_content;
      LinearLayout contactServiceContent = ViewBindings.findChildViewById(rootView, id);
      if (contactServiceContent == null) {
        break missingId;
      }

      id = R.id.contact_service_expand_arrow;
      ImageView contactServiceExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (contactServiceExpandArrow == null) {
        break missingId;
      }

      id = R.id.contact_service_header;
      LinearLayout contactServiceHeader = ViewBindings.findChildViewById(rootView, id);
      if (contactServiceHeader == null) {
        break missingId;
      }

      id = R.id.contact_service_item;
      LinearLayout contactServiceItem = ViewBindings.findChildViewById(rootView, id);
      if (contactServiceItem == null) {
        break missingId;
      }

      id = R.id.divider_check_update;
      // Dividers use the base View type, so any element with this id passes the type check.
      View dividerCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (dividerCheckUpdate == null) {
        break missingId;
      }

      id = R.id.divider_contact_service;
      View dividerContactService = ViewBindings.findChildViewById(rootView, id);
      if (dividerContactService == null) {
        break missingId;
      }

      id = R.id.divider_contact_service_bottom;
      View dividerContactServiceBottom = ViewBindings.findChildViewById(rootView, id);
      if (dividerContactServiceBottom == null) {
        break missingId;
      }

      id = R.id.divider_faq;
      View dividerFaq = ViewBindings.findChildViewById(rootView, id);
      if (dividerFaq == null) {
        break missingId;
      }

      id = R.id.divider_rate_app;
      View dividerRateApp = ViewBindings.findChildViewById(rootView, id);
      if (dividerRateApp == null) {
        break missingId;
      }

      id = R.id.divider_run_log;
      View dividerRunLog = ViewBindings.findChildViewById(rootView, id);
      if (dividerRunLog == null) {
        break missingId;
      }

      id = R.id.divider_user_guarantee;
      View dividerUserGuarantee = ViewBindings.findChildViewById(rootView, id);
      if (dividerUserGuarantee == null) {
        break missingId;
      }

      id = R.id.email_bind_item;
      LinearLayout emailBindItem = ViewBindings.findChildViewById(rootView, id);
      if (emailBindItem == null) {
        break missingId;
      }

      id = R.id.faq_item;
      LinearLayout faqItem = ViewBindings.findChildViewById(rootView, id);
      if (faqItem == null) {
        break missingId;
      }

      id = R.id.help_center_item;
      LinearLayout helpCenterItem = ViewBindings.findChildViewById(rootView, id);
      if (helpCenterItem == null) {
        break missingId;
      }

      id = R.id.iv_app_icon;
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.iv_renvoro_admin;
      // The Material image view type is required here, so a plain ImageView with this id would
      // fail the cast.
      ShapeableImageView ivRenvoroAdmin = ViewBindings.findChildViewById(rootView, id);
      if (ivRenvoroAdmin == null) {
        break missingId;
      }

      id = R.id.iv_update_status;
      ImageView ivUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivUpdateStatus == null) {
        break missingId;
      }

      id = R.id.renvoro_website_item;
      LinearLayout renvoroWebsiteItem = ViewBindings.findChildViewById(rootView, id);
      if (renvoroWebsiteItem == null) {
        break missingId;
      }

      id = R.id.payment_explanation_item;
      LinearLayout paymentExplanationItem = ViewBindings.findChildViewById(rootView, id);
      if (paymentExplanationItem == null) {
        break missingId;
      }

      id = R.id.price_info_item;
      LinearLayout priceInfoItem = ViewBindings.findChildViewById(rootView, id);
      if (priceInfoItem == null) {
        break missingId;
      }

      id = R.id.rate_app_arrow;
      ImageView rateAppArrow = ViewBindings.findChildViewById(rootView, id);
      if (rateAppArrow == null) {
        break missingId;
      }

      id = R.id.rate_app_help_icon;
      ImageView rateAppHelpIcon = ViewBindings.findChildViewById(rootView, id);
      if (rateAppHelpIcon == null) {
        break missingId;
      }

      id = R.id.rate_app_item;
      LinearLayout rateAppItem = ViewBindings.findChildViewById(rootView, id);
      if (rateAppItem == null) {
        break missingId;
      }

      id = R.id.run_log_item;
      LinearLayout runLogItem = ViewBindings.findChildViewById(rootView, id);
      if (runLogItem == null) {
        break missingId;
      }

      id = R.id.second_group_card;
      // MaterialCardView is required for this id. A plain layout with the same id fails the cast
      // rather than being reported as missing.
      MaterialCardView secondGroupCard = ViewBindings.findChildViewById(rootView, id);
      if (secondGroupCard == null) {
        break missingId;
      }

      id = R.id.tv_bound_email_status;
      TextView tvBoundEmailStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBoundEmailStatus == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_email_contact;
      TextView tvEmailContact = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailContact == null) {
        break missingId;
      }

      id = R.id.tv_run_log_count;
      TextView tvRunLogCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRunLogCount == null) {
        break missingId;
      }

      id = R.id.tv_update_available;
      TextView tvUpdateAvailable = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateAvailable == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.tv_wechat_number;
      TextView tvWechatNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvWechatNumber == null) {
        break missingId;
      }

      // Last lookup. Getting past it means every required id was resolved, so the constructor
      // below receives only non-null views.
      id = R.id.user_guarantee_item;
      LinearLayout userGuaranteeItem = ViewBindings.findChildViewById(rootView, id);
      if (userGuaranteeItem == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView field, which gives the same object already
      // stored as aboutPageContent. Arguments must follow the constructor's parameter order. Many
      // parameters share broad types such as LinearLayout, View and TextView, so a swap would
      // compile but store the wrong views.
      return new ActivityAboutBinding((LinearLayout) rootView, aboutCopyrightFooter, aboutHeroHeader,
          aboutPageContent, aboutScrollContent, badgeNewUserGuarantee, batteryUsageItem, btnBack,
          businessCoopItem, checkUpdateItem, contactServiceContent, contactServiceExpandArrow,
          contactServiceHeader, contactServiceItem, dividerCheckUpdate, dividerContactService,
          dividerContactServiceBottom, dividerFaq, dividerRateApp, dividerRunLog,
          dividerUserGuarantee, emailBindItem, faqItem, helpCenterItem, ivAppIcon, ivRenvoroAdmin,
          ivUpdateStatus, renvoroWebsiteItem, paymentExplanationItem, priceInfoItem, rateAppArrow,
          rateAppHelpIcon, rateAppItem, runLogItem, secondGroupCard, tvBoundEmailStatus, tvDeviceId,
          tvEmailContact, tvRunLogCount, tvUpdateAvailable, tvVersion, tvWechatNumber,
          userGuaranteeItem);
    }
    // getResourceName returns the full "package:type/entry" form, e.g.
    // "com.renvoro.alarm:id/btn_back" when the back button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only after a break. The message names the first id, in lookup order, whose view was
    // absent, even when later ids are also missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
