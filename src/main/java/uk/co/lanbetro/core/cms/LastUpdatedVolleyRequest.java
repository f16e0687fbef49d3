/*
 * Volley request that sends a HEAD to a URL and delivers the server's last-modified time as a
 * Date. It adds a bearer token and, when the theme sets one, an API version header; the JSON body
 * is serialised once at construction. The date comes from the first header present among
 * X-Last-Modified, Last-Modified and Date, and falls back to the current time when none is present
 * or it will not parse.
 */
package uk.co.lanbetro.core.cms;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import uk.co.lanbetro.core.theme.Theme;

@SuppressWarnings("WeakerAccess")
public class LastUpdatedVolleyRequest extends Request<Date> {

    private final byte[] mJsonBody;
    private final Response.Listener<Date> mListener;
    private final String mAuthToken;

    public LastUpdatedVolleyRequest(String url, String authToken, JSONObject json,
                                    Response.Listener<Date> listener, Response.ErrorListener errorListener) {
        super(Method.HEAD, url, errorListener);
        // Caching is off so each check goes to the network instead of being answered by a stored
        // response.
        setShouldCache(false);

        mListener = listener;
        mAuthToken = authToken;

        // Serialised once with the default charset; getBody hands back this same array on every
        // call.
        mJsonBody = json.toString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mJsonBody;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("authorization", String.format("Bearer %s", mAuthToken));

        // Read from the theme on each getHeaders call, and the header is left out when the value
        // is null or empty.
        String version = Theme.getInstance().getString("modules.updater.api_version");

        if (version != null && !version.equals("")) {
            params.put("X-Api-Version", version);
        }

        return params;
    }

    @Override
    protected Response<Date> parseNetworkResponse(NetworkResponse response) {
        String dateHeader = response.headers.get("X-Last-Modified");
        
        // Header precedence: X-Last-Modified first, then Last-Modified, then Date.
        if (dateHeader == null) {
            dateHeader = response.headers.get("Last-Modified");

            if (dateHeader == null) {
                dateHeader = response.headers.get("Date");
            }
        }

        // Always a success response, since dateFromHeaderValue never returns null.
        return Response.success(dateFromHeaderValue(dateHeader),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Date response) {
        mListener.onResponse(response);
    }

    private Date dateFromHeaderValue(String header) {
        if (header == null) {
            // A missing header gives the current time rather than an error.
            return new Date();
        }

        // Pattern of the form day-name, day, month-name, year, time and zone; the US locale keeps
        // English day and month names parsing on devices set to other languages.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

        try {
            return sdf.parse(header);
        } catch (ParseException e) {
            return new Date();
        }
    }
}
