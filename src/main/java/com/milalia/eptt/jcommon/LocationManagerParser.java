/*
 * Turns a location-manager webservice JSON reply into a LocationManagerResponse, or returns null
 * after reporting a Failure to the error listener supplied at construction. Gson is configured
 * once per instance, with FailureAdapter reading Failure values, and is reused for every parse.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public class LocationManagerParser {

    private final static String TAG = "LMP";

    private Gson gson;
    private RealJsonParser.ErrorListener errorListener;

    public LocationManagerParser(RealJsonParser.ErrorListener el) {
        errorListener = el;

        GsonBuilder gsonBuilder = new GsonBuilder();

        gsonBuilder.registerTypeAdapter(WebserviceFailureResponse.Failure.class,
                new FailureAdapter());

        gson = gsonBuilder.create();
    }


    LocationManagerResponse parseLocationManagerResponse(String jsonString) {
        Response response = null;
        try {
            // Any exception from malformed JSON is logged and swallowed, leaving response null so
            // the fallback branch below still notifies the listener.
            response = gson.fromJson(jsonString, Response.class);
        } catch (Exception e) {
            Debugger.e(TAG, "Exception parsing location manager response: " + e.toString());
        }

        if (response != null && response.success != null) {
            return response.success;
        } else if (response != null && response.failure != null) {
            errorListener.setFailure(response.failure);
        } else {
            // Reached when parsing failed, the input was null or empty, or the reply held neither
            // success nor failure; the listener still gets a Failure, here with code 32767.
            errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
        }

        return null;
    }

    public class Response {
        public WebserviceFailureResponse.Failure failure;
        public LocationManagerResponse success;
        public WebserviceRequest.Authenticator auth;
    }
}
