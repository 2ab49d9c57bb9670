/*
 * Supplies a device ID that is derived once, stored in SharedPreferences and then returned
 * unchanged. It also supplies the raw ANDROID_ID the ID is derived from. One process-wide instance
 * is created lazily. ID creation is locked on the class, so concurrent first calls store a single
 * value.
 */
package com.renvoro.alarm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备信息管理器：提供本机的设备 ID（上报、激活、转移均以它为准）与 ANDROID_ID。
 * 设备 ID 首次由 ANDROID_ID 派生（取不到时用随机 UUID），之后保存在 device_info 中保持不变。
 * Java 写成，Kotlin 调用方可用 getDeviceId() 或属性 deviceId / androidId。
 */
public class DeviceInfoManager {

    private static final String PREF_NAME = "device_info";
    private static final String KEY_DEVICE_ID = "device_id";
    /** 部分旧设备共用的无效 ANDROID_ID */
    private static final String INVALID_ANDROID_ID = "9774d56d682e549c";

    private static volatile DeviceInfoManager instance;

    private final Context context;

    public DeviceInfoManager(Context context) {
        Context app = context.getApplicationContext();
        // The application context is kept when available, so the singleton does not hold on to an
        // Activity.
        this.context = app != null ? app : context;
    }

    /**
     * Uses double-checked locking on the volatile field. Only the context of the first call is
     * used; later arguments are ignored.
     */
    public static DeviceInfoManager getInstance(Context context) {
        DeviceInfoManager local = instance;
        if (local == null) {
            synchronized (DeviceInfoManager.class) {
                local = instance;
                if (local == null) {
                    local = new DeviceInfoManager(context);
                    instance = local;
                }
            }
        }
        return local;
    }

    /** 本机设备 ID（16 位大写十六进制，每 4 位以 - 分组，供界面遮盖首尾组之间的部分），首次生成后保存 */
    public String getDeviceId() {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        synchronized (DeviceInfoManager.class) {
            String stored = sp.getString(KEY_DEVICE_ID, null);
            if (stored != null && !stored.isEmpty()) {
                return stored;
            }
            String androidId = getAndroidId();
            // An empty or known-invalid ID falls back to a random UUID, which gives a different ID
            // if the stored value is ever lost. Otherwise the package name is mixed into the seed.
            String seed = androidId.isEmpty() || INVALID_ANDROID_ID.equalsIgnoreCase(androidId)
                    ? UUID.randomUUID().toString()
                    : androidId + ":" + context.getPackageName();
            // The first 16 hex digits are upper-cased and a hyphen follows every group of four
            // except the last. For example, ABCD1234EF567890 becomes ABCD-1234-EF56-7890.
            String id = md5Hex(seed).substring(0, 16).toUpperCase(Locale.US).replaceAll("(.{4})(?!$)", "$1-");
            // commit writes synchronously inside the lock, so a caller waiting on the lock then
            // reads the stored value.
            sp.edit().putString(KEY_DEVICE_ID, id).commit();
            return id;
        }
    }

    /** 系统 ANDROID_ID，取不到时为空字符串 */
    public String getAndroidId() {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id.trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String md5Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 总是可用；万一不可用则退回去掉连字符的 UUID
            return UUID.randomUUID().toString().replace("-", "");
        }
    }
}
