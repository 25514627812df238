/*
 * Holds shared ad state as public flags and drives a load-then-authorize cycle. loadAd records the
 * position and marks the SDK ready and visible. If the ad is not yet authorized, loadAd calls
 * start, which sets authorized and, because sdkReady is already true, calls loadAd again. That
 * second pass marks the ad shown and calls the onShow hook, which is empty here. init must run
 * first so that activity and the config-backed fields are filled.
 */
package com.velreren.ads;

import android.app.Activity;

import com.velreren.util.SdkUtils;

public class AdBase {
    public Activity activity;

    public boolean visible = false;

    public String authorizeTypes = "";

    public boolean ready = false;
    public boolean authorized = false; //广告授权完成标识，可以展示广告

    public boolean shown = false;
    public boolean paused = false;

    public boolean sdkReady = false;

    public String sessionId = null;
    public String sessionToken = null;

    public boolean fromVivo = false;
    public String lastError = null;
    public String uuidPrefix = "";

    public String pendingText = "";

    /**
     * Default position, replaced by every loadAd call and reused when start re-enters loadAd.
     */
    public int adPosition = 4;

    public void loadAd(int adPosition) {
        this.adPosition = adPosition;

        // This must be set before start runs, because start only re-enters loadAd when isSdkReady
        // is true; without it the authorized pass would never reach onShow.
        setSdkReady(true);

        setVisible(true);

        // Example: on a first call with authorized false, this goes to start, and the nested
        // loadAd then takes the path below.
        if (!isAuthorized()) {
            start(activity);
            return;
        }

        setShown(true);

        onShow(adPosition);
    }

    public void init(Activity activity) {
        this.activity = activity;
        // getConfigValue gives "" for a key that is absent from sdk_config.
        setUuidPrefix(SdkUtils.getConfigValue(activity, "UUID_PREFIX"));
        setAuthorizeTypes(SdkUtils.getConfigValue(activity, "Authorize_Type_List"));
    }

    public void setAuthorizeTypes(String authorizeTypes) {
        this.authorizeTypes = authorizeTypes;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void onShow(int adId) {

    }

    public void start(Activity activity) {
        setReady(false);
        setAuthorized(true);

        if (isSdkReady()) {
            loadAd(adPosition);
        }
    }

    public void setUuidPrefix(String uuidPrefix) {
        this.uuidPrefix = uuidPrefix;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The base answer is false; AdManager overrides it.
     */
    public boolean showExit() {
        return false;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isAuthorized() {
        return this.authorized;
    }

    public void setShown(boolean isShown) {
        this.shown = isShown;
    }

    public boolean isSdkReady() {
        return sdkReady;
    }

    public void setSdkReady(boolean sdkReady) {
        this.sdkReady = sdkReady;
    }
}
