/*
 * Runs the static JNI bridge against an AppActivity that Robolectric starts fresh before each
 * test, so the bridge always holds a live activity. Device answers are steered through Robolectric
 * shadows of the telephony and connectivity services. Other answers are checked against the test
 * build's manifest, its config and the Build values. The last tests build their own activities and
 * their own AdManager to check how the ad side reads the launch intent and authorizes before
 * showing.
 */
package com.velreren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.velreren.ads.AdManager;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class JNITest {
    private AppActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void operatorFollowsSimCode() {
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperator("46001");
        // The operator comes from the SIM operator code: "46001" gives 2, and another code, such
        // as "31026", gives 0.
        assertEquals(2, JNI.device_getOperator());
        shadowOf(telephony).setSimOperator("31026");
        assertEquals(0, JNI.device_getOperator());
    }

    @Test
    public void versionAndChannelComeFromManifestAndConfig() {
        assertEquals(1, JNI.device_getVersionCode());
        assertEquals("1.0", JNI.device_getVersionName());
        // The version values come from the test manifest, and the channel id comes from the
        // config.
        assertEquals(1001, JNI.device_getChannelId());
    }

    @Test
    public void udidIsStableAndSavedInStoragePath() throws Exception {
        String udid = JNI.device_getUDID();
        // The second call gives the same UDID, and the INSTALLATION file holds exactly those
        // bytes, so later calls read back the id written the first time.
        assertEquals(udid, JNI.device_getUDID());
        File installation = new File(SdkUtils.getStoragePath(activity), "INSTALLATION");
        // This is the same SdkUtils storage path in which SdStorage keeps its files.
        assertTrue(installation.getPath().endsWith(".data_secure/jump/INSTALLATION"));
        assertEquals(udid, new String(Files.readAllBytes(installation.toPath())));
    }

    @Test
    public void deviceNameAndInfo() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals(Build.MODEL, JNI.device_getDeviceName());
        // Device info joins the model, the OS release and the screen width*height with "|", for
        // example "X|11|480*800".
        assertEquals(Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + dm.widthPixels + "*" + dm.heightPixels,
                JNI.device_getDeviceInfo());
    }

    @Test
    public void apnTypeFollowsActiveNetwork() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi maps to NETWORK_WIFI, mobile with the LTE subtype maps to NETWORK_4G, and no
        // active network maps to NETWORK_NOTHING.
        assertEquals(JNI.NETWORK_WIFI, JNI.device_getApnType());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals(JNI.NETWORK_4G, JNI.device_getApnType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(JNI.NETWORK_NOTHING, JNI.device_getApnType());
    }

    @Test
    public void exitAndAdCallsRunOnTheStartedActivity() {
        // Apart from the two booleans, these calls are only required to return without throwing
        // while the activity from launch is held.
        assertTrue(JNI.device_showExit());
        JNI.ad_setNativeVisible(1, true);
        JNI.ad_loadAndShowNative("{}", 1, 0, 0, 100, 50, 1, false);
        JNI.ad_clearNative("{}", 1);
        JNI.ad_loadAndShowInterstitial("{}", 2);
        JNI.ad_clearInterstitial();
        assertTrue(JNI.ad_canClearInterstitial());
    }

    @Test
    public void adManagerTakesVivoOnlyFromItsPackage() {
        Intent other = new Intent().putExtra("fromPackage", "com.example.store");
        // Each built activity runs init again on the shared AdManager singleton, so fromVivo
        // follows the fromPackage extra of the latest intent.
        Robolectric.buildActivity(AppActivity.class, other).setup();
        assertFalse(AdManager.getInstance().fromVivo);
        Intent vivo = new Intent().putExtra("fromPackage", "com.vivo.game");
        Robolectric.buildActivity(AppActivity.class, vivo).setup();
        assertTrue(AdManager.getInstance().fromVivo);
    }

    @Test
    public void firstLoadAdAuthorizesThenShows() {
        // A new AdManager, rather than the singleton, keeps state from earlier tests out. One
        // loadAd call both authorizes and shows, recording position 2.
        AdManager manager = new AdManager();
        manager.init(activity);
        manager.loadAd(2);
        assertTrue(manager.authorized);
        assertTrue(manager.shown);
        assertEquals(2, manager.adPosition);
    }
}
