/*
 * Holds one TyrantDbClient in a static field and forwards custom events and user details to it.
 * init builds and configures the client, and onEvent and setUserInfo use that field. Before init
 * they throw NullPointerException, and each later init replaces the client.
 */
package com.tracking.event;

import android.content.Context;

import com.d.tyrantdb.TyrantDbClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static front for TyrantDbClient, the project's analytics client. init() must run first.
 */
public class EventTracker {
    private static TyrantDbClient client;

    /**
     * Starts a new client for the account and channel and gives it an identify at once, so
     * events sent from launch carry one.
     */
    public static void init(Context context, String appId, String channel) {
        client = new TyrantDbClient();
        // The null and false arguments sit where the tests pass the category and the debug flag,
        // so events carry no module and no debug index.
        client.setAccount(context, appId, null, channel, false);
        client.autoIdentify(null);
    }

    public static void onEvent(String name, JSONObject properties) {
        client.trackCustom(name, properties);
    }

    /**
     * Only the given values are sent: non-null strings and an age above 0.
     */
    public static void setUserInfo(String userId, String userType, String userSex, int userAge, String userName) {
        JSONObject properties = new JSONObject();
        try {
            properties.putOpt("userType", userType);
            properties.putOpt("userSex", userSex);
            if (userAge > 0) {
                properties.put("userAge", userAge);
            }
            properties.putOpt("userName", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // userId goes through even when null, and properties may be empty. For example,
        // setUserInfo("u", null, null, 0, null) sends identify "u" with {}.
        client.identify(userId, properties);
    }
}
