/*
 * Gives the profile screen code typed references to its layout's add-alarm button, ring-theme
 * entry views, settings and user-info components, and scroll area. Both inflate overloads inflate
 * the layout and hand the root to bind. bind resolves each required view by ID inside one labeled
 * block, returns the holder once all are found, and otherwise falls through to a single
 * NullPointerException. The root CoordinatorLayout is reachable both through getRoot and through
 * myCoordinatorLayout.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvoro.alarm.R;
import com.renvoro.alarm.ui.common.OtherSettingsComponent;
import com.renvoro.alarm.ui.common.UserInfoCardComponent;

/**
 * 我的（MY）页面 Fragment 的 ViewBinding 类
 * 
 * 布局文件：fragment_my.xml
 * 包含用户信息卡片、设置选项和快速操作按钮等 UI 元素
 */
public final class FragmentMyBinding implements ViewBinding {
  /**
   * 根布局（CoordinatorLayout）
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * 添加闹钟按钮（FloatingActionButton）
   */
  @NonNull
  public final FloatingActionButton btnAddAlarm;

  /**
   * 铃声主题入口卡片（LinearLayout）
   */
  @NonNull
  public final LinearLayout cardRingThemeHub;

  /**
   * 主协调布局（CoordinatorLayout）
   */
  @NonNull
  public final CoordinatorLayout myCoordinatorLayout;

  /**
   * 其他设置组件（OtherSettingsComponent）
   */
  @NonNull
  public final OtherSettingsComponent otherSettingsComponent;

  /**
   * 铃声主题预览列表（LinearLayout）
   */
  @NonNull
  public final LinearLayout ringThemeHubPreviewList;

  /**
   * 设置滚动视图（NestedScrollView）
   * 可滚动的主内容区域
   */
  @NonNull
  public final NestedScrollView settingsScrollView;

  /**
   * 铃声主题入口文字（TextView）
   */
  @NonNull
  public final TextView tvRingThemeHubEnter;

  /**
   * 用户信息卡片（UserInfoCardComponent）
   */
  @NonNull
  public final UserInfoCardComponent userInfoCard;

  /**
   * Only bind invokes this, after all seven lookups succeed, so no field is ever null.
   */
  private FragmentMyBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton btnAddAlarm, @NonNull LinearLayout cardRingThemeHub,
      @NonNull CoordinatorLayout myCoordinatorLayout,
      @NonNull OtherSettingsComponent otherSettingsComponent,
      @NonNull LinearLayout ringThemeHubPreviewList, @NonNull NestedScrollView settingsScrollView,
      @NonNull TextView tvRingThemeHubEnter, @NonNull UserInfoCardComponent userInfoCard) {
    this.rootView = rootView;
    this.btnAddAlarm = btnAddAlarm;
    this.cardRingThemeHub = cardRingThemeHub;
    this.myCoordinatorLayout = myCoordinatorLayout;
    this.otherSettingsComponent = otherSettingsComponent;
    this.ringThemeHubPreviewList = ringThemeHubPreviewList;
    this.settingsScrollView = settingsScrollView;
    this.tvRingThemeHubEnter = tvRingThemeHubEnter;
    this.userInfoCard = userInfoCard;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * 从布局文件填充视图绑定对象
   * 
   * @param inflater Layout 填充器
   * @return FragmentMyBinding 实例
   */
  @NonNull
  public static FragmentMyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * 从布局文件填充视图绑定对象
   * 
   * @param inflater       Layout 填充器
   * @param parent         父视图，可能为 null
   * @param attachToParent 是否将填充的视图附加到父视图
   * @return FragmentMyBinding 实例
   */
  @NonNull
  public static FragmentMyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is done without attaching; a parent only provides layout params. Attaching is the
    // explicit addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_my, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after the optional attach, so a missing view throws while the root is
    // already inside parent.
    return bind(root);
  }

  /**
   * 将已填充的视图绑定到 ViewBinding 对象
   * 
   * 通过视图的 ID 查找所有子视图，建立视图与代码的绑定关系
   * 
   * @param rootView 已填充的根视图
   * @return FragmentMyBinding 实例
   * @throws NullPointerException 当必需的视图 ID 在布局文件中缺失时
   */
  @NonNull
  public static FragmentMyBinding bind(@NonNull View rootView) {
    // 按照 ID 顺序查找所有视图，如果任何必需的视图缺失则抛出异常
    int id = R.id.btnAddAlarm;
    // Every failed lookup breaks out to one throw, with id left at the ID that failed. For
    // example, if cardRingThemeHub is missing, id is R.id.cardRingThemeHub and the message ends
    // with id/cardRingThemeHub.
    missingId: {
      FloatingActionButton btnAddAlarm = ViewBindings.findChildViewById(rootView, id);
      if (btnAddAlarm == null) {
        break missingId;
      }

      id = R.id.cardRingThemeHub;
      LinearLayout cardRingThemeHub = ViewBindings.findChildViewById(rootView, id);
      if (cardRingThemeHub == null) {
        break missingId;
      }

      // The coordinator layout is the root view itself, which findChildViewById does not match
      // because it searches only the root's descendants, so it is cast directly. It is the same
      // object as rootView; a root of another type throws ClassCastException here, before the
      // later lookups.
      CoordinatorLayout myCoordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.other_settings_component;
      // Custom components are matched by ID only and then typed by this assignment, so a view with
      // this ID but a different class throws ClassCastException instead of the missing-view
      // exception.
      OtherSettingsComponent otherSettingsComponent = ViewBindings.findChildViewById(rootView, id);
      if (otherSettingsComponent == null) {
        break missingId;
      }

      id = R.id.ring_theme_hub_preview_list;
      LinearLayout ringThemeHubPreviewList = ViewBindings.findChildViewById(rootView, id);
      if (ringThemeHubPreviewList == null) {
        break missingId;
      }

      id = R.id.settings_scroll_view;
      NestedScrollView settingsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (settingsScrollView == null) {
        break missingId;
      }

      id = R.id.tv_ring_theme_hub_enter;
      TextView tvRingThemeHubEnter = ViewBindings.findChildViewById(rootView, id);
      if (tvRingThemeHubEnter == null) {
        break missingId;
      }

      id = R.id.userInfoCard;
      UserInfoCardComponent userInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (userInfoCard == null) {
        break missingId;
      }

      // This is reached only if every lookup found its view. The root is cast once more for the
      // rootView field.
      return new FragmentMyBinding((CoordinatorLayout) rootView, btnAddAlarm, cardRingThemeHub,
          myCoordinatorLayout, otherSettingsComponent, ringThemeHubPreviewList, settingsScrollView,
          tvRingThemeHubEnter, userInfoCard);
    }
    // 当找不到必需的视图时，通过 label 跳转到这里并抛出异常
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
