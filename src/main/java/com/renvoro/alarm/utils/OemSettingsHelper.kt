/*
 * Detects the phone maker from Build.MANUFACTURER and Build.BRAND and opens that maker's own
 * battery, auto-start or permission screen for this app. Each open call builds an ordered list of
 * explicit component or action intents for the detected maker and hands it to startFirst.
 * startFirst starts the first intent the package manager resolves and reports whether any started.
 * The create methods instead return one intent for the caller to start. Maker checks are substring
 * tests, so one device can match several; each when block takes the first match in its own order.
 */
package com.renvoro.alarm.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Tells the phone maker and opens its battery, auto-start and permission screens. Each open* call
 * tries the maker's own screens in turn and returns true once one of them started.
 */
object OemSettingsHelper {
    private const val TAG = "OemSettingsHelper"

    /**
     * Joining both fields lets a device match on either its manufacturer or its brand; lowercasing
     * makes the substring checks below case-insensitive.
     */
    private fun maker(): String = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()

    fun isHuaweiOrHonorDevice(): Boolean = maker().let { "huawei" in it || "honor" in it }

    fun isOppoDevice(): Boolean = maker().let { "oppo" in it || "realme" in it }

    fun isOnePlusDevice(): Boolean = "oneplus" in maker()

    fun isVivoDevice(): Boolean = maker().let { "vivo" in it || "iqoo" in it }

    fun isXiaomiDevice(): Boolean = maker().let { "xiaomi" in it || "redmi" in it || "poco" in it }

    /**
     * The platform's app-details screen for this package, used as the fallback when a maker screen
     * does not resolve.
     */
    private fun appDetails(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

    private fun component(pkg: String, cls: String): Intent =
        Intent().setComponent(ComponentName(pkg, cls))

    /** Starts the first intent the system can resolve; false when none can be started. */
    private fun startFirst(context: Context, intents: List<Intent>): Boolean {
        for (intent in intents) {
            // Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the flag is added
            // to the passed intent object itself.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Unresolvable intents are skipped rather than started, so a screen this device lacks
            // does not throw ActivityNotFoundException.
            if (intent.resolveActivity(context.packageManager) == null) continue
            try {
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                // A resolvable screen can still refuse to start, for example when it is not
                // exported; the failure is logged and the next intent is tried.
                LogUtils.w(TAG, "无法打开设置页: ${intent.component ?: intent.action}: ${e.message}")
            }
        }
        return false
    }

    /**
     * Returns null when the screen does not resolve; unlike the two create methods below, it has
     * no app-details fallback.
     */
    fun createHuaweiAppLaunchManagementIntent(context: Context): Intent? =
        component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            .takeIf { it.resolveActivity(context.packageManager) != null }

    /**
     * The result is never null despite the nullable type, because an unresolved maker screen falls
     * back to app details, which itself is not checked here.
     */
    fun createVivoAppDetailIntent(context: Context): Intent? =
        component("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity")
            .takeIf { it.resolveActivity(context.packageManager) != null }
            ?: appDetails(context)

    fun createOppoAppDetailIntent(context: Context): Intent? =
        component("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")
            .takeIf { it.resolveActivity(context.packageManager) != null }
            ?: appDetails(context)

    /**
     * Tries the power screen first and then the startup list, so the user still reaches a related
     * screen when the first is absent.
     */
    fun openHuaweiBatteryDetailIfPossible(context: Context): Boolean = startFirst(context, listOf(
        component("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity"),
        component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
    ))

    fun openVivoBatteryDetailIfPossible(context: Context): Boolean = startFirst(context, listOf(
        component("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"),
        component("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity")
    ))

    fun openOppoBatteryDetailIfPossible(context: Context): Boolean = startFirst(context, listOf(
        component("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
        component("com.oplus.battery", "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity")
    ))

    /**
     * Branch order matters because the maker tests can overlap; the first matching branch wins,
     * and an unknown maker returns false without starting anything.
     */
    fun openBatteryManagementSettingsIfPossible(activity: Activity): Boolean = when {
        isHuaweiOrHonorDevice() -> openHuaweiBatteryDetailIfPossible(activity)
        isVivoDevice() -> openVivoBatteryDetailIfPossible(activity)
        isOppoDevice() || isOnePlusDevice() -> openOppoBatteryDetailIfPossible(activity)
        // This screen gets the package name and the app's visible label as extras so it can point
        // at this app's entry.
        isXiaomiDevice() -> startFirst(activity, listOf(
            component("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                .putExtra("package_name", activity.packageName)
                .putExtra("package_label", activity.applicationInfo.loadLabel(activity.packageManager))
        ))
        else -> false
    }

    /**
     * Unknown makers get an empty list, for which startFirst returns false.
     */
    fun openAutoStartSettingsIfPossible(activity: Activity): Boolean = startFirst(activity, when {
        isHuaweiOrHonorDevice() -> listOf(
            component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
        isVivoDevice() -> listOf(
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"))
        isOppoDevice() || isOnePlusDevice() -> listOf(
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"))
        isXiaomiDevice() -> listOf(
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        else -> emptyList()
    })

    /**
     * The extra key naming the package is spelled differently for each screen (packagename,
     * packageName, extra_pkgname) and is kept as written per screen.
     */
    fun openPermissionManagerIfPossible(activity: Activity): Boolean = startFirst(activity, when {
        isHuaweiOrHonorDevice() -> listOf(
            component("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"))
        isVivoDevice() -> listOf(
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity")
                .putExtra("packagename", activity.packageName))
        isOppoDevice() || isOnePlusDevice() -> listOf(
            component("com.coloros.securitypermission", "com.coloros.securitypermission.permission.PermissionAppAllPermissionActivity")
                .putExtra("packageName", activity.packageName))
        // This branch uses an action rather than an explicit component, so any activity that
        // handles that action may resolve it.
        isXiaomiDevice() -> listOf(
            Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", activity.packageName))
        else -> emptyList()
    })
}
