/*
 * Replaces the ring screen's default layout with a call-style overlay for themes that have one.
 * bind clears the host container, inflates the theme's own view binding, fills the shared caller
 * fields through the local common helper, and wires the buttons to the Host lambdas. It then adds
 * the overlay at full size, shows the container, hides the default root and starts the pulse on
 * the avatar target. Host carries everything the screen owns, so the binder keeps no state between
 * calls.
 */
package com.renvoro.alarm.utils

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.databinding.OverlayRingThemePhoneBinding
import com.renvoro.alarm.databinding.OverlayRingThemeQqVoiceBinding
import com.renvoro.alarm.databinding.OverlayRingThemeTencentMeetingBinding
import com.renvoro.alarm.databinding.OverlayRingThemeWechatBinding
import com.renvoro.alarm.databinding.OverlayRingThemeWechatVideoBinding
import com.renvoro.alarm.util.ChineseScriptUtil
import java.util.Locale

/**
 * Puts the call-style overlay of a non-default ring theme over the ring screen: caller name,
 * subtitle and avatar from the theme settings, the ring time, and the screen's actions on the
 * overlay's buttons. Default-style themes have no overlay and are left alone.
 */
object RingThemeOverlayBinder {

    /**
     * Bundles the ring screen's views, the ring time and the callbacks the overlay buttons call
     * back into; the binder only reads it.
     */
    class Host(
        val inflater: LayoutInflater,
        val overlayHost: FrameLayout,
        val defaultRoot: View,
        val hour: Int,
        val minute: Int,
        val onAccept: () -> Unit,
        val onDecline: () -> Unit,
        val onMessage: () -> Unit,
        val onRemind: () -> Unit,
        val startPulse: (View) -> Unit,
        val stopPulse: () -> Unit
    )

    fun bind(activity: AppCompatActivity, theme: RingTheme, host: Host) {
        /**
         * Default-style themes return before anything is touched, so the default root stays
         * visible and the running pulse is not stopped.
         */
        if (theme.isDefaultStyle) return
        /**
         * Stopping the old pulse and clearing the container first means repeated binds never stack
         * overlays.
         */
        host.stopPulse()
        host.overlayHost.removeAllViews()
        val parent = host.overlayHost
        val inflater = host.inflater
        val name = RingThemePreferences.resolveCallerName(activity, theme)
        val subtitle = RingThemePreferences.resolveCallerSubtitle(activity, theme)
        /**
         * Locale.ROOT keeps ASCII digits whatever the device locale, e.g. hour 7 and minute 5 give
         * 07:05; only the meeting-style overlay shows this text.
         */
        val timeText = String.format(Locale.ROOT, "%02d:%02d", host.hour, host.minute)

        // The parts every call-style overlay shares; the buttons an overlay lacks are null.
        fun common(callerName: TextView, callerSubtitle: TextView, avatar: ImageView, accept: View, decline: View, message: View?, remind: View?) {
            ChineseScriptUtil.setStyledText(callerName, activity, name)
            ChineseScriptUtil.setStyledText(callerSubtitle, activity, subtitle)
            RingThemeAvatarHelper.loadInto(avatar, theme)
            accept.setOnClickListener { host.onAccept() }
            decline.setOnClickListener { host.onDecline() }
            // Overlays without a message or remind button pass null, and that action is simply not
            // offered on them.
            message?.setOnClickListener { host.onMessage() }
            remind?.setOnClickListener { host.onRemind() }
        }

        val root: View
        val pulseTarget: View
        /**
         * A non-default theme not listed below returns after the container was cleared and the
         * pulse stopped, without hiding the default root.
         */
        when (theme) {
            RingTheme.WECHAT_VOICE -> {
                val b = OverlayRingThemeWechatBinding.inflate(inflater, parent, false)
                common(b.themeCallerName, b.themeCallerSubtitle, b.themeAvatar, b.themeBtnAccept, b.themeBtnDecline, b.themeBtnMessage, b.themeBtnRemind)
                root = b.root
                pulseTarget = b.themeAvatarPulseTarget
            }
            RingTheme.WECHAT_VIDEO -> {
                val b = OverlayRingThemeWechatVideoBinding.inflate(inflater, parent, false)
                common(b.themeCallerName, b.themeCallerSubtitle, b.themeAvatar, b.themeBtnAccept, b.themeBtnDecline, b.themeBtnMessage, b.themeBtnRemind)
                root = b.root
                pulseTarget = b.themeAvatarPulseTarget
            }
            RingTheme.PHONE_CALL -> {
                val b = OverlayRingThemePhoneBinding.inflate(inflater, parent, false)
                common(b.themeCallerName, b.themeCallerSubtitle, b.themeAvatar, b.themeBtnAccept, b.themeBtnDecline, b.themeBtnMessage, b.themeBtnRemind)
                root = b.root
                pulseTarget = b.themeAvatarPulseTarget
            }
            RingTheme.QQ_VOICE -> {
                val b = OverlayRingThemeQqVoiceBinding.inflate(inflater, parent, false)
                // This overlay has no remind button.
                common(b.themeCallerName, b.themeCallerSubtitle, b.themeAvatar, b.themeBtnAccept, b.themeBtnDecline, b.themeBtnMessage, null)
                root = b.root
                pulseTarget = b.themeAvatarPulseTarget
            }
            RingTheme.TENCENT_MEETING -> {
                val b = OverlayRingThemeTencentMeetingBinding.inflate(inflater, parent, false)
                // This overlay offers neither message nor remind, but it is the only one that
                // shows the ring time.
                common(b.themeCallerName, b.themeCallerSubtitle, b.themeAvatar, b.themeBtnAccept, b.themeBtnDecline, null, null)
                b.themeTencentMeetingTime.text = timeText
                root = b.root
                pulseTarget = b.themeAvatarPulseTarget
            }
            else -> return
        }

        /**
         * Theme-specific insets are applied before the view is attached.
         */
        RingThemeWindowInsets.applyToOverlayRoot(root, theme)
        parent.addView(
            root,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        parent.visibility = View.VISIBLE
        /**
         * The default root is hidden only on this path, so every early return above leaves it
         * visible.
         */
        host.defaultRoot.visibility = View.GONE
        /**
         * The pulse starts last, on the view that the chosen binding names as its pulse target.
         */
        host.startPulse(pulseTarget)
    }
}
