/*
 * Picks an emoji for a reminder note by keywords, used as the prefix of the note text in the
 * reminder rows.
 */
@file:JvmName("DateReminderAdapterKt")

package com.renvoro.alarm.adapter

/**
 * Branches are tested in order, so a note with several keywords gets the first match; a note with
 * none gets the pin.
 */
internal fun reminderEmoji(note: String): String = when {
    "生日" in note -> "🎂"
    "结婚" in note || "婚礼" in note -> "💍"
    "周年" in note -> "🎊"
    "纪念" in note -> "💝"
    "国庆" in note -> "🎉"
    "春节" in note || "除夕" in note -> "🏮"
    "中秋" in note -> "🌕"
    "情人" in note -> "💕"
    "旅行" in note || "旅游" in note -> "✈️"
    "考试" in note || "高考" in note -> "📝"
    "还款" in note || "账单" in note -> "💰"
    "会议" in note || "开会" in note -> "📅"
    "体检" in note || "看病" in note -> "🏥"
    "搬家" in note || "入住" in note -> "🏠"
    "毕业" in note -> "🎓"
    "入职" in note || "工作" in note -> "💼"
    else -> "📌"
}
