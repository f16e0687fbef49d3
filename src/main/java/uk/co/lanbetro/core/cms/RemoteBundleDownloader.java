/*
 * Wraps a private Volley request queue to talk to a content server: authorize posts the instance
 * and key and stores the returned token, then download and checkForWhenLastUpdated send that token
 * along with a JSON body, while simpleDownload fetches a URL with a plain GET. Every result,
 * success or failure, is reported through one of three listener interfaces. Failures are turned
 * into user-facing text by volleyErrorToString, and the raw VolleyError is passed alongside.
 * Language bundles are fetched by resolving a code against the localisation base URL. Codes given
 * to downloadLanguageWithISO6391Code are first mapped through a table that
 * loadISOLanguageConversion must already have read from the languages.json asset.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.utils.AssetReader;

public class RemoteBundleDownloader
{
    /**
     * success is true only when a token was parsed from the reply. errorMessage and debugError are
     * set only on failure, and debugError is null for failures found locally, while building the
     * request or parsing the reply.
     */
    public interface AuthorizeListener
    {
        void authorizeCompleted(boolean success, String errorMessage, VolleyError debugError);
    }

    /**
     * lastUpdated is null whenever errorMessage is set.
     */
    public interface DataLastUpdatedListener
    {
        void dataLastUpdated(Date lastUpdated, String errorMessage, VolleyError debugError);
    }

    /**
     * Shared by every download method. A null json with a null errorMessage means the language
     * lookup or URL building gave up without sending a request.
     */
    public interface DownloadListener
    {
        void dataDownloaded(JSONObject json, String errorMessage, VolleyError debugError);
    }

    /**
     * Built with NoCache, so every call goes to the network. It is started in the constructor, so
     * requests can be added at once, and Volley delivers the listener callbacks on the main
     * thread.
     */
    private final RequestQueue mRequestQueue;
    private final String mAuthUrl;
    private final String mDownloadUrl;
    private final String mAppInstance;
    private final String mAppKey;
    private final String mLocalisationBaseUrl;
    /**
     * Set only by a successful authorize reply, and read when download or checkForWhenLastUpdated
     * builds its request. Calls made before authorize reports success therefore carry null, or any
     * earlier token.
     */
    private String mAuthToken;
    /**
     * Null until loadISOLanguageConversion parses its asset. It is replaced whole and never edited
     * in place.
     */
    private Map<String, String> mLanguageMap;

    public RemoteBundleDownloader(String appInstance, String appKey, String authUrl, String downloadUrl, String localisationBaseUrl)
    {
        mAppInstance = appInstance;
        mAppKey = appKey;
        mAuthUrl = authUrl;
        mDownloadUrl = downloadUrl;
        mLocalisationBaseUrl = localisationBaseUrl;
        // BasicNetwork over HurlStack gives HttpURLConnection transport, and NoCache means there
        // is no disk cache.
        mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    /**
     * POSTs {"instance", "key"} to mAuthUrl and expects a reply shaped like {"data": {"token":
     * ...}}.
     */
    public void authorize(final AuthorizeListener listener)
    {
        JSONObject authParams = new JSONObject();
        try
        {
            authParams.put("instance", mAppInstance);
            authParams.put("key", mAppKey);
        }
        catch (JSONException e)
        {
            // Reported synchronously, before any network call is made.
            listener.authorizeCompleted(false, "Could not create JSON request object", null);
            e.printStackTrace();
            return;
        }

        JsonObjectRequest authRequest = new JsonObjectRequest
                (
                        Request.Method.POST,
                        mAuthUrl,
                        authParams,

                        // Response is good
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                if (response == null)
                                {
                                    listener.authorizeCompleted(false, "No response for auth request", null);
                                }
                                else
                                {
                                    try
                                    {
                                        // A reply that lacks "data" or "token" throws
                                        // JSONException and is reported as a failure, leaving
                                        // mAuthToken unchanged.
                                        JSONObject data = response.getJSONObject("data");
                                        String token = data.getString("token");
                                        // The token is stored before the listener runs, so the
                                        // listener can start downloads straight away.
                                        mAuthToken = token;
                                        listener.authorizeCompleted(true, null, null);
                                    }
                                    catch (JSONException e)
                                    {
                                        listener.authorizeCompleted(false, "Unexpected response - could not get token", null);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        },

                        // Error
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                listener.authorizeCompleted(false, volleyErrorToString(error), error);
                            }
                        }
                );
        mRequestQueue.add(authRequest);
    }

    /**
     * The body carries only the "user" value from getUserGuid. Turning the reply into a Date, and
     * using the token, is left to LastUpdatedVolleyRequest.
     */
    public void checkForWhenLastUpdated(String url, final DataLastUpdatedListener listener)
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("user", getUserGuid());
        }
        catch (JSONException e)
        {
            listener.dataLastUpdated(null, "Could not construct JSON object", null);
            e.printStackTrace();
            return;
        }


        LastUpdatedVolleyRequest checkRequest = new LastUpdatedVolleyRequest
                (
                        url,
                        mAuthToken,
                        params,
                        new Response.Listener<Date>()
                        {
                            @Override
                            public void onResponse(Date lastUpdated)
                            {
                                listener.dataLastUpdated(lastUpdated, null, null);
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                listener.dataLastUpdated(null, volleyErrorToString(error), error);
                            }
                        }
                );
        mRequestQueue.add(checkRequest);
    }

    /**
     * NoConnectionError and TimeoutError each get their own message. Every other failure,
     * including error responses from the server, gets the generic text.
     */
    private String volleyErrorToString(VolleyError error)
    {
        String errorMessage;
        if (error instanceof NoConnectionError)
        {
            errorMessage = "You appear to have no Internet connection. Without a connection you can't download resources for offline or first use. Please connect to mobile data or Wi-Fi and try again.";
        }
        else if (error instanceof TimeoutError)
        {
            errorMessage = "Your Internet connection appears to be very slow. Please try again when you have a better connection.";
        }
        else
        {
            errorMessage = "There was a problem communicating with the server.";
        }
        return errorMessage;
    }

    /**
     * Checks the same URL that downloadData fetches.
     */
    public void checkForWhenDataLastUpdated(final DataLastUpdatedListener listener)
    {
        checkForWhenLastUpdated(mDownloadUrl, listener);
    }

    /**
     * POSTs the user body together with the current token, and passes the reply JSON to the
     * listener unchanged.
     */
    public void download(String url, final DownloadListener listener)
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("user", getUserGuid());
        }
        catch (JSONException e)
        {
            listener.dataDownloaded(null, "Could not construct JSON object", null);
            e.printStackTrace();
            return;
        }

        AuthorizedJsonObjectRequest downloadRequest = new AuthorizedJsonObjectRequest
                (
                        mAuthToken,
                        Request.Method.POST,
                        url,
                        params,

                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                listener.dataDownloaded(response, null, null);
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                listener.dataDownloaded(null, volleyErrorToString(error), error);
                            }
                        }
                );
        mRequestQueue.add(downloadRequest);
    }

    /**
     * A GET with no body and no token, for URLs that need no authorisation.
     */
    public void simpleDownload(String url, final DownloadListener listener)
    {
        JsonObjectRequest simpleRequest = new JsonObjectRequest
                (
                        Request.Method.GET,
                        url,
                        null,

                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                listener.dataDownloaded(response, null, null);
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                listener.dataDownloaded(null, volleyErrorToString(error), error);
                            }
                        }
                );
        mRequestQueue.add(simpleRequest);
    }

    public void downloadData(final DownloadListener listener)
    {
        download(mDownloadUrl, listener);
    }

    public void simpleDownloadData(final DownloadListener listener)
    {
        simpleDownload(mDownloadUrl, listener);
    }

    /**
     * If the map was never loaded, or the code is not one of its keys, the listener is called at
     * once with all nulls and no request is sent. Otherwise the mapped value is downloaded.
     */
    public void downloadLanguageWithISO6391Code(String iso6391Language, DownloadListener listener)
    {
        if (mLanguageMap == null)
        {
            listener.dataDownloaded(null, null, null);
        }
        else
        {
            String iso6392Language = mLanguageMap.get(iso6391Language);
            if (iso6392Language == null)
            {
                listener.dataDownloaded(null, null, null);
            }
            else
            {
                downloadLanguageWithISO6392Code(iso6392Language, listener);
            }
        }
    }

    /**
     * Resolved by java.net.URL relative rules: a base ending ".../loc/" with "eng" gives
     * ".../loc/eng", but a base ending ".../loc" gives ".../eng". The base therefore needs a
     * trailing slash for the code to be appended. A malformed base is reported as all nulls.
     */
    public void downloadLanguageWithISO6392Code(String language, DownloadListener listener)
    {
        try
        {
            URL url = new URL(new URL(mLocalisationBaseUrl), language);
            download(url.toString(), listener);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            listener.dataDownloaded(null, null, null);
        }
    }

    /**
     * Reads languages.json as a flat JSON object and copies each key/value pair as strings. The
     * map is assigned only after every pair is read, so a parse error leaves the previous map, or
     * null, in place.
     */
    public void loadISOLanguageConversion(Context context)
    {
        String json = AssetReader.readFileAsString(context, "languages.json");
        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject(json);
            Map<String, String> map = new HashMap<>();
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext())
            {
                String key = iter.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
            mLanguageMap = map;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null here, so the "user" value that download and checkForWhenLastUpdated put into
     * their bodies is null.
     */
    private String getUserGuid()
    {
        return null;
    }
}
