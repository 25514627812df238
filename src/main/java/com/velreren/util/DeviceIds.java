/*
 * Produces a persistent per-install identifier. getUdid first returns the in-memory cache.
 * Otherwise it reads the INSTALLATION file under SdkUtils.getStoragePath. If that file is absent,
 * it derives an ID from the telephony device ID and the CPU serial through buildDeviceId. If that
 * gives nothing, it uses a random "install-" UUID and writes the result to the file for later
 * runs.
 */
package com.velreren.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * UDID 设备
 */
public class DeviceIds {
    public DeviceIds() {
    }

    /**
     * 获取cpu序列号
     */
    public static String getCpuSerial() {
        String strCpu = "";
        Process process = null;
        try {
            String str;
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            LineNumberReader input = new LineNumberReader(new InputStreamReader(process.getInputStream()));
            // Reads at most 999 lines; the first line containing "Serial" gives the text after its
            // first colon, trimmed, so "Serial\t: abc" yields "abc". End of output returns "".
            for (int i = 1; i < 1000; i++) {
                str = input.readLine();
                if (str != null) {
                    if (str.contains("Serial")) {
                        strCpu = str.substring(str.indexOf(":") + 1,
                                str.length());
                        return strCpu.trim();
                    }
                } else {
                    return strCpu;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Destroying the process also closes its streams, and so the reader.
            if (process != null) {
                process.destroy();
            }
        }
        return strCpu;
    }

    private static String cachedUdid = null;

    public static String getUdid(Context context) {
        // Static and unsynchronized; once set it is returned without touching the file again.
        if (cachedUdid == null) {
            String udid = null;

            File storageFolder = new File(SdkUtils.getStoragePath(context));
            File installation = new File(storageFolder, "INSTALLATION");
            try {
                if (!installation.exists()) {
                    udid = DeviceIds.buildDeviceId(context);
                    // buildDeviceId returns null unless both the device ID and the CPU serial are
                    // non-empty.
                    if (udid == null || udid.isEmpty()) {
                        udid = DeviceIds.generateRandomId();
                    }
                    cachedUdid = udid;
                    writeFile(installation, cachedUdid);
                } else {
                    // The stored content is returned as is, so an ID written by an earlier run
                    // wins over a fresh derivation.
                    cachedUdid = readFile(installation);
                }
            } catch (Exception e) {
                // Any I/O failure becomes an unchecked exception that reaches the caller, such as
                // JNI.device_getUDID.
                throw new RuntimeException(e);
            }
        }
        return cachedUdid;
    }

    private static String readFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is read and decoded with the platform default charset, which matches
        // writeFile's getBytes.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeFile(File installation, String id)
            throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        out.write(id.getBytes());
        out.close();
    }

    private static String generateRandomId() {
        // Used only when no hardware-based ID could be built.
        return "install-" + UUID.randomUUID().toString();
    }

    public static String buildDeviceId(Context context) {
        String deviceId = getDeviceId(context);
        String cpuSerial = getCpuSerial();
        String devId = null;
        if (!deviceId.isEmpty() && !cpuSerial.isEmpty()) {
            int deviceIdHash = deviceId.hashCode();
            int cpuSerialHash = cpuSerial.hashCode();
            // The int sum wraps on overflow before widening to long. Example: hashes 1 and 2 give
            // "00000000-0000-0003-0000-000000000003".
            devId = new UUID(deviceIdHash + cpuSerialHash, deviceIdHash | cpuSerialHash).toString()
                    .replace(" ", "");
        }
        return devId;
    }

    public static String getDeviceId(Context ctx) {
        String strDevId = "";
        TelephonyManager tm = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // 判断有无读手机状态权限
            if (ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                // Without the permission strDevId stays "", which is not null, so the ANDROID_ID
                // fallback is skipped and "" is returned.
                strDevId = tm.getDeviceId();
            }
            // The finally block still runs after this return, but it changes nothing for a
            // non-null value.
            if (strDevId != null) {
                return strDevId;
            }
        } catch (RuntimeException e) {
            // If getDeviceId throws, strDevId keeps its earlier value "", so the result is ""
            // rather than ANDROID_ID.
            e.printStackTrace();
        } finally {
            // Only a null from getDeviceId reaches this fallback.
            if (strDevId == null) {
                strDevId = Settings.Secure.getString(ctx.getApplicationContext()
                        .getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return strDevId;
    }
}
