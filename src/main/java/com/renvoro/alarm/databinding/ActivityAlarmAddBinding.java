/*
 * Gives typed, non-null access to every view with an id in the alarm-add screen layout, so screen
 * code can reach them without its own id lookups or casts. Both inflate overloads build the view
 * tree from R.layout.activity_alarm_add and pass its root to bind. bind looks up each listed id
 * below that root and either returns a fully filled binding or throws, naming the first id it
 * could not find. The only way to get an instance is through bind, and every field is final. A
 * built binding therefore always holds the root plus one view for each field, and these never
 * change afterwards.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvoro.alarm.R;

/**
 * Implements ViewBinding so shared code can call getRoot without knowing this layout. Every
 * reference is final and filled once, so a binding stays tied to the single view tree it was bound
 * to; re-inflating the screen needs a new binding.
 */
public final class ActivityAlarmAddBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below holds the view found under the R.id entry of the same name. None can
   * be null on a built instance, because bind throws before construction if any lookup fails.
   */
  @NonNull
  public final ImageButton alarmAddBackButton;

  @NonNull
  public final ImageView alarmAddHelpIcon;

  @NonNull
  public final LinearLayout alarmAddTitleGroup;

  /**
   * A second ConstraintLayout nested inside the tree. It is a different object from rootView,
   * which getRoot returns.
   */
  @NonNull
  public final ConstraintLayout alarmAddTitleHeader;

  @NonNull
  public final TextView alarmAddTitleText;

  @NonNull
  public final ImageView alarmPeriodArrow;

  @NonNull
  public final LinearLayout alarmPeriodHeader;

  @NonNull
  public final LinearLayout alarmPeriodOptionsContainer;

  @NonNull
  public final TextView alarmPeriodValueTextView;

  @NonNull
  public final MaterialButton btnAddSpecificDate;

  /**
   * Declared as LinearLayout rather than a button class, so click listeners attach to a plain
   * layout view. The layout must declare this id on a LinearLayout or a subclass of it.
   */
  @NonNull
  public final LinearLayout btnPreviewRing;

  @NonNull
  public final LinearLayout btnSaveAlarm;

  @NonNull
  public final MaterialButton btnSelectMonthlyDay;

  @NonNull
  public final MaterialButton btnSelectYearlyDate;

  /**
   * The weekday, monthly, specific-date and yearly containers are all typed FrameLayout, so only
   * FrameLayout and ViewGroup methods are available on them without a cast.
   */
  @NonNull
  public final FrameLayout customWeekdaysContainer;

  @NonNull
  public final RadioButton customWeekdaysRadio;

  @NonNull
  public final RadioButton dailyRadio;

  @NonNull
  public final CheckBox fridayCheckBox;

  @NonNull
  public final LinearLayout layoutAlarmRingtonePickGroup;

  @NonNull
  public final LinearLayout layoutBottomActions;

  @NonNull
  public final CheckBox mondayCheckBox;

  @NonNull
  public final FrameLayout monthlyContainer;

  @NonNull
  public final RadioButton monthlyRadio;

  @NonNull
  public final RadioButton onceRadio;

  @NonNull
  public final LinearLayout repeatTypeGroup;

  /**
   * A SeekBar, so its value is read through getProgress as an int within the bar's own min and
   * max. The text view bound under ringDurationValueTextView is a separate view that nothing here
   * keeps in step with the bar.
   */
  @NonNull
  public final SeekBar ringDurationSlider;

  @NonNull
  public final TextView ringDurationValueTextView;

  @NonNull
  public final LinearLayout ringThemeRowContainer;

  @NonNull
  public final TextView ringThemeSummaryTextView;

  @NonNull
  public final LinearLayout ringtoneEnableRow;

  /**
   * Typed as android.widget.Switch. The view declared under this id must be that class or a
   * subclass, or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final Switch ringtoneEnabledSwitch;

  @NonNull
  public final CheckBox saturdayCheckBox;

  @NonNull
  public final CheckBox selectAllWeekdaysCheckbox;

  @NonNull
  public final SeekBar snoozeSlider;

  @NonNull
  public final TextView snoozeValueTextView;

  @NonNull
  public final RadioButton specificDateRadio;

  @NonNull
  public final LinearLayout specificDatesChipContainer;

  @NonNull
  public final FrameLayout specificDatesContainer;

  @NonNull
  public final CheckBox sundayCheckBox;

  @NonNull
  public final CheckBox thursdayCheckBox;

  @NonNull
  public final LinearLayout timeRowContainer;

  @NonNull
  public final TextView timeTextView;

  /**
   * The edit text is bound on its own id, not obtained from titleInputLayout. The two fields are
   * separate references, and both must exist for bind to succeed.
   */
  @NonNull
  public final TextInputEditText titleEditText;

  @NonNull
  public final TextInputLayout titleInputLayout;

  @NonNull
  public final CheckBox tuesdayCheckBox;

  @NonNull
  public final TextView tvNoSpecificDate;

  @NonNull
  public final LinearLayout vibrationRow;

  @NonNull
  public final Switch vibrationSwitch;

  /**
   * Typed as plain View, so only View methods such as setVisibility are available on it without a
   * cast.
   */
  @NonNull
  public final View volumeFadeDividerAbove;

  @NonNull
  public final LinearLayout volumeFadeRow;

  @NonNull
  public final Switch volumeFadeSwitch;

  @NonNull
  public final CheckBox wednesdayCheckBox;

  @NonNull
  public final FrameLayout yearlyContainer;

  @NonNull
  public final RadioButton yearlyRadio;

  /**
   * Private, so instances come only from bind. The parameter order must match the argument list in
   * bind exactly. Many neighbours share a type, for example layoutAlarmRingtonePickGroup and
   * layoutBottomActions are both LinearLayout, so swapping two of them would still compile and
   * silently bind each field to the wrong view.
   */
  private ActivityAlarmAddBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton alarmAddBackButton, @NonNull ImageView alarmAddHelpIcon,
      @NonNull LinearLayout alarmAddTitleGroup, @NonNull ConstraintLayout alarmAddTitleHeader,
      @NonNull TextView alarmAddTitleText, @NonNull ImageView alarmPeriodArrow,
      @NonNull LinearLayout alarmPeriodHeader, @NonNull LinearLayout alarmPeriodOptionsContainer,
      @NonNull TextView alarmPeriodValueTextView, @NonNull MaterialButton btnAddSpecificDate,
      @NonNull LinearLayout btnPreviewRing, @NonNull LinearLayout btnSaveAlarm,
      @NonNull MaterialButton btnSelectMonthlyDay, @NonNull MaterialButton btnSelectYearlyDate,
      @NonNull FrameLayout customWeekdaysContainer, @NonNull RadioButton customWeekdaysRadio,
      @NonNull RadioButton dailyRadio, @NonNull CheckBox fridayCheckBox,
      @NonNull LinearLayout layoutAlarmRingtonePickGroup, @NonNull LinearLayout layoutBottomActions,
      @NonNull CheckBox mondayCheckBox, @NonNull FrameLayout monthlyContainer,
      @NonNull RadioButton monthlyRadio, @NonNull RadioButton onceRadio,
      @NonNull LinearLayout repeatTypeGroup, @NonNull SeekBar ringDurationSlider,
      @NonNull TextView ringDurationValueTextView, @NonNull LinearLayout ringThemeRowContainer,
      @NonNull TextView ringThemeSummaryTextView, @NonNull LinearLayout ringtoneEnableRow,
      @NonNull Switch ringtoneEnabledSwitch, @NonNull CheckBox saturdayCheckBox,
      @NonNull CheckBox selectAllWeekdaysCheckbox, @NonNull SeekBar snoozeSlider,
      @NonNull TextView snoozeValueTextView, @NonNull RadioButton specificDateRadio,
      @NonNull LinearLayout specificDatesChipContainer,
      @NonNull FrameLayout specificDatesContainer, @NonNull CheckBox sundayCheckBox,
      @NonNull CheckBox thursdayCheckBox, @NonNull LinearLayout timeRowContainer,
      @NonNull TextView timeTextView, @NonNull TextInputEditText titleEditText,
      @NonNull TextInputLayout titleInputLayout, @NonNull CheckBox tuesdayCheckBox,
      @NonNull TextView tvNoSpecificDate, @NonNull LinearLayout vibrationRow,
      @NonNull Switch vibrationSwitch, @NonNull View volumeFadeDividerAbove,
      @NonNull LinearLayout volumeFadeRow, @NonNull Switch volumeFadeSwitch,
      @NonNull CheckBox wednesdayCheckBox, @NonNull FrameLayout yearlyContainer,
      @NonNull RadioButton yearlyRadio) {
    // Plain assignments with no checks. The non-null guarantee rests entirely on bind having
    // tested every lookup before calling here.
    this.rootView = rootView;
    this.alarmAddBackButton = alarmAddBackButton;
    this.alarmAddHelpIcon = alarmAddHelpIcon;
    this.alarmAddTitleGroup = alarmAddTitleGroup;
    this.alarmAddTitleHeader = alarmAddTitleHeader;
    this.alarmAddTitleText = alarmAddTitleText;
    this.alarmPeriodArrow = alarmPeriodArrow;
    this.alarmPeriodHeader = alarmPeriodHeader;
    this.alarmPeriodOptionsContainer = alarmPeriodOptionsContainer;
    this.alarmPeriodValueTextView = alarmPeriodValueTextView;
    this.btnAddSpecificDate = btnAddSpecificDate;
    this.btnPreviewRing = btnPreviewRing;
    this.btnSaveAlarm = btnSaveAlarm;
    this.btnSelectMonthlyDay = btnSelectMonthlyDay;
    this.btnSelectYearlyDate = btnSelectYearlyDate;
    this.customWeekdaysContainer = customWeekdaysContainer;
    this.customWeekdaysRadio = customWeekdaysRadio;
    this.dailyRadio = dailyRadio;
    this.fridayCheckBox = fridayCheckBox;
    this.layoutAlarmRingtonePickGroup = layoutAlarmRingtonePickGroup;
    this.layoutBottomActions = layoutBottomActions;
    this.mondayCheckBox = mondayCheckBox;
    this.monthlyContainer = monthlyContainer;
    this.monthlyRadio = monthlyRadio;
    this.onceRadio = onceRadio;
    this.repeatTypeGroup = repeatTypeGroup;
    this.ringDurationSlider = ringDurationSlider;
    this.ringDurationValueTextView = ringDurationValueTextView;
    this.ringThemeRowContainer = ringThemeRowContainer;
    this.ringThemeSummaryTextView = ringThemeSummaryTextView;
    this.ringtoneEnableRow = ringtoneEnableRow;
    this.ringtoneEnabledSwitch = ringtoneEnabledSwitch;
    this.saturdayCheckBox = saturdayCheckBox;
    this.selectAllWeekdaysCheckbox = selectAllWeekdaysCheckbox;
    this.snoozeSlider = snoozeSlider;
    this.snoozeValueTextView = snoozeValueTextView;
    this.specificDateRadio = specificDateRadio;
    this.specificDatesChipContainer = specificDatesChipContainer;
    this.specificDatesContainer = specificDatesContainer;
    this.sundayCheckBox = sundayCheckBox;
    this.thursdayCheckBox = thursdayCheckBox;
    this.timeRowContainer = timeRowContainer;
    this.timeTextView = timeTextView;
    this.titleEditText = titleEditText;
    this.titleInputLayout = titleInputLayout;
    this.tuesdayCheckBox = tuesdayCheckBox;
    this.tvNoSpecificDate = tvNoSpecificDate;
    this.vibrationRow = vibrationRow;
    this.vibrationSwitch = vibrationSwitch;
    this.volumeFadeDividerAbove = volumeFadeDividerAbove;
    this.volumeFadeRow = volumeFadeRow;
    this.volumeFadeSwitch = volumeFadeSwitch;
    this.wednesdayCheckBox = wednesdayCheckBox;
    this.yearlyContainer = yearlyContainer;
    this.yearlyRadio = yearlyRadio;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same stored root on every call. The ConstraintLayout return type narrows
    // ViewBinding's View return, which Java allows for an override.
    return rootView;
  }

  @NonNull
  public static ActivityAlarmAddBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the caller gets a free-standing tree. An Activity
    // would then typically pass it to setContentView. Without a parent, LayoutInflater builds no
    // LayoutParams for the root from its layout attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlarmAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, even when attachToParent is true. That way inflate returns the
    // layout's own root rather than the parent, and bind below receives the layout root. Passing
    // parent still lets the inflater build LayoutParams suited to that parent's type.
    View root = inflater.inflate(R.layout.activity_alarm_add, parent, false);
    // With attachToParent true and parent null, addView is called on null and throws a
    // NullPointerException before any binding happens.
    if (attachToParent) {
      parent.addView(root);
    }
    // The view is already inflated, and attached if requested, when bind runs. So if bind throws,
    // the tree has still been added to the parent.
    return bind(root);
  }

  /**
   * Works on a tree that is already inflated. rootView must be a ConstraintLayout that contains a
   * view for every id below, each of a type that can be assigned to its field.
   * ViewBindings.findChildViewById searches the children of rootView, so a match on rootView's own
   * id is not used.
   */
  @NonNull
  public static ActivityAlarmAddBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one ends the lookup.
    int id;
    // The block is only left early through break. Its last statement is a return, so control
    // reaches the code after it only when a lookup came back null.
    missingId: {
      // Lookups run in the order of the field names, sorted case-sensitively. If several views are
      // missing, the message names the one earliest in that order. For example, if both
      // alarmAddBackButton and timeTextView are absent, the break happens here and the message
      // names alarmAddBackButton.
      id = R.id.alarmAddBackButton;
      ImageButton alarmAddBackButton = ViewBindings.findChildViewById(rootView, id);
      if (alarmAddBackButton == null) {
        break missingId;
      }

      id = R.id.alarmAddHelpIcon;
      ImageView alarmAddHelpIcon = ViewBindings.findChildViewById(rootView, id);
      if (alarmAddHelpIcon == null) {
        break missingId;
      }

      id = R.id.alarmAddTitleGroup;
      LinearLayout alarmAddTitleGroup = ViewBindings.findChildViewById(rootView, id);
      if (alarmAddTitleGroup == null) {
        break missingId;
      }

      id = R.id.alarmAddTitleHeader;
      ConstraintLayout alarmAddTitleHeader = ViewBindings.findChildViewById(rootView, id);
      if (alarmAddTitleHeader == null) {
        break missingId;
      }

      id = R.id.alarmAddTitleText;
      TextView alarmAddTitleText = ViewBindings.findChildViewById(rootView, id);
      if (alarmAddTitleText == null) {
        break missingId;
      }

      id = R.id.alarmPeriodArrow;
      ImageView alarmPeriodArrow = ViewBindings.findChildViewById(rootView, id);
      if (alarmPeriodArrow == null) {
        break missingId;
      }

      id = R.id.alarmPeriodHeader;
      LinearLayout alarmPeriodHeader = ViewBindings.findChildViewById(rootView, id);
      if (alarmPeriodHeader == null) {
        break missingId;
      }

      id = R.id.alarmPeriodOptionsContainer;
      LinearLayout alarmPeriodOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (alarmPeriodOptionsContainer == null) {
        break missingId;
      }

      id = R.id.alarmPeriodValueTextView;
      TextView alarmPeriodValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (alarmPeriodValueTextView == null) {
        break missingId;
      }

      id = R.id.btnAddSpecificDate;
      MaterialButton btnAddSpecificDate = ViewBindings.findChildViewById(rootView, id);
      if (btnAddSpecificDate == null) {
        break missingId;
      }

      id = R.id.btnPreviewRing;
      // findChildViewById is generic, so the check that the found view is a LinearLayout happens
      // at this assignment. A view of another class under this id throws a ClassCastException here
      // instead of returning null, and the missing-view message is not reached.
      LinearLayout btnPreviewRing = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewRing == null) {
        break missingId;
      }

      id = R.id.btnSaveAlarm;
      LinearLayout btnSaveAlarm = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAlarm == null) {
        break missingId;
      }

      id = R.id.btnSelectMonthlyDay;
      MaterialButton btnSelectMonthlyDay = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectMonthlyDay == null) {
        break missingId;
      }

      id = R.id.btnSelectYearlyDate;
      MaterialButton btnSelectYearlyDate = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectYearlyDate == null) {
        break missingId;
      }

      id = R.id.customWeekdaysContainer;
      FrameLayout customWeekdaysContainer = ViewBindings.findChildViewById(rootView, id);
      if (customWeekdaysContainer == null) {
        break missingId;
      }

      id = R.id.customWeekdaysRadio;
      RadioButton customWeekdaysRadio = ViewBindings.findChildViewById(rootView, id);
      if (customWeekdaysRadio == null) {
        break missingId;
      }

      id = R.id.dailyRadio;
      RadioButton dailyRadio = ViewBindings.findChildViewById(rootView, id);
      if (dailyRadio == null) {
        break missingId;
      }

      id = R.id.fridayCheckBox;
      CheckBox fridayCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (fridayCheckBox == null) {
        break missingId;
      }

      id = R.id.layoutAlarmRingtonePickGroup;
      // A missing id midway through the list stops the lookups right here. None of the later ids
      // are checked, so the error never reports more than one missing view.
      LinearLayout layoutAlarmRingtonePickGroup = ViewBindings.findChildViewById(rootView, id);
      if (layoutAlarmRingtonePickGroup == null) {
        break missingId;
      }

      id = R.id.layoutBottomActions;
      LinearLayout layoutBottomActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottomActions == null) {
        break missingId;
      }

      id = R.id.mondayCheckBox;
      CheckBox mondayCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (mondayCheckBox == null) {
        break missingId;
      }

      id = R.id.monthlyContainer;
      FrameLayout monthlyContainer = ViewBindings.findChildViewById(rootView, id);
      if (monthlyContainer == null) {
        break missingId;
      }

      id = R.id.monthlyRadio;
      RadioButton monthlyRadio = ViewBindings.findChildViewById(rootView, id);
      if (monthlyRadio == null) {
        break missingId;
      }

      id = R.id.onceRadio;
      RadioButton onceRadio = ViewBindings.findChildViewById(rootView, id);
      if (onceRadio == null) {
        break missingId;
      }

      id = R.id.repeatTypeGroup;
      LinearLayout repeatTypeGroup = ViewBindings.findChildViewById(rootView, id);
      if (repeatTypeGroup == null) {
        break missingId;
      }

      id = R.id.ringDurationSlider;
      SeekBar ringDurationSlider = ViewBindings.findChildViewById(rootView, id);
      if (ringDurationSlider == null) {
        break missingId;
      }

      id = R.id.ringDurationValueTextView;
      TextView ringDurationValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (ringDurationValueTextView == null) {
        break missingId;
      }

      id = R.id.ringThemeRowContainer;
      LinearLayout ringThemeRowContainer = ViewBindings.findChildViewById(rootView, id);
      if (ringThemeRowContainer == null) {
        break missingId;
      }

      id = R.id.ringThemeSummaryTextView;
      TextView ringThemeSummaryTextView = ViewBindings.findChildViewById(rootView, id);
      if (ringThemeSummaryTextView == null) {
        break missingId;
      }

      id = R.id.ringtoneEnableRow;
      LinearLayout ringtoneEnableRow = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneEnableRow == null) {
        break missingId;
      }

      id = R.id.ringtoneEnabledSwitch;
      // As with every lookup, an id that exists in R but is absent from the inflated tree yields
      // null and triggers the break. It does not cause an exception at this point.
      Switch ringtoneEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.saturdayCheckBox;
      CheckBox saturdayCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (saturdayCheckBox == null) {
        break missingId;
      }

      id = R.id.selectAllWeekdaysCheckbox;
      CheckBox selectAllWeekdaysCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (selectAllWeekdaysCheckbox == null) {
        break missingId;
      }

      id = R.id.snoozeSlider;
      SeekBar snoozeSlider = ViewBindings.findChildViewById(rootView, id);
      if (snoozeSlider == null) {
        break missingId;
      }

      id = R.id.snoozeValueTextView;
      TextView snoozeValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (snoozeValueTextView == null) {
        break missingId;
      }

      id = R.id.specificDateRadio;
      RadioButton specificDateRadio = ViewBindings.findChildViewById(rootView, id);
      if (specificDateRadio == null) {
        break missingId;
      }

      id = R.id.specificDatesChipContainer;
      LinearLayout specificDatesChipContainer = ViewBindings.findChildViewById(rootView, id);
      if (specificDatesChipContainer == null) {
        break missingId;
      }

      id = R.id.specificDatesContainer;
      FrameLayout specificDatesContainer = ViewBindings.findChildViewById(rootView, id);
      if (specificDatesContainer == null) {
        break missingId;
      }

      id = R.id.sundayCheckBox;
      CheckBox sundayCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (sundayCheckBox == null) {
        break missingId;
      }

      id = R.id.thursdayCheckBox;
      CheckBox thursdayCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (thursdayCheckBox == null) {
        break missingId;
      }

      id = R.id.timeRowContainer;
      LinearLayout timeRowContainer = ViewBindings.findChildViewById(rootView, id);
      if (timeRowContainer == null) {
        break missingId;
      }

      id = R.id.timeTextView;
      // Each lookup walks the tree again from rootView's children. Cost grows with the number of
      // ids times the size of the tree, and it is paid once per bind call.
      TextView timeTextView = ViewBindings.findChildViewById(rootView, id);
      if (timeTextView == null) {
        break missingId;
      }

      id = R.id.titleEditText;
      TextInputEditText titleEditText = ViewBindings.findChildViewById(rootView, id);
      if (titleEditText == null) {
        break missingId;
      }

      id = R.id.titleInputLayout;
      TextInputLayout titleInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleInputLayout == null) {
        break missingId;
      }

      id = R.id.tuesdayCheckBox;
      CheckBox tuesdayCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (tuesdayCheckBox == null) {
        break missingId;
      }

      id = R.id.tvNoSpecificDate;
      TextView tvNoSpecificDate = ViewBindings.findChildViewById(rootView, id);
      if (tvNoSpecificDate == null) {
        break missingId;
      }

      id = R.id.vibrationRow;
      LinearLayout vibrationRow = ViewBindings.findChildViewById(rootView, id);
      if (vibrationRow == null) {
        break missingId;
      }

      id = R.id.vibrationSwitch;
      Switch vibrationSwitch = ViewBindings.findChildViewById(rootView, id);
      if (vibrationSwitch == null) {
        break missingId;
      }

      id = R.id.volumeFadeDividerAbove;
      // Assigning to View always succeeds for any found view, so this lookup can fail only by
      // returning null.
      View volumeFadeDividerAbove = ViewBindings.findChildViewById(rootView, id);
      if (volumeFadeDividerAbove == null) {
        break missingId;
      }

      id = R.id.volumeFadeRow;
      LinearLayout volumeFadeRow = ViewBindings.findChildViewById(rootView, id);
      if (volumeFadeRow == null) {
        break missingId;
      }

      id = R.id.volumeFadeSwitch;
      Switch volumeFadeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (volumeFadeSwitch == null) {
        break missingId;
      }

      id = R.id.wednesdayCheckBox;
      CheckBox wednesdayCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (wednesdayCheckBox == null) {
        break missingId;
      }

      id = R.id.yearlyContainer;
      FrameLayout yearlyContainer = ViewBindings.findChildViewById(rootView, id);
      if (yearlyContainer == null) {
        break missingId;
      }

      id = R.id.yearlyRadio;
      // The last lookup. Passing it means every field has a non-null value and construction can go
      // ahead.
      RadioButton yearlyRadio = ViewBindings.findChildViewById(rootView, id);
      if (yearlyRadio == null) {
        break missingId;
      }

      // The cast runs only after all lookups succeed. If rootView is some other view class that
      // still contains every id, bind throws a ClassCastException here rather than the
      // missing-view NullPointerException. The arguments must stay in the same order as the
      // constructor's parameters.
      return new ActivityAlarmAddBinding((ConstraintLayout) rootView, alarmAddBackButton,
          alarmAddHelpIcon, alarmAddTitleGroup, alarmAddTitleHeader, alarmAddTitleText,
          alarmPeriodArrow, alarmPeriodHeader, alarmPeriodOptionsContainer,
          alarmPeriodValueTextView, btnAddSpecificDate, btnPreviewRing, btnSaveAlarm,
          btnSelectMonthlyDay, btnSelectYearlyDate, customWeekdaysContainer, customWeekdaysRadio,
          dailyRadio, fridayCheckBox, layoutAlarmRingtonePickGroup, layoutBottomActions,
          mondayCheckBox, monthlyContainer, monthlyRadio, onceRadio, repeatTypeGroup,
          ringDurationSlider, ringDurationValueTextView, ringThemeRowContainer,
          ringThemeSummaryTextView, ringtoneEnableRow, ringtoneEnabledSwitch, saturdayCheckBox,
          selectAllWeekdaysCheckbox, snoozeSlider, snoozeValueTextView, specificDateRadio,
          specificDatesChipContainer, specificDatesContainer, sundayCheckBox, thursdayCheckBox,
          timeRowContainer, timeTextView, titleEditText, titleInputLayout, tuesdayCheckBox,
          tvNoSpecificDate, vibrationRow, vibrationSwitch, volumeFadeDividerAbove, volumeFadeRow,
          volumeFadeSwitch, wednesdayCheckBox, yearlyContainer, yearlyRadio);
    }
    // id here is always the one whose lookup came back null. The message names that resource, for
    // example "com.renvoro.alarm:id/timeTextView", rather than a bare integer. Every id comes from
    // R, so the name lookup has an entry to find.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as an unchecked NullPointerException, so bind declares no exception and callers are
    // not forced to handle it. concat joins the fixed prefix with the resource name returned by
    // getResourceName.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
