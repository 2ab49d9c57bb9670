/*
 * Binds the welcome screen layout: a ConstraintLayout root holding a logo, text lines, decorative
 * text views and background views, all required. inflate builds the tree from
 * R.layout.activity_welcome and defers to bind. bind resolves each id beneath the root in a fixed
 * order and reports the first missing one by resource name. The root is exposed twice, through
 * getRoot and through the welcomeRoot field, and both point at the same ConstraintLayout.
 */
package com.renvoro.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvoro.alarm.R;

public final class ActivityWelcomeBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView logo;

    @NonNull
    public final LinearLayout welcomeBottomBlock;

    @NonNull
    public final LinearLayout welcomeContentBlock;

    /**
     * The three FruitDeco fields are TextViews, not ImageViews; their Bl, Rm and Tr suffixes
     * follow the layout ids exactly.
     */
    @NonNull
    public final TextView welcomeFruitDecoBl;

    @NonNull
    public final TextView welcomeFruitDecoRm;

    @NonNull
    public final TextView welcomeFruitDecoTr;

    /**
     * Typed only as View, so nothing beyond View methods such as background or visibility is
     * reachable through it.
     */
    @NonNull
    public final View welcomeHeroBg;

    @NonNull
    public final TextView welcomeLine1;

    @NonNull
    public final TextView welcomeLine2;

    @NonNull
    public final FrameLayout welcomeLogoCard;

    /**
     * The root ConstraintLayout itself, the same instance getRoot returns, not a child view.
     */
    @NonNull
    public final ConstraintLayout welcomeRoot;

    @NonNull
    public final TextView welcomeTag;

    @NonNull
    public final TextView welcomeVersion;

    /**
     * Private, so callers go through bind, which passes the same object as both rootView and
     * welcomeRoot.
     */
    private ActivityWelcomeBinding(
        @NonNull ConstraintLayout rootView,
        @NonNull ImageView logo,
        @NonNull LinearLayout welcomeBottomBlock,
        @NonNull LinearLayout welcomeContentBlock,
        @NonNull TextView welcomeFruitDecoBl,
        @NonNull TextView welcomeFruitDecoRm,
        @NonNull TextView welcomeFruitDecoTr,
        @NonNull View welcomeHeroBg,
        @NonNull TextView welcomeLine1,
        @NonNull TextView welcomeLine2,
        @NonNull FrameLayout welcomeLogoCard,
        @NonNull ConstraintLayout welcomeRoot,
        @NonNull TextView welcomeTag,
        @NonNull TextView welcomeVersion
    ) {
        this.rootView = rootView;
        this.logo = logo;
        this.welcomeBottomBlock = welcomeBottomBlock;
        this.welcomeContentBlock = welcomeContentBlock;
        this.welcomeFruitDecoBl = welcomeFruitDecoBl;
        this.welcomeFruitDecoRm = welcomeFruitDecoRm;
        this.welcomeFruitDecoTr = welcomeFruitDecoTr;
        this.welcomeHeroBg = welcomeHeroBg;
        this.welcomeLine1 = welcomeLine1;
        this.welcomeLine2 = welcomeLine2;
        this.welcomeLogoCard = welcomeLogoCard;
        this.welcomeRoot = welcomeRoot;
        this.welcomeTag = welcomeTag;
        this.welcomeVersion = welcomeVersion;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params for the inflated root; attaching afterwards with
        // addView keeps bind working on the root rather than on the parent.
        View root = inflater.inflate(R.layout.activity_welcome, parent, false);
        // parent must be non-null whenever attachToParent is true, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWelcomeBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup, so after a break it names the view that was not
        // found; with welcome_line1 and welcome_tag both absent, the message names welcome_line1
        // because it is checked first.
        int id;
        missingId: {
            id = R.id.logo;
            ImageView logo = ViewBindings.findChildViewById(rootView, id);
            if (logo == null) {
                break missingId;
            }

            id = R.id.welcome_bottom_block;
            LinearLayout welcomeBottomBlock = ViewBindings.findChildViewById(rootView, id);
            if (welcomeBottomBlock == null) {
                break missingId;
            }

            id = R.id.welcome_content_block;
            LinearLayout welcomeContentBlock = ViewBindings.findChildViewById(rootView, id);
            if (welcomeContentBlock == null) {
                break missingId;
            }

            id = R.id.welcome_fruit_deco_bl;
            TextView welcomeFruitDecoBl = ViewBindings.findChildViewById(rootView, id);
            if (welcomeFruitDecoBl == null) {
                break missingId;
            }

            id = R.id.welcome_fruit_deco_rm;
            TextView welcomeFruitDecoRm = ViewBindings.findChildViewById(rootView, id);
            if (welcomeFruitDecoRm == null) {
                break missingId;
            }

            id = R.id.welcome_fruit_deco_tr;
            TextView welcomeFruitDecoTr = ViewBindings.findChildViewById(rootView, id);
            if (welcomeFruitDecoTr == null) {
                break missingId;
            }

            id = R.id.welcome_hero_bg;
            View welcomeHeroBg = ViewBindings.findChildViewById(rootView, id);
            if (welcomeHeroBg == null) {
                break missingId;
            }

            id = R.id.welcome_line1;
            TextView welcomeLine1 = ViewBindings.findChildViewById(rootView, id);
            if (welcomeLine1 == null) {
                break missingId;
            }

            id = R.id.welcome_line2;
            TextView welcomeLine2 = ViewBindings.findChildViewById(rootView, id);
            if (welcomeLine2 == null) {
                break missingId;
            }

            id = R.id.welcome_logo_card;
            FrameLayout welcomeLogoCard = ViewBindings.findChildViewById(rootView, id);
            if (welcomeLogoCard == null) {
                break missingId;
            }

            // welcomeRoot is not looked up: findChildViewById only searches below rootView and
            // could never match the root, so rootView is cast directly, and a root that is not a
            // ConstraintLayout fails here with ClassCastException.
            ConstraintLayout welcomeRoot = (ConstraintLayout) rootView;

            id = R.id.welcome_tag;
            TextView welcomeTag = ViewBindings.findChildViewById(rootView, id);
            if (welcomeTag == null) {
                break missingId;
            }

            id = R.id.welcome_version;
            TextView welcomeVersion = ViewBindings.findChildViewById(rootView, id);
            if (welcomeVersion == null) {
                break missingId;
            }

            // rootView is cast a second time for the first argument, so the binding receives the
            // same object as both rootView and welcomeRoot.
            return new ActivityWelcomeBinding((ConstraintLayout) rootView, logo, welcomeBottomBlock,
                    welcomeContentBlock, welcomeFruitDecoBl, welcomeFruitDecoRm, welcomeFruitDecoTr, welcomeHeroBg,
                    welcomeLine1, welcomeLine2, welcomeLogoCard, welcomeRoot, welcomeTag, welcomeVersion);
        }
        // Every failed lookup above arrives here; the name comes from the id left in id, and no
        // binding is ever returned with a null field.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
