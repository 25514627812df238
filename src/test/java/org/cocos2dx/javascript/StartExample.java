/*
 * Launches AppActivity the way Android would, then calls the bridge's device, analytics and ad
 * methods in turn, printing one line per call. Nothing is asserted. Void calls print a fixed word,
 * so for them the output shows only that they returned without throwing.
 */
package org.cocos2dx.javascript;

import com.velreren.util.JNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example start, standing in for the game's scripts: launches AppActivity as Android would,
 * then calls the JNI bridge as the scripts do and prints each answer. Run by the README's start
 * command; default test runs leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Prints a line such as "JNI.device_getVersionCode() -> 1". Concatenation turns a null answer
     * into the text "null" rather than throwing.
     */
    private static void print(String call, Object answer) {
        System.out.println("JNI." + call + " -> " + answer);
    }

    @Test
    public void start() throws Exception {
        // setup runs onCreate, which must come before any JNI call because the bridge, the ad
        // classes and the analytics client are wired there.
        Robolectric.buildActivity(AppActivity.class).setup();

        print("device_getOperator()", JNI.device_getOperator());
        print("device_getVersionCode()", JNI.device_getVersionCode());
        print("device_getVersionName()", JNI.device_getVersionName());
        print("device_getUDID()", JNI.device_getUDID());
        print("device_getChannelId()", JNI.device_getChannelId());
        print("device_getDeviceName()", JNI.device_getDeviceName());
        print("device_getDeviceInfo()", JNI.device_getDeviceInfo());
        print("device_getApnType()", JNI.device_getApnType());

        // These two go through the analytics client that EventTracker.init built in onCreate. They
        // return nothing, so the printed word only marks that the call returned.
        JNI.setUser("player-1");
        print("setUser(\"player-1\")", "sent");
        JNI.event_custom("level_win", "{\"level\":1}");
        print("event_custom(\"level_win\", {\"level\":1})", "sent");
        print("device_showExit()", JNI.device_showExit());

        // The ad calls run as the scripts issue them: the native slot is made visible, then
        // loaded, then a banner is shown and given a refresh time, then native and interstitial
        // ads are shown and cleared.
        JNI.ad_setNativeVisible(1, true);
        JNI.ad_loadNative("{}", 1);
        JNI.ad_loadAndShowBanner("{}", 1, 0, 0, 320, 50);
        JNI.ad_setBannerRefreshTime(30);
        JNI.ad_loadAndShowNative("{}", 1, 0, 0, 320, 200, 1, false);
        JNI.ad_clearNative("{}", 1);
        JNI.ad_loadAndShowInterstitial("{}", 2);
        JNI.ad_clearInterstitial();
        print("ad_* calls", "returned");
        print("ad_canClearInterstitial()", JNI.ad_canClearInterstitial());
        print("ad_isSpecifyPhone()", JNI.ad_isSpecifyPhone());

        // Gives the analytics client's thread time to post the records to the collector.
        Thread.sleep(3000);
    }
}
