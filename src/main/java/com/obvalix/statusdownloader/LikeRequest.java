/*
 * Volley POST that sends the form fields type insertUserLikes, the stored user id and a quote id.
 * QuoteDetails sends it when the shown quote is already liked, and its success handler there sets
 * the like state to "0".
 */
package com.obvalix.statusdownloader;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;

import static com.obvalix.statusdownloader.MyUtility.getPrefs;

class LikeRequest extends StringRequest {
    final QuoteDetails quoteDetails;
    final String quoteId;

    LikeRequest(QuoteDetails quoteDetails, int requestMethod, String url, Response.Listener responseListener, Response.ErrorListener errorListener, String quoteId) {
        super(requestMethod, url, responseListener, errorListener);

        this.quoteDetails = quoteDetails;
        this.quoteId = quoteId;
    }

    @Override
    public Map getHeaders() {
        Map params = new HashMap();
        params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        return params;
    }

    @Override
    protected Map getParams() {
        Map params = new HashMap();
        params.put("type", "insertUserLikes");
        // The prefs come from the owning activity; with no stored sp_user_id the field is sent
        // empty.
        params.put("user_id", "" + getPrefs(quoteDetails).getString("sp_user_id", ""));
        params.put("quote_id", "" + quoteId);
        return params;
    }
}
