/*
 * Volley calls getHeaders when it sends the request, so the theme's API version is read at that
 * moment, not when the request is built. The token given at construction is reused for every send.
 */
package uk.co.lanbetro.core.cms;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import uk.co.lanbetro.core.theme.Theme;

/**
 * JSON request that sends the bearer token and, when the theme sets one, the API version.
 */
public class AuthorizedJsonObjectRequest extends JsonObjectRequest {
    private final String mAuthToken;

    public AuthorizedJsonObjectRequest(String authToken, int method, String url, JSONObject jsonRequest,
                                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        mAuthToken = authToken;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is built on each call and holds only these headers; for example, token abc
        // gives "Bearer abc".
        Map<String, String> params = new HashMap<>();
        params.put("authorization", String.format("Bearer %s", mAuthToken));

        String version = Theme.getInstance().getString("modules.updater.api_version");

        // A null or empty theme value leaves the version header out entirely, rather than sending
        // it empty.
        if (version != null && !version.equals("")) {
            params.put("X-Api-Version", version);
        }

        return params;
    }
}
