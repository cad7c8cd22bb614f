package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's context of one JavaScript call: the call's JSON arguments
 * and its callback function(ret, err).
 */
public class UZModuleContext {

    /** The JavaScript callback; done is false while the callback stays for more answers. */
    public interface Callback {
        void answer(JSONObject ret, JSONObject err, boolean done);
    }

    private final JSONObject params;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params == null ? new JSONObject() : params;
        this.callback = callback;
    }

    /** A missing or null key gives null, as JavaScript's undefined does. */
    public String optString(String name) {
        return params.isNull(name) ? null : params.optString(name);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int defaultValue) {
        return params.optInt(name, defaultValue);
    }

    public long optLong(String name) {
        return params.optLong(name);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public void success(JSONObject ret) {
        success(ret, true);
    }

    public void success(JSONObject ret, boolean delete) {
        callback.answer(ret, null, delete);
    }

    public void error(JSONObject err) {
        callback.answer(null, err, true);
    }
}
