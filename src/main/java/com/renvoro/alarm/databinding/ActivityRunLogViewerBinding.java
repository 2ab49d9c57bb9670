/*
 * Gives the run log viewer screen typed access to R.layout.activity_run_log_viewer: a title bar
 * with back, share and delete buttons, the file name and content text views, and a progress bar.
 * inflate creates the view tree and always delegates to bind, which resolves all eight child IDs
 * under the root and builds the holder only when every one is present. Callers read the public
 * fields afterwards and add the root from getRoot to their window or parent.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class ActivityRunLogViewerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnDeleteLog;

  @NonNull
  public final ImageButton btnShare;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout runLogTitleBar;

  @NonNull
  public final TextView tvLogContent;

  @NonNull
  public final TextView tvLogFileName;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private so that bind is the only way in; by the time it runs, all eight views have been
   * checked against null.
   */
  private ActivityRunLogViewerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull ImageButton btnDeleteLog,
      @NonNull ImageButton btnShare, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout runLogTitleBar, @NonNull TextView tvLogContent,
      @NonNull TextView tvLogFileName, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDeleteLog = btnDeleteLog;
    this.btnShare = btnShare;
    this.progressBar = progressBar;
    this.runLogTitleBar = runLogTitleBar;
    this.tvLogContent = tvLogContent;
    this.tvLogFileName = tvLogFileName;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRunLogViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form is the usual entry point when the caller sets the root as the whole
    // content view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRunLogViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; attaching is left to the step below so that no
    // child is added before bind has checked the views.
    View root = inflater.inflate(R.layout.activity_run_log_viewer, parent, false);
    if (attachToParent) {
      // attachToParent is only valid with a non-null parent; a null parent here throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRunLogViewerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to report its resource ID.
    int id;
    // Each miss jumps past the return with id still set to the view that was not found, so only
    // the first missing view in this order is ever reported.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_delete_log;
      ImageButton btnDeleteLog = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteLog == null) {
        break missingId;
      }

      id = R.id.btn_share;
      ImageButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.run_log_title_bar;
      LinearLayout runLogTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (runLogTitleBar == null) {
        break missingId;
      }

      id = R.id.tv_log_content;
      TextView tvLogContent = ViewBindings.findChildViewById(rootView, id);
      if (tvLogContent == null) {
        break missingId;
      }

      id = R.id.tv_log_file_name;
      TextView tvLogFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvLogFileName == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout, matching the rootView
      // field; otherwise a ClassCastException is thrown.
      return new ActivityRunLogViewerBinding((LinearLayout) rootView, btnBack, btnDeleteLog,
          btnShare, progressBar, runLogTitleBar, tvLogContent, tvLogFileName, tvTitle);
    }
    // Turns the numeric ID into its full resource name, e.g. a package prefix plus "id/tv_title",
    // so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
