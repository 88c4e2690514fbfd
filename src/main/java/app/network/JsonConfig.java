/*
 * Reads values from a JSONObject that may be null, returning the default when the object is null
 * or the key is missing or JSON null. Booleans and ints are fetched as strings and parsed by
 * DsConverter, which also receives the default.
 */
package app.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.DsConverter;

public class JsonConfig {
    private final JSONObject json;

    public JsonConfig(JSONObject object) {
        json = object;
    }

    public boolean getBoolean(String name) throws JSONException {
        return (getBooleanOr(name, false));
    }

    public boolean getBooleanOr(String name, boolean defaultValue) throws JSONException {
        return ((json != null) && (json.has(name)) && (!json.isNull(name)) ? DsConverter.parseBoolean(json.getString(name), defaultValue) : defaultValue);
    }

    public int getInt(String name) throws JSONException {
        return (getIntOr(name, 0));
    }

    public int getIntOr(String name, int defaultValue) throws JSONException {
        return ((json != null) && (json.has(name)) && (!json.isNull(name)) ? DsConverter.parseInt(json.getString(name), defaultValue) : defaultValue);
    }

    /**
     * There is no has() check here, but org.json's isNull is true for a missing key, so that case
     * still returns null; a present value that is not an array makes getJSONArray throw
     * JSONException.
     */
    public JSONArray getJsonArray(String name) throws JSONException {
        return ((json != null) && (!json.isNull(name)) ? json.getJSONArray(name) : null);
    }

    public String getString(String name) throws JSONException {
        return (getStringOr(name, null));
    }

    public String getStringOr(String name, String defaultValue) throws JSONException {
        return ((json != null) && (json.has(name)) && (!json.isNull(name)) ? json.getString(name) : defaultValue);
    }

    @Override
    public String toString() {
        // A missing object prints as the text "null" instead of throwing.
        if (json == null)
            return ("null");

        return (json.toString());
    }
}
