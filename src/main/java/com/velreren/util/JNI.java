/*
 * Static entry points grouped into device queries, event tracking and ad calls. init stores the
 * activity that the device queries read, so it must run before them. The ad_* methods forward to
 * AdStub with their arguments unchanged, and device_showExit defers to the AdManager singleton.
 * Event calls pass through to EventTracker. Most methods log their name under the "AdUtil" or
 * "JNI" tag before acting.
 */
package com.velreren.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velreren.ads.AdManager;
import com.tracking.event.EventTracker;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public final class JNI {
    /**
     * Codes returned by device_getApnType.
     */
    public static final int NETWORK_NOTHING = -1;
    public static final int NETWORK_UNKNOWN = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;

    /**
     * Several device queries dereference this, so they fail if init has not run.
     * device_getVersionCode returns 0 and device_getVersionName returns "" when it is null.
     */
    private static AppActivity context;
    private static JNI instance = null;

    /**
     * Lazily created; init replaces it with a new instance every time it is called.
     */
    public static JNI getInstance() {
        if (instance == null) {
            instance = new JNI();
        }
        return instance;
    }

    public static void init(AppActivity activity) {
        context = activity;

        instance = new JNI();
    }

    public static void onDestroy(AppActivity activity) {

    }

    // service jni
    public static int device_getOperator() {
        Log.i("AdUtil", "device_getOperator");

        // Returns 1, 2 or 3 for the SIM operator codes listed in SdkUtils.getOperatorType, and 0
        // otherwise.
        return SdkUtils.getOperatorType(context);
    }

    public static int device_getVersionCode() {
        Log.i("AdUtil", "device_getVersionCode");

        try {
            if (null != context
                    && null != context.getPackageManager()
                    && null != context.getPackageName()
                    && !context.getPackageName().equals("")) {

                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    return packageInfo.versionCode;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reached when context is missing, the package name is empty, or the package lookup fails.
        return 0;
    }

    public static String device_getVersionName() {
        Log.i("AdUtil", "device_getVersion");

        return SdkUtils.getVersionName(context);
    }

    public static String device_getUDID() {
        Log.i("AdUtil", "device_getUDID");

        // getUdid may throw a RuntimeException on storage I/O failure; a null result is sent on as
        // the text "null".
        String result = DeviceIds.getUdid(context);
        if (result == null) {
            result = "null";
        }
        Log.i("AdUtil", "device_getUDID" + result);

        return result;
    }

    public static int device_getChannelId() {
        Log.i("AdUtil", "device_getChannelId" + SdkUtils.getConfigValue(context, "JIAMI_CHANEL"));

        // parseInt throws NumberFormatException when JIAMI_CHANEL is absent, because
        // getConfigValue then gives "", or when the value is not numeric.
        return Integer.parseInt(SdkUtils.getConfigValue(context, "JIAMI_CHANEL"));
    }

    public static String device_getDeviceName() {
        Log.i("AdUtil", "device_getDeviceName");

        return Build.MODEL;
    }

    public static String device_getDeviceInfo() {
        Log.i("AdUtil", "device_getDeviceInfo");

        String deviceName = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        String screenSize = SdkUtils.getScreenSize(context);

        // Example: model "M1", release "12" and a 1080 by 1920 screen give "M1|12|1080*1920".
        return deviceName + "|" + androidVersion + "|" + screenSize;
    }

    /**
     * Returns -1 with no active network, 1 for wifi, 4 for LTE, 3 or 2 for the listed mobile
     * subtypes, and 0 for any other type.
     */
    public static int device_getApnType() {
        Log.i("AdUtil", "device_getApnType");

        int netType = NETWORK_NOTHING;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // No active network, for example in airplane mode, gives NETWORK_NOTHING.
        if (info == null) {
            return netType;
        }

        int nType = info.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = NETWORK_WIFI;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = info.getSubtype();
            // LTE is checked first; for example HSPA gives 3 and EDGE gives 2, and any mobile
            // subtype not listed falls to 0.
            if (nSubType == TelephonyManager.NETWORK_TYPE_LTE) {
                netType = NETWORK_4G;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSUPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EHRPD
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                netType = NETWORK_3G;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                    || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                    || nSubType == TelephonyManager.NETWORK_TYPE_CDMA
                    || nSubType == TelephonyManager.NETWORK_TYPE_1xRTT
                    || nSubType == TelephonyManager.NETWORK_TYPE_IDEN) {
                netType = NETWORK_2G;
            } else {
                netType = NETWORK_UNKNOWN;
            }
        } else {
            // Active networks that are neither wifi nor mobile, such as ethernet, report 0.
            netType = NETWORK_UNKNOWN;
        }

        return netType;
    }

    public static void event_custom(String id, String json) {
        Log.i("JNI", "event_custom" + id + json);

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            // Malformed JSON is replaced by an empty object, so the event is still sent, just
            // without properties.
            jsonObject = new JSONObject();
        }
        EventTracker.onEvent(id, jsonObject);
    }

    public static void setUser(String id) {
        Log.i("JNI", "setUser" + id);
        // The same id is passed as both the first and the fifth argument.
        EventTracker.setUserInfo(id, null, null, 0, id);
    }

    public static boolean device_showExit() {
        Log.i("AdUtil", "device_showExit");

        // Returns true both when the guard starts and when a previous call is still pending.
        return AdManager.getInstance().showExit();
    }

    /**
     * AdStub service jni
     */

    public static void ad_setNativeVisible(int adId, boolean isShow) {
        Log.i("AdUtil", "ad_setNativeVisible");

        AdStub.setNativeVisible(adId, isShow);
    }

    public static void ad_loadNative(String json, int style) {
        AdStub.loadNative(json, style);
    }

    public static void ad_loadAndShowBanner(String json, int style, float x, float y, float width, float height) {
        Log.i("AdUtil", "ad_loadAndShowBanner");

        AdStub.loadAndShowBanner(json, style, x, y, width, height);
    }

    /**
     * banner刷新时间 暂不需要
     */
    public static void ad_setBannerRefreshTime(int time) {

    }

    public static void ad_loadAndShowNative(String data, int posId, float x, float y, float width, float height, int count, boolean isShowChangeBtn) {
        Log.i("AdUtil", "ad_loadAndShowNative");

        AdStub.loadAndShowNative(data, posId, x, y, width, height, count, isShowChangeBtn);
    }

    public static void ad_clearNative(String data, int posId) {
        Log.i("AdUtil", "ad_clearNative");

        AdStub.clearNative(data, posId);
    }

    public static void ad_loadAndShowInterstitial(String data, int posId) {
        Log.i("AdUtil", "ad_loadAndShowInterstitial");

        AdStub.loadAndShowInterstitial(data, posId);
    }

    public static void ad_clearInterstitial() {
        Log.i("AdUtil", "ad_clearInterstitial");

        AdStub.clearInterstitial();
    }

    public static boolean ad_canClearInterstitial() {
        // Always true, because AdStub returns a constant.
        return AdStub.canClearInterstitial();
    }

    public static boolean ad_isSpecifyPhone() {
        // Always false.
        return false;
    }
}
