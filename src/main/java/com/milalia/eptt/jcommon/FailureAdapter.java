/*
 * Builds a WebserviceFailureResponse.Failure from a JSON failure object for Gson, taking an
 * integer code and either a details object with param and value or a plain details string.
 */
package com.milalia.eptt.jcommon;

import app.ptt.network.DebugLog;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.lang.reflect.Type;

/**
* {
"failure":{
"code":400,
"details":{
"param":"xxxx",
"value":"yyyyyyyyy"
}
}
}
*
*/
public class FailureAdapter implements JsonDeserializer<WebserviceFailureResponse.Failure> {

    /**
     * A null element or missing keys give a Failure with unset fields rather than null; null comes
     * back only when a value inside the try cannot be converted, such as a code string that is not
     * a number.
     */
    public WebserviceFailureResponse.Failure deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        JsonObject jo = (json != null ? json.getAsJsonObject() : null);
        JsonElement je;
        WebserviceFailureResponse.Failure failure = new WebserviceFailureResponse.Failure();

        DebugLog.debug0(2, "LIP: Failure deserialize: " + typeOfT);

        try {
            if (jo != null) {
                je = jo.get("code");
                if (je != null && je.isJsonPrimitive()) {
                    failure.code = je.getAsInt();
                }

                je = jo.get("details");
                if (je != null) {
                    if (je.isJsonObject()) {
                        JsonObject jo2 = je.getAsJsonObject();
                        JsonElement p = jo2.get("param");
                        JsonElement v = jo2.get("value");

                        // Both param and value must be present; with either missing, details stays
                        // as constructed.
                        if (p != null && v != null) {
                            failure.details = new WebserviceFailureResponse.Details(
                                    p.getAsString(), v.getAsString());
                        }

                    } else if (je.isJsonPrimitive()) {
                        failure.detailString = je.getAsString();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog
                    .debug0(2, "LIP: Fail Failure deserialize: " + e);
            return null;
        }

        return failure;
    }
}
