package com.renvoro.alarm.view

/** 根据节假日名称返回对应 emoji（包含阴历节日及特殊节日） */
private fun holidayEmoji(name: String): String = when {
    // The first match wins, and contains() matches substrings. A name holding several keywords
    // gets the earliest one. Names matching nothing, including an empty name, fall through to the
    // default.
    name.contains("元旦") -> "\uD83C\uDF86"          // 🎆
    name.contains("除夕") -> "\uD83E\uDDE7"           // 🧧
    name.contains("春节") -> "\uD83C\uDFEE"           // 🏮
    name.contains("元宵") -> "\uD83C\uDFEE"           // 🏮
    name.contains("龙抬头") -> "\uD83D\uDC09"         // 🐉
    name.contains("寒食") -> "\uD83C\uDF43"           // 🍃
    name.contains("清明") -> "\uD83C\uDF3F"           // 🌿
    name.contains("端午") -> "\uD83C\uDF59"           // 🍙
    name.contains("七夕") -> "\uD83D\uDC95"           // 💕
    name.contains("中元") -> "\uD83D\uDD6F"           // 🕯️
    name.contains("中秋") -> "\uD83C\uDF15"           // 🌕
    name.contains("重阳") -> "\uD83C\uDF42"           // 🍂
    name.contains("寒衣") -> "\uD83E\uDDE3"           // 🧣
    name.contains("下元") -> "\uD83D\uDD6F"           // 🕯️
    name.contains("腊八") -> "\uD83E\uDD63"           // 🥣
    name.contains("冬至") -> "\uD83E\uDD5F"           // 🥟
    // The two regional 小年 checks must stay above the plain "小年" check. Both names contain "小年", so
    // moving them below it would give them 🧹 instead of 🏮.
    name.contains("北方小年") -> "\uD83C\uDFEE"       // 🏮
    name.contains("南方小年") -> "\uD83C\uDFEE"       // 🏮
    name.contains("小年") -> "\uD83E\uDDF9"           // 🧹
    name.contains("情人节") -> "\uD83D\uDC9D"         // 💝
    name.contains("妇女节") -> "\uD83C\uDF37"         // 🌷
    name.contains("植树节") -> "\uD83C\uDF33"         // 🌳
    name.contains("消费者权益") -> "\uD83D\uDED2"      // 🛒
    name.contains("愚人节") -> "\uD83E\uDD21"         // 🤡
    name.contains("地球日") -> "\uD83C\uDF0D"         // 🌍
    name.contains("读书日") -> "\uD83D\uDCDA"         // 📚
    name.contains("劳动节") -> "\uD83D\uDD27"         // 🔧
    name.contains("青年节") -> "\uD83C\uDF1F"         // 🌟
    name.contains("母亲节") -> "\uD83D\uDC90"         // 💐
    name.contains("护士节") -> "\uD83D\uDC89"         // 💉
    name.contains("助残日") -> "\uD83E\uDD1D"         // 🤝
    name.contains("儿童节") -> "\uD83E\uDDF8"         // 🧸
    name.contains("环境日") -> "\uD83C\uDF31"         // 🌱
    name.contains("爱眼日") -> "\uD83D\uDC40"         // 👀
    name.contains("父亲节") -> "\uD83D\uDC54"         // 👔
    name.contains("教师节") -> "\uD83C\uDF4E"         // 🍎
    name.contains("国庆") -> "\uD83C\uDF8A"           // 🎊
    name.contains("记者节") -> "\uD83D\uDCF0"         // 📰
    name.contains("消防") -> "\uD83D\uDE92"           // 🚒
    name.contains("宪法") -> "\uD83D\uDCDC"           // 📜
    name.contains("万圣") -> "\uD83C\uDF83"           // 🎃
    name.contains("光棍") -> "\uD83C\uDF1F"           // 🌟
    name.contains("感恩") -> "\uD83E\uDD83"           // 🦃
    name.contains("平安夜") -> "\u2B50"               // ⭐
    name.contains("圣诞") -> "\uD83C\uDF84"           // 🎄
    name.contains("复活") -> "\uD83D\uDC30"           // 🐰
    else -> "\uD83C\uDF89"                            // 🎉 默认
}
