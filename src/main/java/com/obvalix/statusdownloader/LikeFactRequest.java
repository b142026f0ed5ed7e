/*
 * Form-encoded POST whose body carries type insertUserFactLikes, the user id read from preferences
 * and the fact id given to the constructor. FactDetails sends it when the shown fact's like state
 * is "1" and supplies the URL and callbacks.
 */
package com.obvalix.statusdownloader;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class LikeFactRequest extends StringRequest {
    final FactDetails activity;
    final String factId;

    LikeFactRequest(FactDetails activity, int requestMethod, String requestURL, Response.Listener<String> listener, Response.ErrorListener errorListener, String factId) {
        super(requestMethod, requestURL, listener, errorListener);
        this.activity = activity;
        this.factId = factId;
    }

    @Override
    public Map getHeaders() {
        Map params = new HashMap();
        params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        return params;
    }

    @Override
    protected Map getParams() {
        // Built when Volley encodes the body, so the stored user id is read at send time.
        Map params = new HashMap();
        params.put("type", "insertUserFactLikes");
        params.put("user_id", "" + MyUtility.getPrefs(activity).getString("sp_user_id", ""));
        params.put("fact_id", "" + factId);

        return params;
    }
}
