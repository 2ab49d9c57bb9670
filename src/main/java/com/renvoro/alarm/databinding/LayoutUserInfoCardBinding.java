/*
 * Binds the user info card: a MaterialCardView root holding an avatar, a settings button, a
 * greeting, a header frame, a name row, paired text and edit fields for name and signature, and a
 * marquee text. bind walks the ids in alphabetical field order and takes the root itself as
 * userInfoCard partway through, instead of looking it up. The first missing view stops binding
 * with an exception naming its id, so a returned holder has all eleven public fields set. Resource
 * ids use the underscore form of each field name, such as R.id.user_name_edit for userNameEdit.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.renvoro.alarm.R;

public final class LayoutUserInfoCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ShapeableImageView avatar;

  @NonNull
  public final ImageButton btnProfileGeneralSettings;

  @NonNull
  public final TextView greetingPrefix;

  @NonNull
  public final FrameLayout profileHeroHeader;

  /**
   * The same object as rootView; bind gets it by casting the root, not by an id search.
   */
  @NonNull
  public final MaterialCardView userInfoCard;

  /**
   * Name and signature each have an EditText and a TextView under separate ids. bind requires all
   * four, so a layout offering only one form of either fails to bind.
   */
  @NonNull
  public final EditText userNameEdit;

  @NonNull
  public final LinearLayout userNameRow;

  @NonNull
  public final TextView userNameText;

  @NonNull
  public final EditText userSignatureEdit;

  @NonNull
  public final TextView userSignatureText;

  @NonNull
  public final TextView versionUpdateMarquee;

  private LayoutUserInfoCardBinding(@NonNull MaterialCardView rootView,
      @NonNull ShapeableImageView avatar, @NonNull ImageButton btnProfileGeneralSettings,
      @NonNull TextView greetingPrefix, @NonNull FrameLayout profileHeroHeader,
      @NonNull MaterialCardView userInfoCard, @NonNull EditText userNameEdit,
      @NonNull LinearLayout userNameRow, @NonNull TextView userNameText,
      @NonNull EditText userSignatureEdit, @NonNull TextView userSignatureText,
      @NonNull TextView versionUpdateMarquee) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.btnProfileGeneralSettings = btnProfileGeneralSettings;
    this.greetingPrefix = greetingPrefix;
    this.profileHeroHeader = profileHeroHeader;
    this.userInfoCard = userInfoCard;
    this.userNameEdit = userNameEdit;
    this.userNameRow = userNameRow;
    this.userNameText = userNameText;
    this.userSignatureEdit = userSignatureEdit;
    this.userSignatureText = userSignatureText;
    this.versionUpdateMarquee = versionUpdateMarquee;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutUserInfoCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutUserInfoCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the card root, not parent, is returned and bound. The optional
    // addView attaches it afterwards and needs parent to be non-null.
    View root = inflater.inflate(R.layout.layout_user_info_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutUserInfoCardBinding bind(@NonNull View rootView) {
    // Set before each lookup so the break below leaves the first missing id. If avatar and the
    // settings button are found but greeting_prefix is not, id stays R.id.greeting_prefix.
    int id;
    missingId: {
      id = R.id.avatar;
      ShapeableImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.btn_profile_general_settings;
      ImageButton btnProfileGeneralSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileGeneralSettings == null) {
        break missingId;
      }

      id = R.id.greeting_prefix;
      TextView greetingPrefix = ViewBindings.findChildViewById(rootView, id);
      if (greetingPrefix == null) {
        break missingId;
      }

      id = R.id.profile_hero_header;
      FrameLayout profileHeroHeader = ViewBindings.findChildViewById(rootView, id);
      if (profileHeroHeader == null) {
        break missingId;
      }

      // This cast sits between lookups, so a missing avatar, settings button, greeting or header
      // is reported before a wrong root type raises ClassCastException here.
      MaterialCardView userInfoCard = (MaterialCardView) rootView;

      id = R.id.user_name_edit;
      EditText userNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (userNameEdit == null) {
        break missingId;
      }

      id = R.id.user_name_row;
      LinearLayout userNameRow = ViewBindings.findChildViewById(rootView, id);
      if (userNameRow == null) {
        break missingId;
      }

      id = R.id.user_name_text;
      TextView userNameText = ViewBindings.findChildViewById(rootView, id);
      if (userNameText == null) {
        break missingId;
      }

      id = R.id.user_signature_edit;
      EditText userSignatureEdit = ViewBindings.findChildViewById(rootView, id);
      if (userSignatureEdit == null) {
        break missingId;
      }

      id = R.id.user_signature_text;
      TextView userSignatureText = ViewBindings.findChildViewById(rootView, id);
      if (userSignatureText == null) {
        break missingId;
      }

      id = R.id.version_update_marquee;
      TextView versionUpdateMarquee = ViewBindings.findChildViewById(rootView, id);
      if (versionUpdateMarquee == null) {
        break missingId;
      }

      // The root is cast again for rootView; it is the same reference as userInfoCard.
      return new LayoutUserInfoCardBinding((MaterialCardView) rootView, avatar,
          btnProfileGeneralSettings, greetingPrefix, profileHeroHeader, userInfoCard, userNameEdit,
          userNameRow, userNameText, userSignatureEdit, userSignatureText, versionUpdateMarquee);
    }
    // For example, this reads "com.renvoro.alarm:id/user_signature_edit" when that field is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by the full resource name of the first missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
