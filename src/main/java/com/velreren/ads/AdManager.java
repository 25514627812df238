/*
 * Lazily created singleton that adds launch-source detection and an exit guard on top of AdBase.
 * init runs the base config load, then sets fromVivo when the launching intent's "fromPackage"
 * extra is exactly "com.vivo.game". Nothing in this code resets that flag. initSDK logs whether
 * the OPPO_SECURITY_KEY value is present and then repeats the authorize step that start performs.
 */
package com.velreren.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.velreren.util.SdkUtils;

public class AdManager extends AdBase {
    private static AdManager instance;

    private boolean exitShowing;

    /**
     * Created on the first call with no synchronization, so it relies on being called from one
     * thread.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    @Override
    public void init(Activity activity) {
        super.init(activity);

        if (!fromVivo) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                String fromPackage = intent.getStringExtra("fromPackage");
                if (!TextUtils.isEmpty(fromPackage)) {
                    if (fromPackage.equals("com.vivo.game")) {
                        fromVivo = true;
                    }
                }
            }
        }
    }

    public void initSDK(Application application) {
        Log.i("AdUtil", "initSDK" + application);

        String appSecret = SdkUtils.getConfigValue(application, "OPPO_SECURITY_KEY");
        Log.i("AdUtil", "appSecret " + (TextUtils.isEmpty(appSecret) ? "missing" : "present"));

        setReady(false);
        // Same effect as start: loadAd only runs if an earlier loadAd already set sdkReady.
        setAuthorized(true);

        if (isSdkReady()) {
            loadAd(adPosition);
        }
    }

    @Override
    public boolean showExit() {
        // exitShowing is cleared by the runnable posted below, so a call made before that runnable
        // runs returns true without logging again.
        if (exitShowing) {
            return true;
        }
        exitShowing = true;

        Log.i("AdUtil", "showExit" + activity);

        // Dereferences activity, so init must have run first.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exitShowing = false;
            }
        });

        return true;
    }
}
