/*
 * Static ad entry points that JNI forwards to. Each method here either has an empty body or posts
 * an empty runnable to the stored activity's UI thread. canClearInterstitial returns a constant
 * true. setActivity must be called before any method that posts, because those methods dereference
 * the static activity.
 */
package com.velreren.util;

import android.app.Activity;
import android.util.Log;

public class AdStub {
    /**
     * Shared by every method in this class and set only through setActivity.
     */
    private static Activity activity;

    public static void setActivity(Activity activity) {
        AdStub.activity = activity;
    }

    public static void setNativeVisible(int adId, boolean visible) {
        // Throws a NullPointerException if setActivity was never called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public static void loadNative(String data, int adSceneId) {

    }

    public static void loadAndShowBanner(String data, int adSceneId, float x, float y, float width, float height) {

    }

    public static void loadAndShowNative(String data, int posId, float x, float y, float width, float height, int count, boolean isShowChangeBtn) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

            }
        });
    }

    public static boolean canClearInterstitial() {
        return true;
    }

    public static void clearInterstitial() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    public static void clearNative(String data, int posId) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

            }

        });
    }

    public static void loadAndShowInterstitial(String data, int posId) {
        // The message is empty, so the tag carries all the logged text.
        Log.i("AdUtil=======vivo广告=======:插屏", "");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
