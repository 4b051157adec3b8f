/*
 * Builds HTTP requests for configuration, device registration, consumer activation and OAuth
 * tokens, hands them to a TransactionProcessor, and turns each response into one listener
 * callback. Each request method fills params, body and an ACCEPT header, sets awaitingAccessToken,
 * and then enqueues a transaction whose results come back through the shared ResponseHandler.
 * handleResponse reads awaitingAccessToken, as left by the most recently issued request, to decide
 * whether to parse an OAuth token or a configuration. setListener must be called before any
 * request, because responses and failures call the listener without a null check.
 */
package app.config.update;

import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.WebserviceCodec;
import app.transaction.TransactionProcessor;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.util.Hashtable;

/**
 * Implementation of the Configuration update requests. This class is responsible for responding to
 * the responses to these requests using the interface specified.
 *
 */
public final class ConfigUpdater {

    /**
     * Each response or transport error produces exactly one of these callbacks. registerDevice may
     * also call onUpdateError directly, before any request is sent.
     */
    public interface ConfigUpdateListener {
        /** The config parsed without issue */
        public void onConfiguration(Configuration config);

        /** Our oauth token was successfully retrieved */
        public void onOauthToken(OauthAccessToken token);

        /** The config parsed but oauth is required to complete login */
        public void onOauthConfig(Configuration config);

        /** We got provision information */
        public void onProvisionInfo(Configuration.ProvisionInfo provisionInfo);

        /** The config did not parse */
        public void onUpdateError(int responseCode, String message);

        /** The request failed or its response was unusable */
        public void onFailure(int failure, String message);
    }

    private CryptoService keyStore = null;
    private TransactionProcessor requestSender;
    private WebserviceCodec responseParser = null;
    /**
     * True only after requestOauthToken. Every other request method clears it, so it tracks the
     * last request issued, not the response being handled.
     */
    private boolean awaitingAccessToken = false;

    /**
     * These tags are stored in each transaction's type field. handleResponse never reads them and
     * relies on awaitingAccessToken instead.
     */
    static int REQUEST_CONFIG = 0x4000;
    static int REQUEST_CONSUMER = 0x4001;
    static int REQUEST_OAUTH = 0x4002;

    private ConfigUpdateListener listener = null;
    private ResponseHandler responseHandler = new ResponseHandler();

    public ConfigUpdater(CryptoService myKeyStore, WebserviceCodec parser, TransactionProcessor requestSender) {
        keyStore = myKeyStore;
        responseParser = parser;
        this.requestSender = requestSender;
    }

    public void setListener(ConfigUpdateListener listener) {
        this.listener = listener;
    }

    /** Create a request to receive a configuration file if this device is registered */
    public void registerDevice(String urlText, String deviceToken) {
        // Hashtable rejects null values, so deviceToken must be non-null here.
        Hashtable<String, String> params = new Hashtable<>(1);
        params.put("deviceToken", deviceToken);

        // 'PublicKey=publickeybytes'
        Hashtable<String, String> body = new Hashtable<>(2);
        byte[] epticsPublicKeyBytes = null;
        try {
            epticsPublicKeyBytes = keyStore.getEcDsaPublicKey();
        } catch (Exception ex) {
            DebugLog.exception(ex);
        }

        // Unlike requestConfig, registration is abandoned without a public key: onUpdateError(3,
        // null) is reported at once and nothing is enqueued.
        if (epticsPublicKeyBytes != null) {
            body.put("PublicKey", Helpers.toHexString(epticsPublicKeyBytes));
        } else {
            DebugLog.debug0(2, "CU: public key null");
            listener.onUpdateError(3, null);
            return;
        }

        Hashtable<String, String> headers = new Hashtable<>(1);
        headers.put("ACCEPT", "application/json");
        requestSender.setDeviceToken(deviceToken);
        awaitingAccessToken = false;

        TransactionProcessor.Transaction trxn = new TransactionProcessor.HttpTransaction(urlText, params, body, headers, responseHandler);
        trxn.type = REQUEST_CONFIG;
        trxn.setRetryable(false);
        requestSender.enqueue(trxn);
    }

    public void requestConfig(String urlText, String username, String deviceToken, boolean calledInLieuOfListeners) {
        Hashtable<String, String> params = new Hashtable<>(2);
        params.put("page", "configUpdate");

        // 'PublicKey=publickeybytes'
        Hashtable<String, String> body = new Hashtable<>(2);
        byte[] epticsPublicKeyBytes = null;
        try {
            epticsPublicKeyBytes = keyStore.getEcDsaPublicKey();
        } catch (Exception ex) {
            DebugLog.exception(ex);
        }
        // A missing public key is only logged, and the config request is still sent without a
        // PublicKey entry.
        if (epticsPublicKeyBytes != null) {
            body.put("PublicKey", Helpers.toHexString(epticsPublicKeyBytes));
        } else {
            DebugLog.debug0(2, "CU: public key null");
        }
        // Add the protocol version as an additional body parameter.
        body.put("PROTOCOL_VERSION", Integer.toString(12));

        Hashtable<String, String> headers = new Hashtable<>(1);
        headers.put("ACCEPT", "application/json");
        requestSender.setUsername(username);
        // deviceToken is optional here; when it is null, setDeviceToken is not called.
        if (deviceToken != null) {
            requestSender.setDeviceToken(deviceToken);
        }
        awaitingAccessToken = false;

        TransactionProcessor.Transaction trxn = new TransactionProcessor.HttpTransaction(urlText, params, body, headers, responseHandler);
        trxn.type = REQUEST_CONFIG;
        trxn.setRetryable(calledInLieuOfListeners);
        trxn.setSecure(true);
        requestSender.enqueue(trxn);

    }

    /**
     * Sends the access token, the device token and any contextData in the body, with no query
     * params. Its response is parsed as a configuration, because awaitingAccessToken is cleared
     * even though the type is REQUEST_OAUTH.
     */
    public void requestWithAccessToken(String urlText, String deviceToken, String token, Hashtable<String,String> contextData, Hashtable<String, String> headers) {
        // Capacity is the number of context entries plus the two fixed ones; for example, 3
        // context entries give 5.
        int capacity = contextData == null ? 0 : contextData.size();
        Hashtable<String, String> parameters = new Hashtable<>(capacity + 2);
        parameters.put("access_token", token);
        parameters.put("deviceToken", deviceToken);
        // contextData is merged last, so a key named access_token or deviceToken in it replaces
        // the fixed value.
        if (contextData != null) {
            parameters.putAll(contextData);
        }

        Hashtable<String, String> requestHeaders = new Hashtable<String, String>(1);
        requestHeaders.put("ACCEPT", "application/json");
        // Caller headers are merged after ACCEPT and may replace it.
        if (headers != null) {
            requestHeaders.putAll(headers);
        }
        requestSender.setDeviceToken(deviceToken);
        awaitingAccessToken = false;
        TransactionProcessor.Transaction trxn = new TransactionProcessor.HttpTransaction(urlText, null, parameters, requestHeaders, responseHandler);
        trxn.type = REQUEST_OAUTH;
        trxn.setRetryable(true);
        requestSender.enqueue(trxn);
    }

    /**
     * Request a new config file based on the activation code
     */
    public void requestConsumerConfig(String urlText, String activationCode) {
        Hashtable<String, String> params = new Hashtable<String, String>(1);
        params.put("page", "configUpdateConsumer");

        // 'ActivationCode=<activation code>'
        Hashtable<String, String> body = new Hashtable<>(2);
        body.put("ActivationCode", activationCode);

        Hashtable<String, String> headers = new Hashtable<>(1);
        headers.put("ACCEPT", "application/json");
        awaitingAccessToken = false;

        TransactionProcessor.Transaction trxn = new TransactionProcessor.HttpTransaction(urlText, params, body, headers, responseHandler);
        trxn.type = REQUEST_CONSUMER;
        trxn.setRetryable(false);
        trxn.setSecure(true);
        requestSender.enqueue(trxn);
    }

    /**
     * Exchanges an authorization code for a token. The four grant fields go in the body with no
     * query params, and overrides, merged last, replace any of them that share a key. headers are
     * passed as given, with no ACCEPT default.
     */
    public void requestOauthToken(String anchorUri, String oauthCode, String clientId, Hashtable<String, String> overrides, Hashtable<String, String> headers) {
        int capacity = overrides == null ? 0 : overrides.size();
        Hashtable<String, String> body = new Hashtable<String, String>(capacity + 4);
        body.put("grant_type","authorization_code");
        body.put("code", oauthCode);
        body.put("redirect_uri", "https://localhost");
        body.put("client_id", clientId);
        if (overrides != null) {
            body.putAll(overrides);
        }
        // Set so that the next response is parsed as an access token rather than as a
        // configuration file.
        awaitingAccessToken = true;
        TransactionProcessor.Transaction trxn = new TransactionProcessor.HttpTransaction(anchorUri, null, body, headers, responseHandler);
        trxn.type = REQUEST_OAUTH;
        trxn.setRetryable(false);
        requestSender.enqueue(trxn);
    }

    /**
     * Decodes the bytes to a string, optionally logs it, then dispatches. A token response goes to
     * onOauthToken or onFailure. A configuration passes through error, provision, OAuth and
     * validity checks in that order, and each check that applies ends in one callback.
     */
    private void handleResponse(byte[] data) {
        final String src = Helpers.byteArrayToString(data);
        int len = src.length();
        int blocksize = 1024;
        // Dump the received data in chunks; token responses are not logged
        if (!awaitingAccessToken && (DebugLog.getFilter() & 0x20) == 32) {
            DebugLog.debug0(32, "CU: Got data: ");
            int start = 0;
            while (start < len) {
                int slice = Math.min(blocksize, len - start);
                DebugLog.debug0(32, src.substring(start, start + slice));
                start += blocksize;
            }
        }
        if (awaitingAccessToken) {
            OauthAccessToken token = responseParser.parseAccessTokenResponse(src);
            // A parsed token without access_token counts as a failure and is reported with the
            // same code 5 used for a bad configuration.
            if (token != null && token.access_token != null) {
                listener.onOauthToken(token);
            } else {
                listener.onFailure(5, "Config Update Failure: ERROR_BAD_CONFIG");
            }
        } else {
            Configuration config = new Configuration();
            WebserviceFailureResponse.Failure error = responseParser.parseConfigurationFile(config, src);
            // After a clean parse whose declared encoding differs, ignoring case, from the system
            // encoding, the same string is parsed again into a fresh Configuration. The second
            // parse's result and error replace the first.
            if (error == null && !config.encoding.equalsIgnoreCase(Helpers.getSystemEncoding())) {
                DebugLog.debug3(2,"CU: The encoding of the received config did not match what we expected. Re-decode it. ",
                        config.encoding, " != ", Helpers.getSystemEncoding());
                config = new Configuration();
                error = responseParser.parseConfigurationFile(config, src);
            }
            if (error != null) {
                // error.details may be null, in which case a null message is passed.
                listener.onUpdateError(error.code, error.details != null ? error.details.value : null);
                return;
            }
            // Provision info is used only when it carries a configUrl; without one, the config
            // falls through to the validity checks below.
            if (config.provisionInfo != null) {
                DebugLog.debug0(8,"CU: Got provision config");
                if (config.provisionInfo.configUrl != null) {
                    listener.onProvisionInfo(config.provisionInfo);
                    return;
                }
            }

            boolean validConfig = config.isValid();
            // An invalid config is still reported as an OAuth config when both oauthUrl and
            // configUrl are non-empty. A valid config never takes this path.
            if (!validConfig && config.oauthConfig != null &&
                    config.oauthConfig.oauthUrl != null && config.oauthConfig.oauthUrl.length() > 0 &&
                    config.oauthConfig.configUrl != null && config.oauthConfig.configUrl.length() > 0) {
                listener.onOauthConfig(config);
                return;
            }
            if (validConfig) {
                if (config.featureKeys[10]) { // feature key 10 turns off feature key 9
                    config.featureKeys[9] = false;
                }
                listener.onConfiguration(config);
            }
            // Every other invalid config ends here, so each response reaches exactly one callback.
            if (!validConfig) {
                listener.onFailure(5, "Config Update Failure: ERROR_BAD_CONFIG");
            }
        }
    }

    /**
     * Bridges transaction callbacks to this object. The transaction argument is ignored, so all
     * responses share the single awaitingAccessToken flag.
     */
    private final class ResponseHandler implements TransactionProcessor.TransactionListener {

        @Override
        public void onResponse(TransactionProcessor.Transaction trxn, byte[] output) {
            handleResponse(output);
        }

        @Override
        public void onError(TransactionProcessor.Transaction trxn, int error, String description) {
            // Transport errors pass their code and description straight to onFailure without
            // parsing.
            listener.onFailure(error, description);
        }
    }
}
