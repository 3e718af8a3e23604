/*
 * Turns the server's JSON answer text into an HttpRequest.Result, and builds the JSON body that
 * registration sends. jsonToResult maps the numeric phpRet to a ResultCode and copies the three
 * text fields. registerToJson puts four strings into one object.
 */
package com.valrivio.gc20;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between the server's JSON and the app's objects.
 */
public class GhostJson {

    /**
     * The server sends phpRet as ResultCode's ordinal + 1. Text that is not such an answer gives a
     * Result whose phpRet is JSON_FAILED.
     */
    public static HttpRequest.Result jsonToResult(String json) {

        HttpRequest.Result result = new HttpRequest.Result();
        try {
            JSONObject object = new JSONObject(json);
            int phpRet = object.getInt("phpRet");
            HttpRequest.ResultCode[] codes = HttpRequest.ResultCode.values();
            // This range check keeps codes[phpRet - 1] in bounds. With N codes, 1 maps to the
            // first and N to the last, while 0 or N+1 gives JSON_FAILED and leaves the text fields
            // unset.
            if (phpRet < 1 || phpRet > codes.length) {
                result.phpRet = HttpRequest.ResultCode.JSON_FAILED;
                return result;
            }
            result.phpRet = codes[phpRet - 1];
            // optString gives an empty string for a missing key, so an answer like {"phpRet":1}
            // still yields non-null text fields.
            result.phpCon = object.optString("phpCon");
            result.phpSql = object.optString("phpSql");
            result.data = object.optString("data");
        } catch (JSONException e) {
            // Reached for text that is not a JSON object or has no integer phpRet, such as an HTML
            // error page.
            result.phpRet = HttpRequest.ResultCode.JSON_FAILED;
        }
        return result;
    }

    /**
     * Returns null where the JSON can't be built.
     */
    public static String registerToJson(String token, String nickname, String password, String mail) {

        try {
            JSONObject object = new JSONObject();
            object.put("token", token);
            object.put("nickname", nickname);
            object.put("password", password);
            object.put("mail", mail);
            return object.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
