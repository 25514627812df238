/*
 * Reads app configuration from the bundled sdk_config XML resource into a static map on first use,
 * and answers device and app queries. getStoragePath picks external storage when it is mounted, or
 * the app files directory otherwise. It then appends ".data_secure" and an optional UUID_PREFIX
 * subfolder, and falls back to the files directory when that folder cannot be created. The
 * remaining helpers map the SIM operator to a small code, format the screen size, and read the
 * version name.
 */
package com.velreren.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.velreren.jump.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SdkUtils {
    /**
     * Null until the first getConfigValue call; it is then filled once and never reparsed, even if
     * parsing stopped partway.
     */
    private static Map<String, Object> configCache;

    public static String getStoragePath(Context context) {
        String dir = "";
        String storageState = Environment.getExternalStorageState();
        String prefix = getConfigValue(context, "UUID_PREFIX");
        // Example: prefix "abc" gives ".../.data_secure/abc/", while an empty prefix gives
        // ".../.data_secure/".
        String subFolder = (prefix != null && prefix.length() > 0) ? prefix + File.separator : "";
        // A read-only mount still selects external storage; mkdirs may then fail, and the fallback
        // below applies.
        if ((Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY
                .equals(storageState))) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            dir = context.getFilesDir() + "";
        }
        dir += File.separator + ".data_secure" + File.separator + subFolder;
        // save to data dir if can not operate sdcard
        if (dir == null || dir.isEmpty() || !(new File(dir).exists()) && !new File(dir).mkdirs()) {
            dir = context.getFilesDir() + File.separator;
        }
        return dir;
    }

    public static String getConfigValue(Context context, String key) {
        if (configCache == null) {
            XmlResourceParser xmlParser = null;
            try {
                xmlParser = context.getResources().getXml(R.xml.sdk_config);
                if (xmlParser == null) {
                    // This is the only path that returns null instead of "".
                    return null;
                }
                // The map is created before parsing, so an exception leaves it partly filled and
                // it is kept as the cache.
                configCache = new HashMap<String, Object>();

                int eventType = xmlParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // The root element is skipped. Every other element's text is stored
                            // under its tag name, and a repeated tag overwrites the earlier value.
                            // Because nextText moves to the end tag, the next() call below steps
                            // past it.
                            if (xmlParser.getName().equals("root")) {
                                break;
                            }
                            Object value = xmlParser.nextText();
                            configCache.put(xmlParser.getName(), value);
                            break;
                        default:
                            break;
                    }
                    eventType = xmlParser.next();
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (xmlParser != null) {
                    xmlParser.close();
                }
            }
        }

        String result = null;
        if (configCache != null && configCache.get(key) != null) {
            result = configCache.get(key).toString();
        }
        // A missing key, or a failed parse, gives "".
        return result == null ? "" : result;
    }

    public static int getOperatorType(Context context) {
        int operatorType = 0;
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simOperatorName = telephonyManager.getSimOperator();
        if (simOperatorName != null && simOperatorName.length() > 0) {
            // Codes are grouped into 1, 2 and 3; an empty or unlisted operator string leaves 0.
            if (simOperatorName.equals("46000") || simOperatorName.equals("46002")
                    || simOperatorName.equals("46007")
                    || simOperatorName.equals("898600")) {
                operatorType = 1;
            } else if (simOperatorName.equals("46001")
                    || simOperatorName.equals("46006")) {
                operatorType = 2;
            } else if (simOperatorName.equals("46003")
                    || simOperatorName.equals("46005")) {
                operatorType = 3;
            }
        }
        return operatorType;
    }

    public static String getScreenSize(Context context) {
        if (context == null) {
            // This null flows into JNI.device_getDeviceInfo as the text "null".
            return null;
        }
        // The result looks like "1080*1920".
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String getVersionName(Context context) {
        String version = "";
        try {
            if (null != context
                    && null != context.getPackageManager()
                    && null != context.getPackageName()
                    && !context.getPackageName().equals("")) {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null && packageInfo.versionName != null) {
                    version = packageInfo.versionName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // "" when context is missing, the package lookup fails, or versionName is null.
        return version;
    }
}
