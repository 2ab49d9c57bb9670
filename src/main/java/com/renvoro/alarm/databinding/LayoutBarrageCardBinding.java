/*
 * Wraps the barrage card layout in one object that holds a typed, non-null reference to each of
 * its 45 named child views. Callers go through inflate, which adds the layout to a given parent,
 * or through bind, which looks up the views in a hierarchy that already exists. bind looks up the
 * IDs in a fixed order and stops at the first one it cannot find. It then throws with that ID's
 * resource name, so a binding is either complete or never built. The references are final and set
 * once by the private constructor, so a binding always reflects the hierarchy it was built from.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.alarm.R;
import com.renvoro.alarm.view.BarragePreviewView;

/**
 * Instances come only from bind, so every public field below is filled with a view that was
 * actually found under the root.
 */
public final class LayoutBarrageCardBinding implements ViewBinding {
  /**
   * The view passed to bind; when built through inflate this is the caller's parent group, not a
   * view created for this card.
   */
  @NonNull
  private final View rootView;

  /**
   * Custom preview view found under the id barragePreview; bind fails if the view carrying that id
   * is not a BarragePreviewView.
   */
  @NonNull
  public final BarragePreviewView barragePreview;

  /**
   * Held as a plain TextView, so only the TextView API is reachable here without a further cast.
   */
  @NonNull
  public final TextView btnBarrageClear;

  @NonNull
  public final MaterialButton btnFullscreenPlay;

  /**
   * The direction, other and scheme sections each have a header, an arrow ImageView and a content
   * LinearLayout; all nine views are required by bind.
   */
  @NonNull
  public final LinearLayout directionContent;

  @NonNull
  public final ImageView directionExpandArrow;

  @NonNull
  public final LinearLayout directionHeader;

  @NonNull
  public final EditText etBarrageText;

  @NonNull
  public final LinearLayout otherContent;

  @NonNull
  public final ImageView otherExpandArrow;

  @NonNull
  public final LinearLayout otherHeader;

  @NonNull
  public final FrameLayout previewContainer;

  /**
   * Four direction buttons held separately from rgScrollDirection, so callers can check or set
   * each one directly.
   */
  @NonNull
  public final RadioButton rbDirFixed;

  @NonNull
  public final RadioButton rbDirLeft;

  @NonNull
  public final RadioButton rbDirReciprocal;

  @NonNull
  public final RadioButton rbDirRight;

  /**
   * Nine scheme buttons, rbScheme0 to rbScheme8; adding or removing one means changing the field
   * list, the constructor and bind together.
   */
  @NonNull
  public final RadioButton rbScheme0;

  @NonNull
  public final RadioButton rbScheme1;

  @NonNull
  public final RadioButton rbScheme2;

  @NonNull
  public final RadioButton rbScheme3;

  @NonNull
  public final RadioButton rbScheme4;

  @NonNull
  public final RadioButton rbScheme5;

  @NonNull
  public final RadioButton rbScheme6;

  @NonNull
  public final RadioButton rbScheme7;

  @NonNull
  public final RadioButton rbScheme8;

  /**
   * Radio groups are bound in their own right, so callers can listen for checked-change events on
   * the whole group as well as on each button.
   */
  @NonNull
  public final RadioGroup rgColorSchemes;

  @NonNull
  public final RadioGroup rgScrollDirection;

  /**
   * The three seek bars are bound with the base SeekBar type; their range and progress come from
   * the layout, not from this class.
   */
  @NonNull
  public final SeekBar sbFontSize;

  @NonNull
  public final SeekBar sbLetterSpacing;

  @NonNull
  public final SeekBar sbSpeed;

  @NonNull
  public final LinearLayout schemeContent;

  @NonNull
  public final ImageView schemeExpandArrow;

  @NonNull
  public final LinearLayout schemeHeader;

  /**
   * Labels and value fields; the Value views sit alongside the matching seek bars for callers to
   * write into.
   */
  @NonNull
  public final TextView tvBarrageCharCount;

  @NonNull
  public final TextView tvBarragePreviewLabel;

  @NonNull
  public final TextView tvBarrageTextLabel;

  @NonNull
  public final TextView tvBarrageTitle;

  @NonNull
  public final TextView tvDirectionHeaderTitle;

  @NonNull
  public final TextView tvFontSizeLabel;

  @NonNull
  public final TextView tvFontSizeValue;

  @NonNull
  public final TextView tvLetterSpacingLabel;

  @NonNull
  public final TextView tvLetterSpacingValue;

  @NonNull
  public final TextView tvOtherHeaderTitle;

  @NonNull
  public final TextView tvSchemeHeaderTitle;

  @NonNull
  public final TextView tvSpeedLabel;

  @NonNull
  public final TextView tvSpeedValue;

  /**
   * Takes every view in the same order as the fields; bind is the only caller, so argument order
   * must match the order of its lookups.
   */
  private LayoutBarrageCardBinding(@NonNull View rootView,
      @NonNull BarragePreviewView barragePreview, @NonNull TextView btnBarrageClear,
      @NonNull MaterialButton btnFullscreenPlay, @NonNull LinearLayout directionContent,
      @NonNull ImageView directionExpandArrow, @NonNull LinearLayout directionHeader,
      @NonNull EditText etBarrageText, @NonNull LinearLayout otherContent,
      @NonNull ImageView otherExpandArrow, @NonNull LinearLayout otherHeader,
      @NonNull FrameLayout previewContainer, @NonNull RadioButton rbDirFixed,
      @NonNull RadioButton rbDirLeft, @NonNull RadioButton rbDirReciprocal,
      @NonNull RadioButton rbDirRight, @NonNull RadioButton rbScheme0, @NonNull RadioButton rbScheme1,
      @NonNull RadioButton rbScheme2, @NonNull RadioButton rbScheme3, @NonNull RadioButton rbScheme4,
      @NonNull RadioButton rbScheme5, @NonNull RadioButton rbScheme6, @NonNull RadioButton rbScheme7,
      @NonNull RadioButton rbScheme8, @NonNull RadioGroup rgColorSchemes,
      @NonNull RadioGroup rgScrollDirection, @NonNull SeekBar sbFontSize,
      @NonNull SeekBar sbLetterSpacing, @NonNull SeekBar sbSpeed,
      @NonNull LinearLayout schemeContent, @NonNull ImageView schemeExpandArrow,
      @NonNull LinearLayout schemeHeader, @NonNull TextView tvBarrageCharCount,
      @NonNull TextView tvBarragePreviewLabel, @NonNull TextView tvBarrageTextLabel,
      @NonNull TextView tvBarrageTitle, @NonNull TextView tvDirectionHeaderTitle,
      @NonNull TextView tvFontSizeLabel, @NonNull TextView tvFontSizeValue,
      @NonNull TextView tvLetterSpacingLabel, @NonNull TextView tvLetterSpacingValue,
      @NonNull TextView tvOtherHeaderTitle, @NonNull TextView tvSchemeHeaderTitle,
      @NonNull TextView tvSpeedLabel, @NonNull TextView tvSpeedValue) {
    // Plain assignments with no checks; non-null values are ensured before this point by the null
    // tests in bind.
    this.rootView = rootView;
    this.barragePreview = barragePreview;
    this.btnBarrageClear = btnBarrageClear;
    this.btnFullscreenPlay = btnFullscreenPlay;
    this.directionContent = directionContent;
    this.directionExpandArrow = directionExpandArrow;
    this.directionHeader = directionHeader;
    this.etBarrageText = etBarrageText;
    this.otherContent = otherContent;
    this.otherExpandArrow = otherExpandArrow;
    this.otherHeader = otherHeader;
    this.previewContainer = previewContainer;
    this.rbDirFixed = rbDirFixed;
    this.rbDirLeft = rbDirLeft;
    this.rbDirReciprocal = rbDirReciprocal;
    this.rbDirRight = rbDirRight;
    this.rbScheme0 = rbScheme0;
    this.rbScheme1 = rbScheme1;
    this.rbScheme2 = rbScheme2;
    this.rbScheme3 = rbScheme3;
    this.rbScheme4 = rbScheme4;
    this.rbScheme5 = rbScheme5;
    this.rbScheme6 = rbScheme6;
    this.rbScheme7 = rbScheme7;
    this.rbScheme8 = rbScheme8;
    this.rgColorSchemes = rgColorSchemes;
    this.rgScrollDirection = rgScrollDirection;
    this.sbFontSize = sbFontSize;
    this.sbLetterSpacing = sbLetterSpacing;
    this.sbSpeed = sbSpeed;
    this.schemeContent = schemeContent;
    this.schemeExpandArrow = schemeExpandArrow;
    this.schemeHeader = schemeHeader;
    this.tvBarrageCharCount = tvBarrageCharCount;
    this.tvBarragePreviewLabel = tvBarragePreviewLabel;
    this.tvBarrageTextLabel = tvBarrageTextLabel;
    this.tvBarrageTitle = tvBarrageTitle;
    this.tvDirectionHeaderTitle = tvDirectionHeaderTitle;
    this.tvFontSizeLabel = tvFontSizeLabel;
    this.tvFontSizeValue = tvFontSizeValue;
    this.tvLetterSpacingLabel = tvLetterSpacingLabel;
    this.tvLetterSpacingValue = tvLetterSpacingValue;
    this.tvOtherHeaderTitle = tvOtherHeaderTitle;
    this.tvSchemeHeaderTitle = tvSchemeHeaderTitle;
    this.tvSpeedLabel = tvSpeedLabel;
    this.tvSpeedValue = tvSpeedValue;
  }

  /**
   * Returns the stored root unchanged, which after inflate is the parent group that was passed in.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates the card into the parent and binds against that parent, so the returned root is the
   * parent itself.
   */
  @NonNull
  public static LayoutBarrageCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The NonNull annotation is not enforced at run time, so a null parent is rejected here with a
    // named exception before inflating.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, LayoutInflater adds the inflated views to parent;
    // the returned view is not needed because lookup runs on parent.
    inflater.inflate(R.layout.layout_barrage_card, parent);
    // Views are searched under parent, so any other view in parent that reuses one of these ids
    // could be found instead.
    return bind(parent);
  }

  /**
   * Resolves each required id under rootView and builds the binding only when all of them are
   * present.
   */
  @NonNull
  public static LayoutBarrageCardBinding bind(@NonNull View rootView) {
    // Always holds the id being looked up, so after a break it names the first missing view.
    int id;
    // Labelled block used as a single exit: any failed lookup breaks out to the error code after
    // the block, skipping the constructor call.
    missingId: {
      id = R.id.barragePreview;
      // findChildViewById is generic, so assigning its result casts it; a view of the wrong type
      // under this id throws ClassCastException instead of returning null.
      BarragePreviewView barragePreview = ViewBindings.findChildViewById(rootView, id);
      if (barragePreview == null) {
        // Later ids are not checked once one is missing; with several ids absent, only the
        // earliest in this order is reported.
        break missingId;
      }

      id = R.id.btnBarrageClear;
      TextView btnBarrageClear = ViewBindings.findChildViewById(rootView, id);
      if (btnBarrageClear == null) {
        break missingId;
      }

      id = R.id.btnFullscreenPlay;
      MaterialButton btnFullscreenPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreenPlay == null) {
        break missingId;
      }

      id = R.id.directionContent;
      LinearLayout directionContent = ViewBindings.findChildViewById(rootView, id);
      if (directionContent == null) {
        break missingId;
      }

      id = R.id.directionExpandArrow;
      ImageView directionExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (directionExpandArrow == null) {
        break missingId;
      }

      id = R.id.directionHeader;
      LinearLayout directionHeader = ViewBindings.findChildViewById(rootView, id);
      if (directionHeader == null) {
        break missingId;
      }

      id = R.id.etBarrageText;
      EditText etBarrageText = ViewBindings.findChildViewById(rootView, id);
      if (etBarrageText == null) {
        break missingId;
      }

      id = R.id.otherContent;
      LinearLayout otherContent = ViewBindings.findChildViewById(rootView, id);
      if (otherContent == null) {
        break missingId;
      }

      id = R.id.otherExpandArrow;
      ImageView otherExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (otherExpandArrow == null) {
        break missingId;
      }

      id = R.id.otherHeader;
      LinearLayout otherHeader = ViewBindings.findChildViewById(rootView, id);
      if (otherHeader == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      FrameLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.rbDirFixed;
      RadioButton rbDirFixed = ViewBindings.findChildViewById(rootView, id);
      if (rbDirFixed == null) {
        break missingId;
      }

      id = R.id.rbDirLeft;
      RadioButton rbDirLeft = ViewBindings.findChildViewById(rootView, id);
      if (rbDirLeft == null) {
        break missingId;
      }

      id = R.id.rbDirReciprocal;
      RadioButton rbDirReciprocal = ViewBindings.findChildViewById(rootView, id);
      if (rbDirReciprocal == null) {
        break missingId;
      }

      id = R.id.rbDirRight;
      RadioButton rbDirRight = ViewBindings.findChildViewById(rootView, id);
      if (rbDirRight == null) {
        break missingId;
      }

      // Each scheme button is required on its own; for example, if only rbScheme5 is missing,
      // lookups 0 to 4 succeed and the error names rbScheme5.
      id = R.id.rbScheme0;
      RadioButton rbScheme0 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme0 == null) {
        break missingId;
      }

      id = R.id.rbScheme1;
      RadioButton rbScheme1 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme1 == null) {
        break missingId;
      }

      id = R.id.rbScheme2;
      RadioButton rbScheme2 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme2 == null) {
        break missingId;
      }

      id = R.id.rbScheme3;
      RadioButton rbScheme3 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme3 == null) {
        break missingId;
      }

      id = R.id.rbScheme4;
      RadioButton rbScheme4 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme4 == null) {
        break missingId;
      }

      id = R.id.rbScheme5;
      RadioButton rbScheme5 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme5 == null) {
        break missingId;
      }

      id = R.id.rbScheme6;
      RadioButton rbScheme6 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme6 == null) {
        break missingId;
      }

      id = R.id.rbScheme7;
      RadioButton rbScheme7 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme7 == null) {
        break missingId;
      }

      id = R.id.rbScheme8;
      RadioButton rbScheme8 = ViewBindings.findChildViewById(rootView, id);
      if (rbScheme8 == null) {
        break missingId;
      }

      // Groups are looked up after their buttons; the order affects only which missing id is
      // reported, not the result on success.
      id = R.id.rgColorSchemes;
      RadioGroup rgColorSchemes = ViewBindings.findChildViewById(rootView, id);
      if (rgColorSchemes == null) {
        break missingId;
      }

      id = R.id.rgScrollDirection;
      RadioGroup rgScrollDirection = ViewBindings.findChildViewById(rootView, id);
      if (rgScrollDirection == null) {
        break missingId;
      }

      id = R.id.sbFontSize;
      SeekBar sbFontSize = ViewBindings.findChildViewById(rootView, id);
      if (sbFontSize == null) {
        break missingId;
      }

      id = R.id.sbLetterSpacing;
      SeekBar sbLetterSpacing = ViewBindings.findChildViewById(rootView, id);
      if (sbLetterSpacing == null) {
        break missingId;
      }

      id = R.id.sbSpeed;
      SeekBar sbSpeed = ViewBindings.findChildViewById(rootView, id);
      if (sbSpeed == null) {
        break missingId;
      }

      id = R.id.schemeContent;
      LinearLayout schemeContent = ViewBindings.findChildViewById(rootView, id);
      if (schemeContent == null) {
        break missingId;
      }

      id = R.id.schemeExpandArrow;
      ImageView schemeExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (schemeExpandArrow == null) {
        break missingId;
      }

      id = R.id.schemeHeader;
      LinearLayout schemeHeader = ViewBindings.findChildViewById(rootView, id);
      if (schemeHeader == null) {
        break missingId;
      }

      id = R.id.tvBarrageCharCount;
      TextView tvBarrageCharCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBarrageCharCount == null) {
        break missingId;
      }

      id = R.id.tvBarragePreviewLabel;
      TextView tvBarragePreviewLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBarragePreviewLabel == null) {
        break missingId;
      }

      id = R.id.tvBarrageTextLabel;
      TextView tvBarrageTextLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBarrageTextLabel == null) {
        break missingId;
      }

      id = R.id.tvBarrageTitle;
      TextView tvBarrageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBarrageTitle == null) {
        break missingId;
      }

      id = R.id.tvDirectionHeaderTitle;
      TextView tvDirectionHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDirectionHeaderTitle == null) {
        break missingId;
      }

      id = R.id.tvFontSizeLabel;
      TextView tvFontSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeLabel == null) {
        break missingId;
      }

      id = R.id.tvFontSizeValue;
      TextView tvFontSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeValue == null) {
        break missingId;
      }

      id = R.id.tvLetterSpacingLabel;
      TextView tvLetterSpacingLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLetterSpacingLabel == null) {
        break missingId;
      }

      id = R.id.tvLetterSpacingValue;
      TextView tvLetterSpacingValue = ViewBindings.findChildViewById(rootView, id);
      if (tvLetterSpacingValue == null) {
        break missingId;
      }

      id = R.id.tvOtherHeaderTitle;
      TextView tvOtherHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOtherHeaderTitle == null) {
        break missingId;
      }

      id = R.id.tvSchemeHeaderTitle;
      TextView tvSchemeHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSchemeHeaderTitle == null) {
        break missingId;
      }

      id = R.id.tvSpeedLabel;
      TextView tvSpeedLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedLabel == null) {
        break missingId;
      }

      id = R.id.tvSpeedValue;
      TextView tvSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedValue == null) {
        break missingId;
      }

      // Reached only when all 45 lookups returned a view, which makes every field of the new
      // binding non-null.
      return new LayoutBarrageCardBinding(rootView, barragePreview, btnBarrageClear,
          btnFullscreenPlay, directionContent, directionExpandArrow, directionHeader, etBarrageText,
          otherContent, otherExpandArrow, otherHeader, previewContainer, rbDirFixed, rbDirLeft,
          rbDirReciprocal, rbDirRight, rbScheme0, rbScheme1, rbScheme2, rbScheme3, rbScheme4,
          rbScheme5, rbScheme6, rbScheme7, rbScheme8, rgColorSchemes, rgScrollDirection, sbFontSize,
          sbLetterSpacing, sbSpeed, schemeContent, schemeExpandArrow, schemeHeader,
          tvBarrageCharCount, tvBarragePreviewLabel, tvBarrageTextLabel, tvBarrageTitle,
          tvDirectionHeaderTitle, tvFontSizeLabel, tvFontSizeValue, tvLetterSpacingLabel,
          tvLetterSpacingValue, tvOtherHeaderTitle, tvSchemeHeaderTitle, tvSpeedLabel, tvSpeedValue);
    }
    // Converts the numeric id into its full resource name for the message; Resources throws
    // NotFoundException instead if the id is not known.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is reported as a NullPointerException carrying the resource name, for example ending
    // in id/tvSpeedValue when that view is the one missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
