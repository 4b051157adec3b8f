/*
 * Acts as the webservice codec by handing each pack or parse call to one of five specialised
 * parsers. The parsers share a single ErrorListener, so getLastError returns whichever failure any
 * parser most recently recorded through setFailure. OAuth access-token replies are the exception:
 * they are decoded here with Gson, and null is returned for null text or any exception.
 */
package com.milalia.eptt.jcommon;

import app.ptt.network.DebugLog;
import app.ptt.network.WebserviceCodec;

import com.google.gson.Gson;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.lists.ListParser;

public class RealJsonParser implements WebserviceCodec {
    private ErrorListener errorListener = new ErrorListener();

    private RealConfigurationParser configParser;
    private ListParser listParser;
    private ListManagerParser lmParser;
    private LocationManagerParser locmParser;
    private MessageManagerParser mmParser;

    /**
     * Shared sink for parse failures; lastFailure starts as a default Failure object rather than
     * null.
     */
    public static class ErrorListener {
        private WebserviceFailureResponse.Failure lastFailure = new WebserviceFailureResponse.Failure();

        public void setFailure(WebserviceFailureResponse.Failure failure) {
            lastFailure = failure;
        }

    }

    public RealJsonParser() {
        // Replaces the field-initialised listener before any parser is built, so every parser and
        // getLastError use this same instance.
        errorListener = new ErrorListener();
        configParser = new RealConfigurationParser(errorListener);
        listParser = new ListParser(errorListener);
        lmParser = new ListManagerParser(errorListener);
        locmParser = new LocationManagerParser(errorListener);
        mmParser = new MessageManagerParser(errorListener);
    }

    public RealConfigurationParser getConfigurationParser() {
        return configParser;
    }

    @Override
    public WebserviceFailureResponse.Failure getLastError() {
        return errorListener.lastFailure;
    }

    @Override
    public String packListFile(com.milalia.eptt.core.common.List list) {
        return listParser.packListFile(list);
    }

    @Override
    public String packWebserviceRequest(WebserviceRequest request) {
        return listParser.packWebserviceRequest(request);
    }

    @Override
    public OauthAccessToken parseAccessTokenResponse(String text) {
        if (text != null) {
            try {
                Gson gson = new Gson();
                return gson.fromJson(text, OauthAccessToken.class);
            } catch (Exception e) {
                DebugLog.exception(e);
            }
        }
        return null;
    }

    @Override
    public WebserviceFailureResponse.Failure parseConfigurationFile(Configuration config, String text) {
        return configParser.parseConfigurationFile(config, text);
    }

    @Override
    public com.milalia.eptt.core.common.List parseListFile(String text, int maxSize) {
        return listParser.parseListFile(text, maxSize);
    }

    @Override
    public ListManagementResponse parseListManagerResponse(String text) {
        return lmParser.parseListManagerResponse(text);
    }

    @Override
    public com.milalia.eptt.core.common.List parseListResponse(String text, int maxUsers) {
        return listParser.parseListResponse(text, maxUsers);
    }

    @Override
    public LocationManagerResponse parseLocationManagerResponse(String text) {
        return locmParser.parseLocationManagerResponse(text);
    }

    @Override
    public MessageManagerResponse parseMessageManagerResponse(String text) {
        return mmParser.parseMessageManagerResponse(text);
    }

}
