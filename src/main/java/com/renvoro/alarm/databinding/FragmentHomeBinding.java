/*
 * Gives the home screen code typed references to the calendar, countdown, text, scroll and button
 * views of its layout, plus a nested binding for the hero section. Both inflate overloads inflate
 * the layout and defer to bind. bind resolves each view in turn inside one labeled block and
 * returns the holder only when every lookup succeeds; any failure leaves the block for a single
 * throw. The root CoordinatorLayout is exposed twice, through getRoot and as
 * homeCoordinatorLayout.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.haibin.calendarview.CalendarView;
import com.renvoro.alarm.R;
import com.renvoro.alarm.view.HolidayCountdownView;

/**
 * 首页 Fragment 的 ViewBinding 类
 * 
 * 布局文件：fragment_home.xml
 * 包含首页的所有 UI 元素，包括日历视图、节假日倒计时卡片和天数信息等
 */
public final class FragmentHomeBinding implements ViewBinding {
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
   * 日历卡片容器（LinearLayout）
   */
  @NonNull
  public final LinearLayout calendarCard;

  /**
   * 日历头部左侧区域（LinearLayout）
   */
  @NonNull
  public final LinearLayout calendarHeaderLeft;

  /**
   * 日历标题（TextView）
   */
  @NonNull
  public final TextView calendarTitle;

  /**
   * 日历视图（CalendarView）
   */
  @NonNull
  public final CalendarView calendarView;

  /**
   * "今天"按钮（FrameLayout）
   */
  @NonNull
  public final FrameLayout flToday;

  /**
   * 节假日倒计时视图（HolidayCountdownView）
   */
  @NonNull
  public final HolidayCountdownView holidayCountdownView;

  /**
   * 主协调布局（CoordinatorLayout）
   */
  @NonNull
  public final CoordinatorLayout homeCoordinatorLayout;

  /**
   * 主视图 Hero 根布局（LayoutHomeHeroBinding）
   */
  @NonNull
  public final LayoutHomeHeroBinding homeHeroRoot;

  /**
   * 主滚动视图（NestedScrollView）
   * 可滚动的主内容区域
   */
  @NonNull
  public final NestedScrollView homeScrollView;

  /**
   * 每日一言文本（TextView）
   */
  @NonNull
  public final TextView tvDailyQuote;

  /**
   * 天数信息（TextView）
   */
  @NonNull
  public final TextView tvDaysInfo;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each field is non-null for
   * the binding's lifetime.
   */
  private FragmentHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton btnAddAlarm, @NonNull LinearLayout calendarCard,
      @NonNull LinearLayout calendarHeaderLeft, @NonNull TextView calendarTitle,
      @NonNull CalendarView calendarView, @NonNull FrameLayout flToday,
      @NonNull HolidayCountdownView holidayCountdownView,
      @NonNull CoordinatorLayout homeCoordinatorLayout,
      @NonNull LayoutHomeHeroBinding homeHeroRoot, @NonNull NestedScrollView homeScrollView,
      @NonNull TextView tvDailyQuote, @NonNull TextView tvDaysInfo) {
    this.rootView = rootView;
    this.btnAddAlarm = btnAddAlarm;
    this.calendarCard = calendarCard;
    this.calendarHeaderLeft = calendarHeaderLeft;
    this.calendarTitle = calendarTitle;
    this.calendarView = calendarView;
    this.flToday = flToday;
    this.holidayCountdownView = holidayCountdownView;
    this.homeCoordinatorLayout = homeCoordinatorLayout;
    this.homeHeroRoot = homeHeroRoot;
    this.homeScrollView = homeScrollView;
    this.tvDailyQuote = tvDailyQuote;
    this.tvDaysInfo = tvDaysInfo;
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
   * @return FragmentHomeBinding 实例
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  /**
   * 从布局文件填充视图绑定对象
   * 
   * @param inflater       Layout 填充器
   * @param parent         父视图，可能为 null
   * @param attachToParent 是否将填充的视图附加到父视图
   * @return FragmentHomeBinding 实例
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; a non-null parent only supplies layout params, and
    // attachToParent true depends on parent being non-null for the addView below.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a missing view throws even though the root was already
    // added to parent.
    return bind(root);
  }

  /**
   * 将已填充的视图绑定到 ViewBinding 对象
   * 
   * 通过视图的 ID 查找所有子视图，建立视图与代码的绑定关系
   * 
   * @param rootView 已填充的根视图
   * @return FragmentHomeBinding 实例
   * @throws NullPointerException 当必需的视图 ID 在布局文件中缺失时
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // 按照 ID 顺序查找所有视图，如果任何必需的视图缺失则抛出异常
    int id = R.id.btnAddAlarm;
    // break jumps to the shared throw while id still holds the ID that failed. For example, if
    // calendarTitle is absent, id equals R.id.calendarTitle at the break and the message ends with
    // id/calendarTitle.
    missingId: {
      // The lookup result is typed by the variable it is assigned to, so a view with this ID of a
      // different class throws ClassCastException rather than the missing-view exception.
      FloatingActionButton btnAddAlarm = ViewBindings.findChildViewById(rootView, id);
      if (btnAddAlarm == null) {
        break missingId;
      }

      id = R.id.calendarCard;
      LinearLayout calendarCard = ViewBindings.findChildViewById(rootView, id);
      if (calendarCard == null) {
        break missingId;
      }

      id = R.id.calendarHeaderLeft;
      LinearLayout calendarHeaderLeft = ViewBindings.findChildViewById(rootView, id);
      if (calendarHeaderLeft == null) {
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

      id = R.id.fl_today;
      FrameLayout flToday = ViewBindings.findChildViewById(rootView, id);
      if (flToday == null) {
        break missingId;
      }

      id = R.id.holidayCountdownView;
      HolidayCountdownView holidayCountdownView = ViewBindings.findChildViewById(rootView, id);
      if (holidayCountdownView == null) {
        break missingId;
      }

      // The coordinator layout is the root itself and not a descendant, so it is cast instead of
      // looked up, since findChildViewById searches only below the root. This field and rootView
      // are the same object, and a root of another type throws ClassCastException before the
      // remaining lookups run.
      CoordinatorLayout homeCoordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.home_hero_root;
      // The hero section is fetched as a plain View and wrapped by its own binding class, so the
      // field exposes that binding rather than the view. Its inner views are resolved by
      // LayoutHomeHeroBinding.bind, not here.
      View homeHeroRoot = ViewBindings.findChildViewById(rootView, id);
      if (homeHeroRoot == null) {
        break missingId;
      }
      LayoutHomeHeroBinding homeHeroRootBinding = LayoutHomeHeroBinding.bind(homeHeroRoot);

      id = R.id.home_scroll_view;
      NestedScrollView homeScrollView = ViewBindings.findChildViewById(rootView, id);
      if (homeScrollView == null) {
        break missingId;
      }

      id = R.id.tv_daily_quote;
      TextView tvDailyQuote = ViewBindings.findChildViewById(rootView, id);
      if (tvDailyQuote == null) {
        break missingId;
      }

      id = R.id.tvDaysInfo;
      TextView tvDaysInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysInfo == null) {
        break missingId;
      }

      // This is reached only when all eleven lookups returned non-null. The root is cast again for
      // the rootView field.
      return new FragmentHomeBinding((CoordinatorLayout) rootView, btnAddAlarm, calendarCard,
          calendarHeaderLeft, calendarTitle, calendarView, flToday, holidayCountdownView,
          homeCoordinatorLayout, homeHeroRootBinding, homeScrollView, tvDailyQuote, tvDaysInfo);
    }
    // 当找不到必需的视图时，通过 label 跳转到这里并抛出异常
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
