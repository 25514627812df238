/*
 * In onCreate, hands the activity to the JNI bridge and the ad classes, starts the ad SDK and
 * starts analytics from two config values. onDestroy unhooks the bridge before the superclass
 * teardown.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import com.tracking.event.EventTracker;
import com.velreren.ads.AdManager;
import com.velreren.util.AdStub;
import com.velreren.util.JNI;
import com.velreren.util.SdkUtils;

/**
 * The launcher activity. It hands itself to the JNI bridge and the ad classes, and starts the
 * analytics client. The game engine that draws into it is not part of this project.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JNI.init(this);
        AdStub.setActivity(this);
        AdManager.getInstance().init(this);
        AdManager.getInstance().initSDK(getApplication());
        // EventTracker.init builds a fresh client on every onCreate, so a recreated activity
        // replaces the earlier client and runs autoIdentify again.
        EventTracker.init(this, SdkUtils.getConfigValue(this, "EVENT_APPID"),
                SdkUtils.getConfigValue(this, "JIAMI_CHANEL"));
    }

    @Override
    protected void onDestroy() {
        JNI.onDestroy(this);
        super.onDestroy();
    }
}
