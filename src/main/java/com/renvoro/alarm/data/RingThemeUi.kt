/*
 * Holds the display text, placeholder caller details and drawable resource ids for every ring
 * theme. Each value is chosen by an exhaustive when over RingTheme, so adding a theme requires a
 * new branch in each function. ORDER lists all themes for full listings, while HUB_PREVIEW_ORDER
 * picks three for a preview. The two default-style themes share most values, and the panel text
 * reuses the catalog text for the other themes.
 */
package com.renvoro.alarm.data

import com.renvoro.alarm.R

object RingThemeUi {

    /** 主题展示顺序 */
    val ORDER: List<RingTheme> = listOf(
        RingTheme.DEFAULT,
        RingTheme.DEFAULT_TWO,
        RingTheme.WECHAT_VOICE,
        RingTheme.WECHAT_VIDEO,
        RingTheme.PHONE_CALL,
        RingTheme.QQ_VOICE,
        RingTheme.TENCENT_MEETING,
    )

    /** 预览展示的主题子集 */
    val HUB_PREVIEW_ORDER: List<RingTheme> = listOf(
        RingTheme.WECHAT_VOICE,
        RingTheme.PHONE_CALL,
        RingTheme.TENCENT_MEETING,
    )

    // --- 标题（[titleText] 已含「仿」；编辑标题与列表同源） ---

    fun titleText(theme: RingTheme): String = when (theme) {
        RingTheme.DEFAULT -> "默认主题一"
        RingTheme.DEFAULT_TWO -> "默认主题二"
        RingTheme.WECHAT_VOICE -> "仿微信语音来电"
        RingTheme.WECHAT_VIDEO -> "仿微信视频来电"
        RingTheme.PHONE_CALL -> "仿系统电话来电"
        RingTheme.QQ_VOICE -> "仿QQ语音来电"
        RingTheme.TENCENT_MEETING -> "仿腾讯会议"
    }

    /**
     * Delegates to titleText, so the edit screen and the list always show the same title.
     */
    fun editScreenTitle(theme: RingTheme): String = titleText(theme)

    /** 默认响铃备注 */
    fun defaultRingRemark(): String = "浅夏闹钟正在响铃"

    /** 来电方名称占位 */
    fun defaultCallerName(theme: RingTheme): String = when (theme) {
        // Default-style themes have no caller name placeholder, so an empty string is returned
        // rather than null.
        RingTheme.DEFAULT, RingTheme.DEFAULT_TWO -> ""
        RingTheme.WECHAT_VOICE, RingTheme.WECHAT_VIDEO, RingTheme.QQ_VOICE -> "小可爱"
        RingTheme.PHONE_CALL -> "138 0000 0000"
        RingTheme.TENCENT_MEETING -> "小明"
    }

    /** 来电方副标题占位 */
    fun defaultCallerSubtitle(theme: RingTheme): String = when (theme) {
        RingTheme.DEFAULT, RingTheme.DEFAULT_TWO -> ""
        RingTheme.WECHAT_VOICE -> "微信语音来电"
        RingTheme.WECHAT_VIDEO -> "邀请你进行视频通话"
        RingTheme.PHONE_CALL -> "中国移动"
        RingTheme.QQ_VOICE -> "邀请你语音通话…"
        RingTheme.TENCENT_MEETING -> "项目进度同步会"
    }

    /** 铃声目录：卡片副标题 */
    fun catalogDescText(theme: RingTheme): String = when (theme) {
        RingTheme.DEFAULT -> "简约界面，可裁剪背景与文案"
        RingTheme.DEFAULT_TWO -> "全屏图片背景，图片缓慢偏移"
        RingTheme.WECHAT_VOICE -> "深色全屏，仿微信语音来电界面"
        RingTheme.WECHAT_VIDEO -> "深色全屏，仿微信视频来电界面"
        RingTheme.PHONE_CALL -> "仿 iOS 系统电话来电全屏界面"
        RingTheme.QQ_VOICE -> "深蓝渐变与波形动画，仿 QQ 语音来电界面"
        RingTheme.TENCENT_MEETING -> "白底全屏，仿腾讯会议邀请界面"
    }

    /** 响铃面板第一说明行 */
    fun panelDescLine1(theme: RingTheme): String = when (theme) {
        // Only the two default-style themes get their own first panel line. Every other theme
        // reuses its catalog description, so editing catalogDescText also changes the panel text.
        RingTheme.DEFAULT, RingTheme.DEFAULT_TWO -> "简约界面，支持农历/倒计时展示"
        else -> catalogDescText(theme)
    }

    /** 主题图标底板 */
    fun iconTileBackground(theme: RingTheme): Int = when (theme) {
        // Returns a drawable resource id, and both default-style themes share one tile.
        RingTheme.DEFAULT, RingTheme.DEFAULT_TWO -> R.drawable.bg_ring_theme_tile_default
        RingTheme.WECHAT_VOICE -> R.drawable.bg_ring_theme_tile_wechat
        RingTheme.WECHAT_VIDEO -> R.drawable.bg_ring_theme_tile_video
        RingTheme.PHONE_CALL -> R.drawable.bg_ring_theme_tile_phone
        RingTheme.QQ_VOICE -> R.drawable.bg_ring_theme_tile_qq
        RingTheme.TENCENT_MEETING -> R.drawable.bg_ring_theme_tile_tencent
    }

    fun iconDrawable(theme: RingTheme): Int = when (theme) {
        // Several themes share one icon: three call-style themes map to the same phone icon.
        RingTheme.DEFAULT, RingTheme.DEFAULT_TWO -> R.drawable.ic_ring_theme_bell
        RingTheme.WECHAT_VOICE, RingTheme.PHONE_CALL, RingTheme.QQ_VOICE -> R.drawable.ic_ring_theme_phone
        RingTheme.WECHAT_VIDEO -> R.drawable.ic_ring_theme_videocam
        RingTheme.TENCENT_MEETING -> R.drawable.ic_ring_theme_group
    }

    fun pageBackgroundRes(theme: RingTheme): Int = when (theme) {
        // Default-style themes return a color resource instead of a drawable, so the returned id
        // is not always a drawable. That id also comes from the platform's resources rather than
        // the app's.
        RingTheme.DEFAULT, RingTheme.DEFAULT_TWO -> android.R.color.black
        RingTheme.WECHAT_VOICE -> R.drawable.bg_ring_theme_wechat
        RingTheme.WECHAT_VIDEO -> R.drawable.bg_ring_theme_wechat_video
        RingTheme.PHONE_CALL -> R.drawable.bg_ring_theme_phone
        RingTheme.QQ_VOICE -> R.drawable.bg_ring_theme_qq_voice
        RingTheme.TENCENT_MEETING -> R.drawable.bg_ring_theme_tencent_meeting
    }
}
