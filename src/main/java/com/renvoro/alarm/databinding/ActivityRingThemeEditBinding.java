/*
 * Binds the activity_ring_theme_edit layout, whose root is a LinearLayout, to one final typed
 * field for each required view in it. inflate creates the view tree and passes it to bind. bind
 * looks up each view by id below the root in a fixed order and stops at the first one that is
 * absent. Only when all are found does the private constructor store them. A missing view ends in
 * a NullPointerException whose message carries that id's resource name, a root of another type
 * fails at the cast, and callers then reach views through the fields and getRoot.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.renvoro.alarm.R;

/**
 * Instances are immutable holders: each field is final and set once by the constructor. Adding or
 * removing a view therefore means changing the field, the constructor parameter list and the
 * lookup in bind together, in matching order.
 */
public final class ActivityRingThemeEditBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as LinearLayout rather
   * than plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnClearAvatar;

  @NonNull
  public final LinearLayout btnClearDefaultBg;

  /**
   * Unlike the other btn fields, which are LinearLayout containers, this one is an ImageButton.
   */
  @NonNull
  public final ImageButton btnEditBack;

  @NonNull
  public final LinearLayout btnPickAvatar;

  @NonNull
  public final LinearLayout btnPickDefaultBg;

  @NonNull
  public final LinearLayout btnPreview;

  @NonNull
  public final LinearLayout btnSave;

  /**
   * The lookup in bind casts to this type unchecked. A layout that puts a view of another class
   * under this id therefore fails with a ClassCastException at the assignment, not with the
   * missing-view exception.
   */
  @NonNull
  public final MaterialCardView cardThemeRingtoneSection;

  /**
   * The binding only stores the EditText fields and attaches no listeners, filters or length
   * limits to them.
   */
  @NonNull
  public final EditText editCallerName;

  @NonNull
  public final EditText editDefaultFeatureText;

  /**
   * Typed as ConstraintLayout although the root is a LinearLayout; bind checks only this view's
   * class, not where it sits in the tree.
   */
  @NonNull
  public final ConstraintLayout editHeader;

  /**
   * A ShapeableImageView, unlike imageDefaultStyleBgPreview, which is a plain ImageView, so
   * shape-related setters are only available on this one.
   */
  @NonNull
  public final ShapeableImageView imageAvatarPreview;

  @NonNull
  public final ImageView imageDefaultStyleBgPreview;

  @NonNull
  public final LinearLayout layoutBottomActions;

  @NonNull
  public final LinearLayout layoutDefaultStyleForm;

  @NonNull
  public final LinearLayout layoutEditForm;

  /**
   * Stored apart from cardThemeRingtoneSection; each is found by its own id, and bind does not
   * check how the two relate in the tree.
   */
  @NonNull
  public final LinearLayout layoutThemeRingtoneSection;

  @NonNull
  public final LinearLayout ringtoneOptionDefault;

  @NonNull
  public final LinearLayout ringtoneOptionLocal;

  @NonNull
  public final LinearLayout ringtoneOptionSystem;

  @NonNull
  public final LinearLayout ringtoneOptionTts;

  /**
   * Kept as its own field, so code can change this TextView without searching inside
   * ringtoneOptionTtsWrapper.
   */
  @NonNull
  public final TextView ringtoneOptionTtsHotBadge;

  @NonNull
  public final TextView ringtoneOptionTtsTitle;

  /**
   * The only RelativeLayout among the fields. ringtoneOptionTts, its hot badge and its title are
   * looked up as separate views, and bind does not check how they are nested.
   */
  @NonNull
  public final RelativeLayout ringtoneOptionTtsWrapper;

  /**
   * The four row layouts are LinearLayouts stored apart from the four Switch fields, and the
   * binding sets up no link between a row and a switch.
   */
  @NonNull
  public final LinearLayout rowDefaultAutoHideAlarmInfo;

  @NonNull
  public final LinearLayout rowDefaultGregorianWeekday;

  @NonNull
  public final LinearLayout rowDefaultHolidayReminder;

  @NonNull
  public final LinearLayout rowDefaultLunarGanzhi;

  /**
   * bind searches the whole tree below the root, so this scroll view and the views held under it
   * are found at any nesting depth.
   */
  @NonNull
  public final NestedScrollView scrollEditForm;

  /**
   * Typed as the framework android.widget.Switch, so the layout must use that class, or one
   * extending it, for the cast in bind to hold.
   */
  @NonNull
  public final Switch switchDefaultAutoHideAlarmInfo;

  @NonNull
  public final Switch switchDefaultGregorianWeekday;

  @NonNull
  public final Switch switchDefaultHolidayReminder;

  @NonNull
  public final Switch switchDefaultLunarGanzhi;

  @NonNull
  public final TextView textCallerNameCount;

  @NonNull
  public final TextView textCallerNameHint;

  @NonNull
  public final TextView textDefaultFeatureTextCount;

  @NonNull
  public final TextView textDefaultRingRemarkHint;

  @NonNull
  public final TextView textThemeRingtoneSectionTitle;

  @NonNull
  public final TextView textThemeRingtoneSummary;

  @NonNull
  public final TextView tvEditTitle;

  /**
   * Receives views that bind has already checked for null, in the same order as the fields are
   * declared; only bind calls it.
   */
  private ActivityRingThemeEditBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnClearAvatar, @NonNull LinearLayout btnClearDefaultBg,
      @NonNull ImageButton btnEditBack, @NonNull LinearLayout btnPickAvatar,
      @NonNull LinearLayout btnPickDefaultBg, @NonNull LinearLayout btnPreview,
      @NonNull LinearLayout btnSave, @NonNull MaterialCardView cardThemeRingtoneSection,
      @NonNull EditText editCallerName, @NonNull EditText editDefaultFeatureText,
      @NonNull ConstraintLayout editHeader, @NonNull ShapeableImageView imageAvatarPreview,
      @NonNull ImageView imageDefaultStyleBgPreview, @NonNull LinearLayout layoutBottomActions,
      @NonNull LinearLayout layoutDefaultStyleForm, @NonNull LinearLayout layoutEditForm,
      @NonNull LinearLayout layoutThemeRingtoneSection,
      @NonNull LinearLayout ringtoneOptionDefault, @NonNull LinearLayout ringtoneOptionLocal,
      @NonNull LinearLayout ringtoneOptionSystem, @NonNull LinearLayout ringtoneOptionTts,
      @NonNull TextView ringtoneOptionTtsHotBadge, @NonNull TextView ringtoneOptionTtsTitle,
      @NonNull RelativeLayout ringtoneOptionTtsWrapper,
      @NonNull LinearLayout rowDefaultAutoHideAlarmInfo,
      @NonNull LinearLayout rowDefaultGregorianWeekday,
      @NonNull LinearLayout rowDefaultHolidayReminder,
      @NonNull LinearLayout rowDefaultLunarGanzhi, @NonNull NestedScrollView scrollEditForm,
      @NonNull Switch switchDefaultAutoHideAlarmInfo,
      @NonNull Switch switchDefaultGregorianWeekday, @NonNull Switch switchDefaultHolidayReminder,
      @NonNull Switch switchDefaultLunarGanzhi, @NonNull TextView textCallerNameCount,
      @NonNull TextView textCallerNameHint, @NonNull TextView textDefaultFeatureTextCount,
      @NonNull TextView textDefaultRingRemarkHint,
      @NonNull TextView textThemeRingtoneSectionTitle, @NonNull TextView textThemeRingtoneSummary,
      @NonNull TextView tvEditTitle) {
    // Once the constructor returns, every field is non-null, which is what the @NonNull
    // annotations promise to callers.
    this.rootView = rootView;
    this.btnClearAvatar = btnClearAvatar;
    this.btnClearDefaultBg = btnClearDefaultBg;
    this.btnEditBack = btnEditBack;
    this.btnPickAvatar = btnPickAvatar;
    this.btnPickDefaultBg = btnPickDefaultBg;
    this.btnPreview = btnPreview;
    this.btnSave = btnSave;
    this.cardThemeRingtoneSection = cardThemeRingtoneSection;
    this.editCallerName = editCallerName;
    this.editDefaultFeatureText = editDefaultFeatureText;
    this.editHeader = editHeader;
    this.imageAvatarPreview = imageAvatarPreview;
    this.imageDefaultStyleBgPreview = imageDefaultStyleBgPreview;
    this.layoutBottomActions = layoutBottomActions;
    this.layoutDefaultStyleForm = layoutDefaultStyleForm;
    this.layoutEditForm = layoutEditForm;
    this.layoutThemeRingtoneSection = layoutThemeRingtoneSection;
    this.ringtoneOptionDefault = ringtoneOptionDefault;
    this.ringtoneOptionLocal = ringtoneOptionLocal;
    this.ringtoneOptionSystem = ringtoneOptionSystem;
    this.ringtoneOptionTts = ringtoneOptionTts;
    this.ringtoneOptionTtsHotBadge = ringtoneOptionTtsHotBadge;
    this.ringtoneOptionTtsTitle = ringtoneOptionTtsTitle;
    this.ringtoneOptionTtsWrapper = ringtoneOptionTtsWrapper;
    this.rowDefaultAutoHideAlarmInfo = rowDefaultAutoHideAlarmInfo;
    this.rowDefaultGregorianWeekday = rowDefaultGregorianWeekday;
    this.rowDefaultHolidayReminder = rowDefaultHolidayReminder;
    this.rowDefaultLunarGanzhi = rowDefaultLunarGanzhi;
    this.scrollEditForm = scrollEditForm;
    this.switchDefaultAutoHideAlarmInfo = switchDefaultAutoHideAlarmInfo;
    this.switchDefaultGregorianWeekday = switchDefaultGregorianWeekday;
    this.switchDefaultHolidayReminder = switchDefaultHolidayReminder;
    this.switchDefaultLunarGanzhi = switchDefaultLunarGanzhi;
    this.textCallerNameCount = textCallerNameCount;
    this.textCallerNameHint = textCallerNameHint;
    this.textDefaultFeatureTextCount = textDefaultFeatureTextCount;
    this.textDefaultRingRemarkHint = textDefaultRingRemarkHint;
    this.textThemeRingtoneSectionTitle = textThemeRingtoneSectionTitle;
    this.textThemeRingtoneSummary = textThemeRingtoneSummary;
    this.tvEditTitle = tvEditTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the exact view that was passed to bind, typed as LinearLayout.
    return rootView;
  }

  @NonNull
  public static ActivityRingThemeEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_ attributes have no parent to build LayoutParams
    // from, and the tree is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRingThemeEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching. That way the returned View is the
    // layout root itself and not the parent, while the parent still supplies LayoutParams. A true
    // flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_ring_theme_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and direct binding share bind, so a layout missing a view fails here in the same
    // way as a direct bind call.
    return bind(root);
  }

  /**
   * Returns a binding only if every required view is present below rootView; otherwise it throws,
   * so no partly filled binding is ever made. rootView must be the layout's root LinearLayout and
   * not a child of it, because the root itself is cast and stored.
   */
  @NonNull
  public static ActivityRingThemeEditBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view, so a missing one can be reported by name.
    int id;
    // Putting each lookup inside a labeled block lets any failed lookup jump past the constructor
    // call to the single error path with one break.
    missingId: {
      // Lookups run in this fixed order, and only the first missing id is reported: if
      // btnClearAvatar and btnSave are both absent, the message names btnClearAvatar.
      id = R.id.btnClearAvatar;
      LinearLayout btnClearAvatar = ViewBindings.findChildViewById(rootView, id);
      if (btnClearAvatar == null) {
        break missingId;
      }

      id = R.id.btnClearDefaultBg;
      LinearLayout btnClearDefaultBg = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDefaultBg == null) {
        break missingId;
      }

      // The layout id btn_edit_back differs in form from the field name btnEditBack, and bind
      // refers to the id by its layout name, so renaming it in the layout must be matched here.
      id = R.id.btn_edit_back;
      ImageButton btnEditBack = ViewBindings.findChildViewById(rootView, id);
      if (btnEditBack == null) {
        break missingId;
      }

      id = R.id.btnPickAvatar;
      LinearLayout btnPickAvatar = ViewBindings.findChildViewById(rootView, id);
      if (btnPickAvatar == null) {
        break missingId;
      }

      id = R.id.btnPickDefaultBg;
      LinearLayout btnPickDefaultBg = ViewBindings.findChildViewById(rootView, id);
      if (btnPickDefaultBg == null) {
        break missingId;
      }

      id = R.id.btnPreview;
      LinearLayout btnPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnPreview == null) {
        break missingId;
      }

      id = R.id.btnSave;
      LinearLayout btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.cardThemeRingtoneSection;
      MaterialCardView cardThemeRingtoneSection = ViewBindings.findChildViewById(rootView, id);
      if (cardThemeRingtoneSection == null) {
        break missingId;
      }

      id = R.id.editCallerName;
      EditText editCallerName = ViewBindings.findChildViewById(rootView, id);
      if (editCallerName == null) {
        break missingId;
      }

      id = R.id.editDefaultFeatureText;
      EditText editDefaultFeatureText = ViewBindings.findChildViewById(rootView, id);
      if (editDefaultFeatureText == null) {
        break missingId;
      }

      id = R.id.edit_header;
      ConstraintLayout editHeader = ViewBindings.findChildViewById(rootView, id);
      if (editHeader == null) {
        break missingId;
      }

      id = R.id.imageAvatarPreview;
      ShapeableImageView imageAvatarPreview = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatarPreview == null) {
        break missingId;
      }

      id = R.id.imageDefaultStyleBgPreview;
      ImageView imageDefaultStyleBgPreview = ViewBindings.findChildViewById(rootView, id);
      if (imageDefaultStyleBgPreview == null) {
        break missingId;
      }

      id = R.id.layoutBottomActions;
      LinearLayout layoutBottomActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottomActions == null) {
        break missingId;
      }

      id = R.id.layoutDefaultStyleForm;
      LinearLayout layoutDefaultStyleForm = ViewBindings.findChildViewById(rootView, id);
      if (layoutDefaultStyleForm == null) {
        break missingId;
      }

      id = R.id.layoutEditForm;
      LinearLayout layoutEditForm = ViewBindings.findChildViewById(rootView, id);
      if (layoutEditForm == null) {
        break missingId;
      }

      id = R.id.layoutThemeRingtoneSection;
      LinearLayout layoutThemeRingtoneSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutThemeRingtoneSection == null) {
        break missingId;
      }

      // The four ringtone_option ids and the three ringtone_option_tts ids are checked one after
      // another. A layout that drops the wrapper but keeps its badge and title therefore still
      // fails, at ringtone_option_tts_wrapper.
      id = R.id.ringtone_option_default;
      LinearLayout ringtoneOptionDefault = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneOptionDefault == null) {
        break missingId;
      }

      id = R.id.ringtone_option_local;
      LinearLayout ringtoneOptionLocal = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneOptionLocal == null) {
        break missingId;
      }

      id = R.id.ringtone_option_system;
      LinearLayout ringtoneOptionSystem = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneOptionSystem == null) {
        break missingId;
      }

      id = R.id.ringtone_option_tts;
      LinearLayout ringtoneOptionTts = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneOptionTts == null) {
        break missingId;
      }

      id = R.id.ringtone_option_tts_hot_badge;
      TextView ringtoneOptionTtsHotBadge = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneOptionTtsHotBadge == null) {
        break missingId;
      }

      id = R.id.ringtone_option_tts_title;
      TextView ringtoneOptionTtsTitle = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneOptionTtsTitle == null) {
        break missingId;
      }

      id = R.id.ringtone_option_tts_wrapper;
      RelativeLayout ringtoneOptionTtsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneOptionTtsWrapper == null) {
        break missingId;
      }

      id = R.id.rowDefaultAutoHideAlarmInfo;
      LinearLayout rowDefaultAutoHideAlarmInfo = ViewBindings.findChildViewById(rootView, id);
      if (rowDefaultAutoHideAlarmInfo == null) {
        break missingId;
      }

      id = R.id.rowDefaultGregorianWeekday;
      LinearLayout rowDefaultGregorianWeekday = ViewBindings.findChildViewById(rootView, id);
      if (rowDefaultGregorianWeekday == null) {
        break missingId;
      }

      id = R.id.rowDefaultHolidayReminder;
      LinearLayout rowDefaultHolidayReminder = ViewBindings.findChildViewById(rootView, id);
      if (rowDefaultHolidayReminder == null) {
        break missingId;
      }

      id = R.id.rowDefaultLunarGanzhi;
      LinearLayout rowDefaultLunarGanzhi = ViewBindings.findChildViewById(rootView, id);
      if (rowDefaultLunarGanzhi == null) {
        break missingId;
      }

      id = R.id.scrollEditForm;
      NestedScrollView scrollEditForm = ViewBindings.findChildViewById(rootView, id);
      if (scrollEditForm == null) {
        break missingId;
      }

      // The switches are looked up only after all four row layouts, not next to their rows, so a
      // missing row is reported before any missing switch.
      id = R.id.switchDefaultAutoHideAlarmInfo;
      Switch switchDefaultAutoHideAlarmInfo = ViewBindings.findChildViewById(rootView, id);
      if (switchDefaultAutoHideAlarmInfo == null) {
        break missingId;
      }

      id = R.id.switchDefaultGregorianWeekday;
      Switch switchDefaultGregorianWeekday = ViewBindings.findChildViewById(rootView, id);
      if (switchDefaultGregorianWeekday == null) {
        break missingId;
      }

      id = R.id.switchDefaultHolidayReminder;
      Switch switchDefaultHolidayReminder = ViewBindings.findChildViewById(rootView, id);
      if (switchDefaultHolidayReminder == null) {
        break missingId;
      }

      id = R.id.switchDefaultLunarGanzhi;
      Switch switchDefaultLunarGanzhi = ViewBindings.findChildViewById(rootView, id);
      if (switchDefaultLunarGanzhi == null) {
        break missingId;
      }

      id = R.id.textCallerNameCount;
      TextView textCallerNameCount = ViewBindings.findChildViewById(rootView, id);
      if (textCallerNameCount == null) {
        break missingId;
      }

      id = R.id.textCallerNameHint;
      TextView textCallerNameHint = ViewBindings.findChildViewById(rootView, id);
      if (textCallerNameHint == null) {
        break missingId;
      }

      id = R.id.textDefaultFeatureTextCount;
      TextView textDefaultFeatureTextCount = ViewBindings.findChildViewById(rootView, id);
      if (textDefaultFeatureTextCount == null) {
        break missingId;
      }

      id = R.id.textDefaultRingRemarkHint;
      TextView textDefaultRingRemarkHint = ViewBindings.findChildViewById(rootView, id);
      if (textDefaultRingRemarkHint == null) {
        break missingId;
      }

      id = R.id.textThemeRingtoneSectionTitle;
      TextView textThemeRingtoneSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (textThemeRingtoneSectionTitle == null) {
        break missingId;
      }

      id = R.id.textThemeRingtoneSummary;
      TextView textThemeRingtoneSummary = ViewBindings.findChildViewById(rootView, id);
      if (textThemeRingtoneSummary == null) {
        break missingId;
      }

      // tv_edit_title is the last lookup; reaching the return below means every earlier id
      // resolved to a non-null view.
      id = R.id.tv_edit_title;
      TextView tvEditTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEditTitle == null) {
        break missingId;
      }

      // Casts rootView to LinearLayout only after all lookups succeed. A root of another type that
      // has all its children present therefore throws ClassCastException here, not the
      // missing-view exception.
      return new ActivityRingThemeEditBinding((LinearLayout) rootView, btnClearAvatar,
          btnClearDefaultBg, btnEditBack, btnPickAvatar, btnPickDefaultBg, btnPreview, btnSave,
          cardThemeRingtoneSection, editCallerName, editDefaultFeatureText, editHeader,
          imageAvatarPreview, imageDefaultStyleBgPreview, layoutBottomActions,
          layoutDefaultStyleForm, layoutEditForm, layoutThemeRingtoneSection,
          ringtoneOptionDefault, ringtoneOptionLocal, ringtoneOptionSystem, ringtoneOptionTts,
          ringtoneOptionTtsHotBadge, ringtoneOptionTtsTitle, ringtoneOptionTtsWrapper,
          rowDefaultAutoHideAlarmInfo, rowDefaultGregorianWeekday, rowDefaultHolidayReminder,
          rowDefaultLunarGanzhi, scrollEditForm, switchDefaultAutoHideAlarmInfo,
          switchDefaultGregorianWeekday, switchDefaultHolidayReminder, switchDefaultLunarGanzhi,
          textCallerNameCount, textCallerNameHint, textDefaultFeatureTextCount,
          textDefaultRingRemarkHint, textThemeRingtoneSectionTitle, textThemeRingtoneSummary,
          tvEditTitle);
    }
    // id still holds the failed lookup, and getResourceName gives its full package:type/entry
    // name. For example, a missing btnPickAvatar yields the message "Missing required view with
    // ID: <package>:id/btnPickAvatar".
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown even though nothing was dereferenced, so code that handles
    // a missing-view failure must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
