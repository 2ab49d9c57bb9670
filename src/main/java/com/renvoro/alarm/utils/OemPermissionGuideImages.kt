/*
 * Maps a permission group to a guide picture's drawable resource ID for the current device maker,
 * or to null when no picture fits. getIllustrationResId runs OemSettingsHelper's device checks and
 * hands the group to the matching private table. Each table is an exhaustive when over Group, so
 * adding a Group constant forces every table to be updated.
 */
package com.renvoro.alarm.utils

import com.renvoro.alarm.R

/**
 * OEM 权限引导插图（华为/荣耀、小米、OPPO、vivo）
 *
 * - 4 张“组级别”插图：分别补充对应权限组内容
 */
object OemPermissionGuideImages {

    enum class Group {
        BACKGROUND_RUN,
        AUTO_START,
        OVERLAY,
        LOCK_SCREEN
    }

    /**
     * 返回对应 OEM + 组的插图 drawable；如果该厂商暂未配置，返回 null。
     */
    @JvmStatic
    fun getIllustrationResId(group: Group): Int? {
        // The checks run top to bottom and the first true one wins, so a device matching more than
        // one check gets the earlier table; a device matching none gives null.
        return when {
            OemSettingsHelper.isHuaweiOrHonorDevice() -> huaweiImage(group)
            OemSettingsHelper.isXiaomiDevice() -> xiaomiImage(group)
            OemSettingsHelper.isOppoDevice() -> oppoImage(group)
            OemSettingsHelper.isVivoDevice() -> vivoImage(group)
            else -> null
        }
    }

    private fun huaweiImage(group: Group): Int? = when (group) {
        Group.BACKGROUND_RUN -> R.drawable.huawei_permissiongroup_1
        // The Huawei/Honor table has no auto-start picture, so callers get null here and must
        // treat it as "no image", just as for unknown makers.
        Group.AUTO_START -> null
        Group.OVERLAY -> R.drawable.huawei_permissiongroup_2
        Group.LOCK_SCREEN -> R.drawable.huawei_permissiongroup_3
    }

    private fun xiaomiImage(group: Group): Int? = when (group) {
        Group.BACKGROUND_RUN -> R.drawable.xiaomi_permissiongroup_1
        Group.AUTO_START -> R.drawable.xiaomi_permissiongroup_2
        Group.OVERLAY -> R.drawable.xiaomi_permissiongroup_3
        Group.LOCK_SCREEN -> R.drawable.xiaomi_permissiongroup_4
    }

    private fun oppoImage(group: Group): Int? = when (group) {
        Group.BACKGROUND_RUN -> R.drawable.oppo_permissiongroup_1
        Group.AUTO_START -> R.drawable.oppo_permissiongroup_2
        Group.OVERLAY -> R.drawable.oppo_permissiongroup_3
        // OPPO has no lock-screen picture; for example, getIllustrationResId(Group.LOCK_SCREEN) on
        // an OPPO device returns null.
        Group.LOCK_SCREEN -> null
    }

    private fun vivoImage(group: Group): Int? = when (group) {
        Group.BACKGROUND_RUN -> R.drawable.vivo_permissiongroup_1
        Group.AUTO_START -> R.drawable.vivo_permissiongroup_2
        Group.OVERLAY -> R.drawable.vivo_permissiongroup_3
        Group.LOCK_SCREEN -> R.drawable.vivo_permissiongroup_4
    }
}
