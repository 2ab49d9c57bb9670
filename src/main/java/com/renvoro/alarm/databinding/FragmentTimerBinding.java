/*
 * Binds the views of the fragment_timer layout, whose root must be a CoordinatorLayout, to final
 * fields. The inflate overloads inflate the layout and pass the root to bind. bind finds each
 * required view by id below the root and either returns a fully populated instance or stops at the
 * first missing id and throws with its resource name. The root itself is both the private rootView
 * and the public timerCoordinatorLayout.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvoro.alarm.R;

public final class FragmentTimerBinding implements ViewBinding {
  /**
   * The same object as timerCoordinatorLayout, returned by getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FrameLayout addAlarmButtonContainer;

  @NonNull
  public final MaterialCardView alarmListCard;

  /**
   * Separate from alarmListCard: this field is looked up by R.id.alarm_list_card rather than
   * R.id.alarmListCard and typed ConstraintLayout. If both ids resolved to one view, one of the
   * two typed assignments in bind would throw ClassCastException.
   */
  @NonNull
  public final ConstraintLayout alarmListCard1;

  @NonNull
  public final LinearLayout alarmPermissionHintBar;

  @NonNull
  public final FloatingActionButton btnAddAlarm;

  @NonNull
  public final LinearLayout btnBackgroundRunBanner;

  @NonNull
  public final TextView emptyAlarmsText;

  @NonNull
  public final RecyclerView rvAlarmList;

  @NonNull
  public final FrameLayout timerBannerHeader;

  @NonNull
  public final CoordinatorLayout timerCoordinatorLayout;

  @NonNull
  public final LinearLayout timerPageHeader;

  @NonNull
  public final TextView tvAlarmBannerSubtitle;

  @NonNull
  public final TextView tvAlarmBannerTitle;

  @NonNull
  public final TextView tvAlarmListTitle;

  @NonNull
  public final TextView tvAlarmPermissionGo;

  /**
   * Typed LinearLayout despite the tv prefix, so the view with R.id.tvAlarmRingHistory must be a
   * LinearLayout or a subclass of it.
   */
  @NonNull
  public final LinearLayout tvAlarmRingHistory;

  @NonNull
  public final TextView tvNextAlarmTime;

  /**
   * The constructor is private, so every instance comes from bind with all views already checked
   * non-null. Several parameters share a type (seven TextView or LinearLayout slots), so a
   * reordered argument list in bind would compile but would bind the wrong views.
   */
  private FragmentTimerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FrameLayout addAlarmButtonContainer, @NonNull MaterialCardView alarmListCard,
      @NonNull ConstraintLayout alarmListCard1,
      @NonNull LinearLayout alarmPermissionHintBar, @NonNull FloatingActionButton btnAddAlarm,
      @NonNull LinearLayout btnBackgroundRunBanner, @NonNull TextView emptyAlarmsText,
      @NonNull RecyclerView rvAlarmList, @NonNull FrameLayout timerBannerHeader,
      @NonNull CoordinatorLayout timerCoordinatorLayout, @NonNull LinearLayout timerPageHeader,
      @NonNull TextView tvAlarmBannerSubtitle, @NonNull TextView tvAlarmBannerTitle,
      @NonNull TextView tvAlarmListTitle, @NonNull TextView tvAlarmPermissionGo,
      @NonNull LinearLayout tvAlarmRingHistory, @NonNull TextView tvNextAlarmTime) {
    this.rootView = rootView;
    this.addAlarmButtonContainer = addAlarmButtonContainer;
    this.alarmListCard = alarmListCard;
    this.alarmListCard1 = alarmListCard1;
    this.alarmPermissionHintBar = alarmPermissionHintBar;
    this.btnAddAlarm = btnAddAlarm;
    this.btnBackgroundRunBanner = btnBackgroundRunBanner;
    this.emptyAlarmsText = emptyAlarmsText;
    this.rvAlarmList = rvAlarmList;
    this.timerBannerHeader = timerBannerHeader;
    this.timerCoordinatorLayout = timerCoordinatorLayout;
    this.timerPageHeader = timerPageHeader;
    this.tvAlarmBannerSubtitle = tvAlarmBannerSubtitle;
    this.tvAlarmBannerTitle = tvAlarmBannerTitle;
    this.tvAlarmListTitle = tvAlarmListTitle;
    this.tvAlarmPermissionGo = tvAlarmPermissionGo;
    this.tvAlarmRingHistory = tvAlarmRingHistory;
    this.tvNextAlarmTime = tvNextAlarmTime;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTimerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so the parent still supplies layout params, and the root
    // is added by hand afterwards. attachToParent true therefore requires a non-null parent, since
    // addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_timer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks the required ids up in field order and reports only the first failure. For example, if
   * rvAlarmList and tv_next_alarm_time are both missing, the message names rvAlarmList alone. A
   * root that is not a CoordinatorLayout throws ClassCastException at the root cast, but only once
   * the lookups before it have succeeded.
   */
  @NonNull
  public static FragmentTimerBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message below.
    int id;
    missingId: {
      id = R.id.addAlarmButtonContainer;
      FrameLayout addAlarmButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (addAlarmButtonContainer == null) {
        break missingId;
      }

      id = R.id.alarmListCard;
      MaterialCardView alarmListCard = ViewBindings.findChildViewById(rootView, id);
      if (alarmListCard == null) {
        break missingId;
      }

      id = R.id.alarm_list_card;
      // findChildViewById's generic result is cast to ConstraintLayout here. A view of another
      // type under R.id.alarm_list_card therefore throws ClassCastException instead of breaking to
      // the missing-view message.
      ConstraintLayout alarmListCard1 = ViewBindings.findChildViewById(rootView, id);
      if (alarmListCard1 == null) {
        break missingId;
      }

      id = R.id.alarm_permission_hint_bar;
      LinearLayout alarmPermissionHintBar = ViewBindings.findChildViewById(rootView, id);
      if (alarmPermissionHintBar == null) {
        break missingId;
      }

      id = R.id.btnAddAlarm;
      FloatingActionButton btnAddAlarm = ViewBindings.findChildViewById(rootView, id);
      if (btnAddAlarm == null) {
        break missingId;
      }

      id = R.id.btn_background_run_banner;
      LinearLayout btnBackgroundRunBanner = ViewBindings.findChildViewById(rootView, id);
      if (btnBackgroundRunBanner == null) {
        break missingId;
      }

      id = R.id.empty_alarms_text;
      TextView emptyAlarmsText = ViewBindings.findChildViewById(rootView, id);
      if (emptyAlarmsText == null) {
        break missingId;
      }

      id = R.id.rvAlarmList;
      RecyclerView rvAlarmList = ViewBindings.findChildViewById(rootView, id);
      if (rvAlarmList == null) {
        break missingId;
      }

      id = R.id.timer_banner_header;
      FrameLayout timerBannerHeader = ViewBindings.findChildViewById(rootView, id);
      if (timerBannerHeader == null) {
        break missingId;
      }

      // The root is cast rather than searched because findChildViewById examines only the root's
      // children. id is not changed here, so a wrong root type never produces the missing-view
      // message.
      CoordinatorLayout timerCoordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.timer_page_header;
      LinearLayout timerPageHeader = ViewBindings.findChildViewById(rootView, id);
      if (timerPageHeader == null) {
        break missingId;
      }

      id = R.id.tv_alarm_banner_subtitle;
      TextView tvAlarmBannerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAlarmBannerSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_alarm_banner_title;
      TextView tvAlarmBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAlarmBannerTitle == null) {
        break missingId;
      }

      id = R.id.tvAlarmListTitle;
      TextView tvAlarmListTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAlarmListTitle == null) {
        break missingId;
      }

      id = R.id.tv_alarm_permission_go;
      TextView tvAlarmPermissionGo = ViewBindings.findChildViewById(rootView, id);
      if (tvAlarmPermissionGo == null) {
        break missingId;
      }

      id = R.id.tvAlarmRingHistory;
      LinearLayout tvAlarmRingHistory = ViewBindings.findChildViewById(rootView, id);
      if (tvAlarmRingHistory == null) {
        break missingId;
      }

      id = R.id.tv_next_alarm_time;
      TextView tvNextAlarmTime = ViewBindings.findChildViewById(rootView, id);
      if (tvNextAlarmTime == null) {
        break missingId;
      }

      // rootView appears twice, as the private root and again as timerCoordinatorLayout, in
      // constructor order.
      return new FragmentTimerBinding((CoordinatorLayout) rootView, addAlarmButtonContainer,
          alarmListCard, alarmListCard1, alarmPermissionHintBar, btnAddAlarm,
          btnBackgroundRunBanner, emptyAlarmsText, rvAlarmList, timerBannerHeader,
          timerCoordinatorLayout, timerPageHeader, tvAlarmBannerSubtitle, tvAlarmBannerTitle,
          tvAlarmListTitle, tvAlarmPermissionGo, tvAlarmRingHistory, tvNextAlarmTime);
    }
    // Only a break reaches this line, so id still holds the failed lookup. getResourceName
    // converts it into a readable package:type/entry name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
