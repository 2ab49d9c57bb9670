/*
 * Reports whether any current audio output is a headphone-style route by checking the AudioManager
 * output list against a fixed set of wired, USB, Bluetooth and hearing-aid types. It keeps no
 * state, so each call queries the devices again.
 */
package com.renvoro.alarm.utils

import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * 音频路由辅助类
 * 
 * 提供耳机/蓝牙设备检测功能
 */
object AudioRouteHelper {
    private const val TAG = "AudioRouteHelper"
    
    /** 耳机类型：有线耳机、USB耳机、蓝牙A2DP/SCO/BLE耳机、助听器 */
    private val HEADPHONE_OUTPUT_TYPES = intArrayOf(
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID
    )
    
    /**
     * 检测是否连接了耳机或蓝牙设备
     * 
     * 检测范围：
     * 1. 有线耳机：TYPE_WIRED_HEADPHONES / TYPE_WIRED_HEADSET
     * 2. USB耳机：TYPE_USB_HEADSET
     * 3. 蓝牙耳机（A2DP）：TYPE_BLUETOOTH_A2DP
     * 4. 蓝牙电话（SCO）：TYPE_BLUETOOTH_SCO
     * 5. BLE蓝牙低功耗耳机：TYPE_BLE_HEADSET
     * 6. 助听器：TYPE_HEARING_AID
     *
     * @param audioManager AudioManager 实例
     * @return true 表示有已接耳机/蓝牙，false 表示没有或检测失败
     */
    fun isHeadphoneOrBluetoothConnected(audioManager: AudioManager): Boolean {
        try {
            // 扫描所有输出设备
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            for (device in devices) {
                // This is a linear scan of the seven listed types. Built-in speaker or earpiece
                // outputs are not listed, so a device with only those returns false.
                if (device.type in HEADPHONE_OUTPUT_TYPES) {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            // Any exception from getDevices is logged and reported as false, so callers cannot
            // tell a failure from having no headphones.
            LogUtils.e(TAG, "检测耳机/蓝牙输出失败", e)
            return false
        }
    }
}
