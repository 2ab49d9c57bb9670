/*
 * Binds the views of the fragment_settings layout to final fields so that callers can reach them
 * without their own findViewById calls. Either inflate overload inflates the layout and hands the
 * root to bind. bind looks each required view up by id below that root, builds an instance only
 * when every lookup succeeds, and otherwise throws, naming the first id it did not find. The root
 * must be a ScrollView, exposed both by getRoot and as settingsScrollView. The fields never change
 * after construction and refer to the views in the tree that was passed to bind.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.haibin.calendarview.CalendarView;
import com.renvoro.alarm.R;
import com.renvoro.alarm.ui.common.UserInfoCardComponent;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Holds the inflated or bound root, the same object as settingsScrollView; it is kept private
   * and reached through getRoot as ViewBinding requires.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView batteryWhitelistCard;

  @NonNull
  public final MaterialCardView calendarCard;

  @NonNull
  public final TextView calendarTitle;

  /**
   * This CalendarView is the com.haibin.calendarview type, not the platform widget. A view of
   * another class under R.id.calendarView fails the typed assignment in bind with a
   * ClassCastException.
   */
  @NonNull
  public final CalendarView calendarView;

  /**
   * The five voice options (cantonese, cute, energetic, gentle, mature) each have four fields: a
   * LinearLayout row, a preview Button, a RadioButton and a set Button. bind requires all four ids
   * for every option, so a layout that drops one view of an option cannot be bound.
   */
  @NonNull
  public final LinearLayout cantoneseVoiceLayout;

  @NonNull
  public final Button cantoneseVoicePreviewButton;

  @NonNull
  public final RadioButton cantoneseVoiceRadio;

  @NonNull
  public final Button cantoneseVoiceSetButton;

  @NonNull
  public final LinearLayout cuteVoiceLayout;

  @NonNull
  public final Button cuteVoicePreviewButton;

  @NonNull
  public final RadioButton cuteVoiceRadio;

  @NonNull
  public final Button cuteVoiceSetButton;

  @NonNull
  public final LinearLayout energeticVoiceLayout;

  @NonNull
  public final Button energeticVoicePreviewButton;

  @NonNull
  public final RadioButton energeticVoiceRadio;

  @NonNull
  public final Button energeticVoiceSetButton;

  /**
   * Looked up by R.id.fl_today, whose spelling differs from the field name.
   */
  @NonNull
  public final FrameLayout flToday;

  @NonNull
  public final LinearLayout gentleVoiceLayout;

  @NonNull
  public final Button gentleVoicePreviewButton;

  @NonNull
  public final RadioButton gentleVoiceRadio;

  @NonNull
  public final Button gentleVoiceSetButton;

  @NonNull
  public final LinearLayout matureVoiceLayout;

  @NonNull
  public final Button matureVoicePreviewButton;

  @NonNull
  public final RadioButton matureVoiceRadio;

  @NonNull
  public final Button matureVoiceSetButton;

  /**
   * Not looked up by id: bind casts the root itself into this field, so it is always the same
   * object as rootView.
   */
  @NonNull
  public final ScrollView settingsScrollView;

  @NonNull
  public final UserInfoCardComponent userInfoCard;

  @NonNull
  public final MaterialCardView voiceSettingsCard;

  /**
   * Found by its own id, separately from the five voice RadioButton fields, and required in the
   * same way as they are.
   */
  @NonNull
  public final RadioGroup voiceTypeGroup;

  /**
   * The constructor is private, so bind is the only path to an instance, and bind supplies a
   * non-null view for every parameter. Many parameters share a type, such as the ten Buttons. The
   * argument order in bind must therefore match this list exactly, because a swap would still
   * compile but would put views in the wrong fields.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView batteryWhitelistCard, @NonNull MaterialCardView calendarCard,
      @NonNull TextView calendarTitle, @NonNull CalendarView calendarView,
      @NonNull LinearLayout cantoneseVoiceLayout,
      @NonNull Button cantoneseVoicePreviewButton, @NonNull RadioButton cantoneseVoiceRadio,
      @NonNull Button cantoneseVoiceSetButton, @NonNull LinearLayout cuteVoiceLayout,
      @NonNull Button cuteVoicePreviewButton, @NonNull RadioButton cuteVoiceRadio,
      @NonNull Button cuteVoiceSetButton, @NonNull LinearLayout energeticVoiceLayout,
      @NonNull Button energeticVoicePreviewButton, @NonNull RadioButton energeticVoiceRadio,
      @NonNull Button energeticVoiceSetButton, @NonNull FrameLayout flToday,
      @NonNull LinearLayout gentleVoiceLayout, @NonNull Button gentleVoicePreviewButton,
      @NonNull RadioButton gentleVoiceRadio, @NonNull Button gentleVoiceSetButton,
      @NonNull LinearLayout matureVoiceLayout, @NonNull Button matureVoicePreviewButton,
      @NonNull RadioButton matureVoiceRadio, @NonNull Button matureVoiceSetButton,
      @NonNull ScrollView settingsScrollView, @NonNull UserInfoCardComponent userInfoCard,
      @NonNull MaterialCardView voiceSettingsCard, @NonNull RadioGroup voiceTypeGroup) {
    this.rootView = rootView;
    this.batteryWhitelistCard = batteryWhitelistCard;
    this.calendarCard = calendarCard;
    this.calendarTitle = calendarTitle;
    this.calendarView = calendarView;
    this.cantoneseVoiceLayout = cantoneseVoiceLayout;
    this.cantoneseVoicePreviewButton = cantoneseVoicePreviewButton;
    this.cantoneseVoiceRadio = cantoneseVoiceRadio;
    this.cantoneseVoiceSetButton = cantoneseVoiceSetButton;
    this.cuteVoiceLayout = cuteVoiceLayout;
    this.cuteVoicePreviewButton = cuteVoicePreviewButton;
    this.cuteVoiceRadio = cuteVoiceRadio;
    this.cuteVoiceSetButton = cuteVoiceSetButton;
    this.energeticVoiceLayout = energeticVoiceLayout;
    this.energeticVoicePreviewButton = energeticVoicePreviewButton;
    this.energeticVoiceRadio = energeticVoiceRadio;
    this.energeticVoiceSetButton = energeticVoiceSetButton;
    this.flToday = flToday;
    this.gentleVoiceLayout = gentleVoiceLayout;
    this.gentleVoicePreviewButton = gentleVoicePreviewButton;
    this.gentleVoiceRadio = gentleVoiceRadio;
    this.gentleVoiceSetButton = gentleVoiceSetButton;
    this.matureVoiceLayout = matureVoiceLayout;
    this.matureVoicePreviewButton = matureVoicePreviewButton;
    this.matureVoiceRadio = matureVoiceRadio;
    this.matureVoiceSetButton = matureVoiceSetButton;
    this.settingsScrollView = settingsScrollView;
    this.userInfoCard = userInfoCard;
    this.voiceSettingsCard = voiceSettingsCard;
    this.voiceTypeGroup = voiceTypeGroup;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container. Use the
   * three-argument overload when a parent is available.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false even when attaching, so the parent still
    // supplies layout params while the root is not yet added. The root is then added by hand only
    // when attachToParent is true, and in that case parent must be non-null because addView is
    // called on it directly.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the required ids in field order and returns a binding only if all are found below
   * rootView. For example, if calendarCard and voiceTypeGroup are both absent, the search stops at
   * calendarCard, and only that id appears in the exception. rootView must also be a ScrollView:
   * the cast before the userInfoCard lookup throws ClassCastException in that case, but only once
   * every earlier lookup has succeeded.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message below.
    int id;
    missingId: {
      id = R.id.batteryWhitelistCard;
      // findChildViewById returns null when no descendant has the id. Its generic result is cast
      // to the declared local type, so a view of a different class under this id throws
      // ClassCastException rather than taking the missing-view path.
      MaterialCardView batteryWhitelistCard = ViewBindings.findChildViewById(rootView, id);
      if (batteryWhitelistCard == null) {
        break missingId;
      }

      id = R.id.calendarCard;
      MaterialCardView calendarCard = ViewBindings.findChildViewById(rootView, id);
      if (calendarCard == null) {
        break missingId;
      }

      id = R.id.calendarTitle;
      TextView calendarTitle = ViewBindings.findChildViewById(rootView, id);
      if (calendarTitle == null) {
        break missingId;
      }

      id = R.id.calendarView;
      CalendarView calendarView = ViewBindings.findChildViewById(rootView, id);
      if (calendarView == null) {
        break missingId;
      }

      id = R.id.cantoneseVoiceLayout;
      LinearLayout cantoneseVoiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (cantoneseVoiceLayout == null) {
        break missingId;
      }

      id = R.id.cantoneseVoicePreviewButton;
      Button cantoneseVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (cantoneseVoicePreviewButton == null) {
        break missingId;
      }

      id = R.id.cantoneseVoiceRadio;
      RadioButton cantoneseVoiceRadio = ViewBindings.findChildViewById(rootView, id);
      if (cantoneseVoiceRadio == null) {
        break missingId;
      }

      id = R.id.cantoneseVoiceSetButton;
      Button cantoneseVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
      if (cantoneseVoiceSetButton == null) {
        break missingId;
      }

      id = R.id.cuteVoiceLayout;
      LinearLayout cuteVoiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (cuteVoiceLayout == null) {
        break missingId;
      }

      id = R.id.cuteVoicePreviewButton;
      Button cuteVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (cuteVoicePreviewButton == null) {
        break missingId;
      }

      id = R.id.cuteVoiceRadio;
      RadioButton cuteVoiceRadio = ViewBindings.findChildViewById(rootView, id);
      if (cuteVoiceRadio == null) {
        break missingId;
      }

      id = R.id.cuteVoiceSetButton;
      Button cuteVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
      if (cuteVoiceSetButton == null) {
        break missingId;
      }

      id = R.id.energeticVoiceLayout;
      LinearLayout energeticVoiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (energeticVoiceLayout == null) {
        break missingId;
      }

      id = R.id.energeticVoicePreviewButton;
      Button energeticVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (energeticVoicePreviewButton == null) {
        break missingId;
      }

      id = R.id.energeticVoiceRadio;
      RadioButton energeticVoiceRadio = ViewBindings.findChildViewById(rootView, id);
      if (energeticVoiceRadio == null) {
        break missingId;
      }

      id = R.id.energeticVoiceSetButton;
      Button energeticVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
      if (energeticVoiceSetButton == null) {
        break missingId;
      }

      id = R.id.fl_today;
      FrameLayout flToday = ViewBindings.findChildViewById(rootView, id);
      if (flToday == null) {
        break missingId;
      }

      id = R.id.gentleVoiceLayout;
      LinearLayout gentleVoiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (gentleVoiceLayout == null) {
        break missingId;
      }

      id = R.id.gentleVoicePreviewButton;
      Button gentleVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (gentleVoicePreviewButton == null) {
        break missingId;
      }

      id = R.id.gentleVoiceRadio;
      RadioButton gentleVoiceRadio = ViewBindings.findChildViewById(rootView, id);
      if (gentleVoiceRadio == null) {
        break missingId;
      }

      id = R.id.gentleVoiceSetButton;
      Button gentleVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
      if (gentleVoiceSetButton == null) {
        break missingId;
      }

      id = R.id.matureVoiceLayout;
      LinearLayout matureVoiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (matureVoiceLayout == null) {
        break missingId;
      }

      id = R.id.matureVoicePreviewButton;
      Button matureVoicePreviewButton = ViewBindings.findChildViewById(rootView, id);
      if (matureVoicePreviewButton == null) {
        break missingId;
      }

      id = R.id.matureVoiceRadio;
      RadioButton matureVoiceRadio = ViewBindings.findChildViewById(rootView, id);
      if (matureVoiceRadio == null) {
        break missingId;
      }

      id = R.id.matureVoiceSetButton;
      Button matureVoiceSetButton = ViewBindings.findChildViewById(rootView, id);
      if (matureVoiceSetButton == null) {
        break missingId;
      }

      // The root is cast rather than searched because findChildViewById looks only among the
      // root's children. id is not reassigned here, so a wrong root type surfaces as a
      // ClassCastException and never as the missing-view message.
      ScrollView settingsScrollView = (ScrollView) rootView;

      id = R.id.userInfoCard;
      // UserInfoCardComponent is an app type, so the view with R.id.userInfoCard must be that
      // class or a subclass for this assignment to succeed.
      UserInfoCardComponent userInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (userInfoCard == null) {
        break missingId;
      }

      id = R.id.voiceSettingsCard;
      MaterialCardView voiceSettingsCard = ViewBindings.findChildViewById(rootView, id);
      if (voiceSettingsCard == null) {
        break missingId;
      }

      id = R.id.voiceTypeGroup;
      RadioGroup voiceTypeGroup = ViewBindings.findChildViewById(rootView, id);
      if (voiceTypeGroup == null) {
        break missingId;
      }

      // rootView is passed twice, first as the private root and again in the settingsScrollView
      // position, following the constructor's parameter order.
      return new FragmentSettingsBinding((ScrollView) rootView, batteryWhitelistCard, calendarCard,
          calendarTitle, calendarView, cantoneseVoiceLayout, cantoneseVoicePreviewButton,
          cantoneseVoiceRadio, cantoneseVoiceSetButton, cuteVoiceLayout, cuteVoicePreviewButton,
          cuteVoiceRadio, cuteVoiceSetButton, energeticVoiceLayout, energeticVoicePreviewButton,
          energeticVoiceRadio, energeticVoiceSetButton, flToday, gentleVoiceLayout,
          gentleVoicePreviewButton, gentleVoiceRadio, gentleVoiceSetButton, matureVoiceLayout,
          matureVoicePreviewButton, matureVoiceRadio, matureVoiceSetButton, settingsScrollView,
          userInfoCard, voiceSettingsCard, voiceTypeGroup);
    }
    // Reached only through a break, so id still holds the lookup that returned null.
    // getResourceName turns it back into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never receive an instance with unset
    // fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
