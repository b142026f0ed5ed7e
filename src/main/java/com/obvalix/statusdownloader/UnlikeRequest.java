/*
 * Volley POST that sends type insertUserLikes, the stored user id and a quote id, the same fields
 * as LikeRequest. QuoteDetails sends it when the shown quote is not liked, and its success handler
 * there sets the like state to "1".
 */
package com.obvalix.statusdownloader;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;

import static com.obvalix.statusdownloader.MyUtility.getPrefs;

class UnlikeRequest extends StringRequest {
    final QuoteDetails quoteDetails;
    final String quoteId;

    UnlikeRequest(QuoteDetails quoteDetails, int requestMethod, String url, Response.Listener responseListener, Response.ErrorListener errorListener, String quoteId) {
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
        params.put("user_id", "" + getPrefs(quoteDetails).getString("sp_user_id", ""));
        // Joining with an empty string sends a null quoteId as the text null.
        params.put("quote_id", "" + quoteId);
        return params;
    }
}
