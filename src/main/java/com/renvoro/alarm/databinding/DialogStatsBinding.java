/*
 * Gives typed access to the four child views of the stats dialog, held under a LinearLayout root.
 * Either inflate overload feeds the inflated root to bind, which looks up the close button and
 * three text views by id in a fixed order. bind builds the binding only when all four are present,
 * and the first one absent ends in a NullPointerException naming it.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

@SuppressWarnings("ALL")
public final class DialogStatsBinding implements ViewBinding {
  /**
   * Set from the cast in bind and returned as is by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final TextView tvLoginCount;

  @NonNull
  public final TextView tvPaymentStatus;

  @NonNull
  public final TextView tvUsageTime;

  private DialogStatsBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull TextView tvLoginCount, @NonNull TextView tvPaymentStatus,
      @NonNull TextView tvUsageTime) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.tvLoginCount = tvLoginCount;
    this.tvPaymentStatus = tvPaymentStatus;
    this.tvUsageTime = tvUsageTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout's own root rather than the parent, and attaching is then
    // done by hand. That means a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStatsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // The layout ids are snake_case, such as btn_close, while the fields are camelCase. Lookup
      // goes by resource id only, so renaming a field changes nothing that is found.
      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.tv_login_count;
      TextView tvLoginCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginCount == null) {
        break missingId;
      }

      id = R.id.tv_payment_status;
      TextView tvPaymentStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentStatus == null) {
        break missingId;
      }

      id = R.id.tv_usage_time;
      TextView tvUsageTime = ViewBindings.findChildViewById(rootView, id);
      if (tvUsageTime == null) {
        break missingId;
      }

      // The cast succeeds only if the view passed to bind is a LinearLayout. inflate passes the
      // inflated layout's own root.
      return new DialogStatsBinding((LinearLayout) rootView, btnClose, tvLoginCount,
          tvPaymentStatus, tvUsageTime);
    }
    // Reached only through a break, so id holds the lookup that failed, for example
    // R.id.tv_usage_time when the first three views exist.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
