/*
 * Checks TyrantDbClient end to end over HTTP. A collector from stubs.AnalyticsCollector listens on
 * the port of the tyrantdb.serverUrl system property and puts every posted record into one queue
 * as path and decoded JSON. Tests drive the client directly or through AppActivity and the JNI
 * bridge, then wait for the matching record with next. All tests share the queue, so each one uses
 * its own account, which comes back as the index, to pick out its records.
 */
package com.d.tyrantdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velreren.util.JNI;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AnalyticsCollector;

/**
 * Records are read as they arrive at the collector that tyrantdb.serverUrl points at.
 */
@RunWith(RobolectricTestRunner.class)
public class TyrantDbClientTest {
    /**
     * Static so the collector lambda, set up once per class, and every test share it. Records that
     * one test leaves unread stay for the next test to skip.
     */
    private static final BlockingQueue<String[]> records = new LinkedBlockingQueue<>();
    private static HttpServer collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        int port = URI.create(System.getProperty("tyrantdb.serverUrl")).getPort();
        // An index such as "status-400" asks for that status; the rest get 200.
        collector = AnalyticsCollector.start(port, (path, json) -> {
            records.add(new String[] {path, json});
            // For example, an account "status-400" comes back as the index in
            // {"index":"status-400",...}, and the collector answers 400.
            Matcher status = Pattern.compile("\"index\":\"status-(\\d+)\"").matcher(json);
            return status.find() ? Integer.parseInt(status.group(1)) : 200;
        });
    }

    @AfterClass
    public static void stopCollector() {
        // stop(0) closes at once without waiting for open exchanges.
        collector.stop(0);
    }

    /**
     * The next record at path whose key holds value; records before it that don't match are
     * dropped.
     */
    private static JSONObject next(String path, String key, String value) throws Exception {
        // A single 10-second deadline covers every record skipped, so each poll waits only for the
        // time left. Once the deadline passes, poll returns null at once unless a record is
        // already queued, and the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            String[] record = records.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (record == null) {
                fail("no " + path + " record with " + key + " " + value);
            }
            JSONObject json = new JSONObject(record[1]);
            // optString gives "" for a missing key, so a record without the key never matches a
            // non-empty value.
            if (record[0].equals(path) && value.equals(json.optString(key))) {
                return json;
            }
        }
    }

    private static TyrantDbClient client(String account, String category, boolean debug) {
        TyrantDbClient client = new TyrantDbClient();
        // The channel is always "ch", which passes the non-empty channel check shown by
        // setAccountRefusesMissingPartsAndMarksDebug.
        client.setAccount(RuntimeEnvironment.getApplication(), account, category, "ch", debug);
        return client;
    }

    @Test
    public void eventCustomFromTheAppIsACustomRecord() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        JNI.event_custom("level_win", "{\"level\":3}");
        JSONObject record = next("/custom", "name", "level_win");
        // The index is the account, here the EVENT_APPID config value that AppActivity passes to
        // EventTracker.init.
        assertEquals("jump", record.getString("index"));
        // The identify made by autoIdentify in EventTracker.init is carried on custom events sent
        // through the bridge.
        assertFalse(record.getString("identify").isEmpty());
        assertEquals(3, record.getJSONObject("properties").getInt("level"));

        // Malformed JSON still sends the event, only without a properties field.
        JNI.event_custom("level_lose", "{oops");
        assertFalse(next("/custom", "name", "level_lose").has("properties"));
    }

    @Test
    public void setUserIdentifiesWithItsName() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        JNI.setUser("player-7");
        JSONObject record = next("/identify", "identify", "player-7");
        assertEquals("jump", record.getString("index"));
        assertEquals("player-7", record.getJSONObject("properties").getString("userName"));
        // The properties hold userName alone, so the bridge's setUser sends no other user fields.
        assertEquals(1, record.getJSONObject("properties").length());
    }

    @Test
    public void setAccountRefusesMissingPartsAndMarksDebug() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TyrantDbClient unset = new TyrantDbClient();
        // Each call here lacks the app id, the channel or the context, so no account is set.
        // identify and track then do nothing and keep no identify.
        unset.setAccount(context, "", null, "ch", false);
        unset.setAccount(context, "acc-unset", null, "", false);
        unset.setAccount(null, "acc-unset", null, "ch", false);
        unset.identify("u-unset", new JSONObject().put("k", 1));
        unset.track("evt", null);
        assertNull(unset.getIdentify());
        assertFalse(unset.hasIdentify());

        client("acc-dbg", null, true).identify("d1", null);
        // In debug mode the index is the account with "-debug" appended.
        assertEquals("d1", next("/identify", "index", "acc-dbg-debug").getString("identify"));
    }

    @Test
    public void identifySendsOnlyNewIdsOrProperties() throws Exception {
        TyrantDbClient client = client("acc-id", null, false);
        client.identify("u1", null);
        assertEquals("u1", next("/identify", "index", "acc-id").getString("identify"));
        assertTrue(client.hasIdentify());

        // A repeated id sends nothing. If it did, next would return that record, which has no
        // properties, and getJSONObject would throw. So this record comes from reportProperties
        // and carries the saved id.
        client.identify("u1", null);
        client.reportProperties(new JSONObject().put("level", 5));
        JSONObject record = next("/identify", "index", "acc-id");
        assertEquals("u1", record.getString("identify"));
        assertEquals(5, record.getJSONObject("properties").getInt("level"));
    }

    @Test
    public void autoIdentifyFindsSavedIdWithoutPreferences() throws Exception {
        TyrantDbClient first = client("acc-auto", null, false);
        first.autoIdentify(null);
        String id = first.getIdentify();
        // Clearing the default preferences means the second client must find the saved id
        // somewhere other than those preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();

        TyrantDbClient second = client("acc-auto", null, false);
        // hasIdentify is already true before autoIdentify, so the saved id is picked up during
        // setAccount.
        assertTrue(second.hasIdentify());
        second.autoIdentify(null);
        assertEquals(id, second.getIdentify());
        assertEquals(id, next("/identify", "index", "acc-auto").getString("identify"));
    }

    @Test
    public void clientErrorsAndOtherSuccessesAreNotResent() throws Exception {
        // Each account doubles as the index, so the collector answers 400 and then 204. In both
        // cases the client goes on to post the later event.
        for (String account : new String[] {"status-400", "status-204"}) {
            TyrantDbClient client = client(account, null, false);
            client.identify("r1", null);
            client.track("after", null);
            assertEquals("r1", next("/identify", "index", account).getString("identify"));
            assertEquals("after", next("/event", "index", account).getString("name"));
        }
    }

    @Test
    public void trackCarriesModuleAndTrackCustomDoesNot() throws Exception {
        TyrantDbClient client = client("acc-track", "shop", false);
        client.identify("t1", null);
        client.track("buy", new JSONObject().put("gold", 10));
        JSONObject event = next("/event", "index", "acc-track");
        assertEquals("buy", event.getString("name"));
        // Only track adds a module, taken from the category given to setAccount. trackCustom
        // leaves it out.
        assertEquals("shop", event.getString("module"));
        assertEquals(10, event.getJSONObject("properties").getInt("gold"));

        client.trackCustom("tap", null);
        JSONObject custom = next("/custom", "index", "acc-track");
        assertEquals("tap", custom.getString("name"));
        assertFalse(custom.has("module"));
    }
}
