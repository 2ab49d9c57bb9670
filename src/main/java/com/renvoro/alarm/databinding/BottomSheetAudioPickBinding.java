/*
 * Binds the bottom_sheet_audio_pick layout, whose root is a LinearLayout, to its four children:
 * three TextViews and a RecyclerView. Both inflate overloads inflate the layout without attaching
 * through the inflater, optionally add the root to the parent, then hand it to bind. bind looks up
 * each id in turn and either returns a complete binding or throws a NullPointerException naming
 * the first id it could not find.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

/**
 * 铃声选择底部弹窗列表。
 */
public final class BottomSheetAudioPickBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView bottomSheetAudioEmpty;

    @NonNull
    public final TextView bottomSheetAudioHint;

    /**
     * The androidx RecyclerView; a view of another class under bottom_sheet_audio_list fails in
     * bind with ClassCastException, not with the missing-view error.
     */
    @NonNull
    public final RecyclerView bottomSheetAudioList;

    @NonNull
    public final TextView bottomSheetAudioTitle;

    private BottomSheetAudioPickBinding(@NonNull LinearLayout rootView,
            @NonNull TextView bottomSheetAudioEmpty, @NonNull TextView bottomSheetAudioHint,
            @NonNull RecyclerView bottomSheetAudioList, @NonNull TextView bottomSheetAudioTitle) {
        this.rootView = rootView;
        this.bottomSheetAudioEmpty = bottomSheetAudioEmpty;
        this.bottomSheetAudioHint = bottomSheetAudioHint;
        this.bottomSheetAudioList = bottomSheetAudioList;
        this.bottomSheetAudioTitle = bottomSheetAudioTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetAudioPickBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so no LayoutParams are generated for the root and it is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BottomSheetAudioPickBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflated LinearLayout, not the parent, is the view handed
        // to bind; the parent, when given, only supplies LayoutParams.
        View root = inflater.inflate(R.layout.bottom_sheet_audio_pick, parent, false);
        // A true flag needs a non-null parent, because addView is invoked on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BottomSheetAudioPickBinding bind(@NonNull View rootView) {
        int id;
        // Lookup order is empty, hint, list, title; the first id that resolves to null ends the
        // block and is the one reported.
        missingId: {
            id = R.id.bottom_sheet_audio_empty;
            TextView bottomSheetAudioEmpty = ViewBindings.findChildViewById(rootView, id);
            if (bottomSheetAudioEmpty == null) {
                break missingId;
            }

            id = R.id.bottom_sheet_audio_hint;
            TextView bottomSheetAudioHint = ViewBindings.findChildViewById(rootView, id);
            if (bottomSheetAudioHint == null) {
                break missingId;
            }

            id = R.id.bottom_sheet_audio_list;
            RecyclerView bottomSheetAudioList = ViewBindings.findChildViewById(rootView, id);
            if (bottomSheetAudioList == null) {
                break missingId;
            }

            id = R.id.bottom_sheet_audio_title;
            TextView bottomSheetAudioTitle = ViewBindings.findChildViewById(rootView, id);
            if (bottomSheetAudioTitle == null) {
                break missingId;
            }

            // The root must be a LinearLayout; otherwise this cast throws after all four children
            // were found.
            return new BottomSheetAudioPickBinding((LinearLayout) rootView, bottomSheetAudioEmpty,
                    bottomSheetAudioHint, bottomSheetAudioList, bottomSheetAudioTitle);
        }
        // getResourceName turns the integer id into its package:type/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
