/*
 * Sends analytics records as URL-encoded JSON POSTs on a background thread. setAccount must run
 * first: it fixes the index name, optional module, storage key, preference and SdStorage stores
 * and a single-thread executor, and every other public method except getIdentify returns early
 * while account is null. identify and autoIdentify fix the current identity, persisting it under
 * the storage key so later sessions reuse it. track, trackCustom and reportProperties then build
 * payloads that carry it. Each payload goes through sendRequest, whose task retries until
 * accepted, refused or interrupted.
 */
package com.d.tyrantdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.analytics.storage.SdStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TyrantDbClient
{

    /**
     * Both base URLs are read once from system properties when the class loads, falling back to
     * the given defaults; a request path is appended to them without a separator.
     */
    private static String serverUrl = System.getProperty( "tyrantdb.serverUrl", "https://e.tapdb.net/" );
    private static String customServerUrl = System.getProperty( "tyrantdb.customServerUrl", "https://ce.tapdb.net/" );
    private String storageName = "__tyrantdb_sdstorage__";
    private SharedPreferences sharedPreferences;
    private SdStorage cacheStore;

    private String account = null;
    private String storageKey = null;
    private boolean debugMode;
    private ThreadPoolExecutor executor;
    private String category;
    private String identify;
    /**
     * Scratch space for draining response bodies; its contents are never used afterwards.
     */
    private byte[] buffer = new byte[255];

    /**
     * Builds the key under which the identity is persisted, e.g. game "g", channel "c", debug true
     * gives "__tyrantdb__g__c__1__". Returns null when game or channel is null or empty.
     */
    private String buildStorageKey( String inGame, String inChannel,
            boolean inIsDebug )
    {
        if ( inGame == null || inGame.length() == 0 || inChannel == null
                || inChannel.length() == 0 )
            return null;

        StringBuilder sb = new StringBuilder();
        sb.append( "__tyrantdb__" ).append( inGame ).append( "__" )
                .append( inChannel ).append( "__" )
                .append( inIsDebug ? "1" : "0" ).append( "__" );
        return sb.toString();
    }

    private void log( String text )
    {
        Log.d( "Tyrantdb", text );
    }

    /**
     * Encodes the payload once, then queues a task on the current executor, so callers must have
     * run setAccount to create it. If encoding fails, the exception is printed and nothing is
     * queued.
     */
    private void sendRequest( JSONObject jo, final String url, final String path )
    {
        try
        {
            // The JSON is form-encoded and each '+' turned into %20, so a space in the payload
            // reaches the server as %20.
            final byte[] body = URLEncoder.encode( jo.toString(), "UTF-8" )
                    .replaceAll( "\\+", "%20" ).getBytes( "UTF-8" );
            final String requestUrl = url + path;
            // 超过500个待发送，则切断旧有任务，重新构造线程池
            if ( executor.getQueue().size() >= 500 ) {
                // shutdownNow discards every queued task and interrupts the running one, so those
                // pending records are lost; the fresh executor again has one thread and an
                // unbounded queue.
                executor.shutdownNow();
                executor = new ThreadPoolExecutor( 1, 1, 0L,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>() );
            }

            executor.execute( new Runnable()
            {
                @Override
                public void run()
                {
                    // The same body is re-posted every 2 seconds until a 2xx response or a lasting
                    // client error arrives, or the thread is interrupted, e.g. by shutdownNow.
                    while ( !Thread.interrupted() )
                    {
                        HttpURLConnection conn = null;
                        OutputStream out = null;
                        InputStream is = null;
                        try
                        {
                            conn = (HttpURLConnection) new URL( requestUrl ).openConnection();
                            // Only a 5 second read timeout is set; the connect timeout stays at
                            // the connection's default.
                            conn.setReadTimeout( 1000 * 5 );
                            conn.setDoOutput( true );
                            conn.setUseCaches( false );
                            conn.setRequestMethod( "POST" );
                            // Fixed-length streaming sends the body with a Content-Length header
                            // instead of buffering it.
                            conn.setFixedLengthStreamingMode( body.length );
                            out = conn.getOutputStream();
                            out.write( body );
                            out.flush();

                            int code = conn.getResponseCode();
                            // A 4xx other than 408 or 429 would be refused again, so it is dropped.
                            if ( code >= 400 && code < 500 && code != 408 && code != 429 )
                            {
                                log( "Tyrantdb request refused, dropped. Code: " + code );
                                return;
                            }
                            is = conn.getInputStream();
                            // The body is read to its end and discarded; only the status code
                            // decides what happens next.
                            while ( is.read( buffer ) != -1 ) {}
                            // Other statuses of 400 or above make getInputStream throw, so they
                            // retry through the IOException branch instead of here.
                            if ( code / 100 == 2 )
                            {
                                return;
                            }
                            else
                            {
                                try
                                {
                                    // A status below 400 outside 2xx, such as an unfollowed 3xx,
                                    // is retried after two seconds.
                                    Thread.sleep( 1000 * 2 );
                                }
                                catch ( InterruptedException e )
                                {
                                    // stop retrying once interrupted
                                    return;
                                }
                            }
                        }
                        catch ( IOException e )
                        {
                            // Connection failures land here as well as the error statuses, and all
                            // of them retry after the same two-second pause.
                            log( "Send tyrantdb http request error. Message: "
                                    + e.getMessage() );
                            try
                            {
                                Thread.sleep( 1000 * 2 );
                            }
                            catch ( InterruptedException ee )
                            {
                                return;
                            }
                        }
                        catch ( Exception e )
                        {
                            // Any other runtime failure also retries, so a task only ends on
                            // success, a refused 4xx or an interrupt.
                            log( "Unknown error. Message: "
                                    + e.getMessage() );
                            try
                            {
                                Thread.sleep( 1000 * 2 );
                            }
                            catch ( InterruptedException ee )
                            {
                                return;
                            }
                        }
                        finally
                        {
                            // Streams and the connection are released on every attempt, including
                            // the early returns.
                            if ( out != null )
                            {
                                try
                                {
                                    out.close();
                                }
                                catch ( IOException e )
                                {
                                    e.printStackTrace();
                                }
                            }
                            if ( is != null )
                            {
                                try
                                {
                                    is.close();
                                }
                                catch ( IOException e )
                                {
                                    e.printStackTrace();
                                }
                            }
                            if ( conn != null )
                                conn.disconnect();
                        }
                    }
                }
            } );

        }
        catch ( UnsupportedEncodingException e )
        {
            e.printStackTrace();
        }
    }

    private String generateUuid()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Configures the client; it does nothing if the account or channel name is empty or the
     * context is null, leaving any earlier setup in force. It can be called again: the identify
     * field is kept, so autoIdentify will not replace an identity from an earlier account.
     */
    public void setAccount( Context context, String accountName,
            String inCategory, String inChannelName, boolean inIsDebug )
    {
        if ( accountName == null || accountName.length() == 0 )
        {
            log( "Account is empty, need a nonempty string." );
            return;
        }

        if ( inChannelName == null || inChannelName.length() == 0 )
        {
            log( "Catogery is empty, need a nonempty string." );
            return;
        }

        if ( context == null )
        {
            log( "Context is null, Tyrantdb will not work." );
            return;
        }

        debugMode = inIsDebug;
        if ( debugMode )
        {
            // The debug suffix changes only the index sent with each payload; the storage key uses
            // the raw account name and the debug flag.
            account = accountName + "-debug";
        }
        else
        {
            account = accountName;
        }
        // An empty category leaves any category from an earlier call in place.
        if ( inCategory != null && inCategory.length() != 0 )
        {
            category = inCategory;
        }

        context = context.getApplicationContext();
        cacheStore = new SdStorage(
                storageName, context );

        storageKey = buildStorageKey( accountName, inChannelName, inIsDebug );

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );

        // The previous executor still sends what it holds, then its thread ends.
        if ( executor != null )
            executor.shutdown();
        // A single thread means queued requests are posted one at a time in the order they were
        // queued.
        executor = new ThreadPoolExecutor( 1, 1, 0L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>() );

        // Without preferences the identity is persisted only in SdStorage.
        if ( sharedPreferences == null )
            log( "sharedPreferences is not avaliable, some infomation will be lost." );
    }


    public void identify( String identify, JSONObject properties )
    {
        identify( identify, properties, null, null );
    }

    /**
     * Sets or reuses the identity and posts it with the given properties. An empty identify reuses
     * the current one, so an identity must already be set; a non-empty identify equal to the
     * current one with no properties sends nothing.
     */
    public void identify( String identify, JSONObject properties, String ip,
            String timestamp )
    {
        if ( account == null )
        {
            log( "Haven't set account yet, please call setAccount first." );
            return;
        }

        if ( ( identify == null || identify.length() == 0 )
                && ( properties == null || properties.length() == 0 ) )
        {
            log( "Identify and properties are both empty, will do nothing." );
            return;
        }

        if ( identify == null || identify.length() == 0 )
        {
            if ( this.identify == null )
            {
                log( "Haven't set identify yet, please specify an identify first." );
                return;
            }
        }

        if ( identify != null && identify.length() != 0 )
        {
            if ( identify.equals( this.identify ) )
            {
                if ( properties == null || properties.length() == 0 )
                {
                    return;
                }
            }
            else
            {
                // A new identity is written to both stores before sending; commit writes the
                // preferences synchronously, so the value is stored before the request is queued.
                this.identify = identify;

                if ( sharedPreferences != null )
                    sharedPreferences.edit().putString( storageKey, this.identify ).commit();
                cacheStore.put( storageKey, this.identify );
            }
        }

        // Payload fields: identify, index and optionally properties, ip, timestamp and module; a
        // JSONException is only printed and the partly built object is still sent.
        JSONObject jo = new JSONObject();
        try
        {
            jo.put( "identify", this.identify );
            jo.put( "index", account );
            if ( properties != null && properties.length() != 0 )
                jo.put( "properties", properties );
            if ( ip != null && ip.length() != 0 )
                jo.put( "ip", ip );
            if ( timestamp != null && timestamp.length() != 0 )
                jo.put( "timestamp", timestamp );
            if ( category != null )
                jo.put( "module", category );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        sendRequest( jo, serverUrl, "identify" );
    }

    public void autoIdentify( JSONObject properties )
    {
        autoIdentify( properties, null, null );
    }

    /**
     * Restores the identity only when none is set in memory: preferences first, then SdStorage,
     * then a random UUID, which identify then persists. An empty string from preferences passes
     * the first check but is replaced by a random UUID.
     */
    public void autoIdentify( JSONObject properties, String ip,
            String timestamp )
    {
        if ( account == null )
        {
            log( "Haven't set account yet, please call setAccount first." );
            return;
        }
        if ( identify != null )
        {
            log( "Already exists identify, will do nothing." );
            return;
        }
        String id = null;

        if ( sharedPreferences != null )
        {
            try
            {
                id = sharedPreferences.getString( storageKey, null );
            }
            catch ( ClassCastException e )
            {
                // A value of another type under the key throws ClassCastException; it is
                // overwritten with null, and id stays null so SdStorage is tried next.
                log( "sharedPreferences data error, reset it." );
                sharedPreferences.edit().putString( storageKey, null ).commit();
            }
        }

        if ( id == null )
            id = cacheStore.get( storageKey );
        if ( id == null || id.length() == 0 )
            id = generateUuid();
        identify( id, properties, ip, timestamp );
    }

    /**
     * Reports whether an identity is persisted, not whether one is set in memory; preferences are
     * checked first and SdStorage only when they hold nothing, so an empty stored string counts as
     * present.
     */
    public boolean hasIdentify()
    {
        if ( account == null )
        {
            log( "Haven't set account yet, please call setAccount first." );
            return false;
        }
        String id = null;

        if ( sharedPreferences != null )
        {
            try
            {
                id = sharedPreferences.getString( storageKey, null );
            }
            catch ( ClassCastException e )
            {
                log( "sharedPreferences data error, reset it." );
                sharedPreferences.edit().putString( storageKey, null ).commit();
            }
        }

        // Equivalent to: a preference value exists, or SdStorage holds a non-null value for the
        // key.
        return id == null ? ( cacheStore.get( storageKey ) != null ) : ( id != null );
    }

    public String getIdentify()
    {
        return identify;
    }

    public void track( String event, JSONObject properties )
    {
        track( event, properties, null, null );
    }

    /**
     * Posts a named event for the current identity to the event path; identify or autoIdentify
     * must have set one, and the payload has the same optional fields as identify plus name.
     */
    public void track( String eventName, JSONObject properties, String ip,
            String timestamp )
    {
        if ( account == null )
        {
            log( "Haven't set account yet, please call setAccount first." );
            return;
        }
        if ( identify == null )
        {
            log( "Haven't set identify yet, please call autoIdentify or identify first." );
            return;
        }
        if ( eventName == null || eventName.length() == 0 )
        {
            log( "Name is empty, will do nothing." );
            return;
        }

        JSONObject jo = new JSONObject();
        try
        {
            jo.put( "identify", identify );
            jo.put( "index", account );
            jo.put( "name", eventName );
            if ( properties != null && properties.length() != 0 )
                jo.put( "properties", properties );
            if ( ip != null && ip.length() != 0 )
                jo.put( "ip", ip );
            if ( timestamp != null && timestamp.length() != 0 )
                jo.put( "timestamp", timestamp );
            if ( category != null )
                jo.put( "module", category);
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        sendRequest( jo, serverUrl, "event" );
    }

    /**
     * Sends properties for the current identity; with empty properties identify logs and sends
     * nothing.
     */
    public void reportProperties( JSONObject properties )
    {
        identify( null, properties, null, null );
    }

    public void trackCustom( String event, JSONObject properties )
    {
        trackCustom( event, properties, null, null );
    }

    /**
     * Same checks as track, but posts to the custom base URL under the custom path and never adds
     * the module field.
     */
    public void trackCustom( String eventName, JSONObject properties,
            String ip, String timestamp )
    {
        if ( account == null )
        {
            log( "Haven't set account yet, please call setAccount first." );
            return;
        }
        if ( identify == null )
        {
            log( "Haven't set identify yet, please call autoIdentify or identify first." );
            return;
        }
        if ( eventName == null || eventName.length() == 0 )
        {
            log( "Name is empty, will do nothing." );
            return;
        }

        JSONObject jo = new JSONObject();
        try
        {
            jo.put( "identify", identify );
            jo.put( "index", account );
            jo.put( "name", eventName );
            if ( properties != null && properties.length() != 0 )
                jo.put( "properties", properties );
            if ( ip != null && ip.length() != 0 )
                jo.put( "ip", ip );
            if ( timestamp != null && timestamp.length() != 0 )
                jo.put( "timestamp", timestamp );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        sendRequest( jo, customServerUrl, "custom" );
    }
}
